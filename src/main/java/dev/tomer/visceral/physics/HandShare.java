/*
 * Shares one held body between several hands. The static helpers turn masses and carries into a
 * tether compliance and merge several targets into a stiffness-weighted balance. A Remote wraps
 * the pin of another player's hand. heard stores each cursor update, stale says when to drop it,
 * and step, once per physics step, sets the pin's compliance and moves the pin toward the cursor.
 * fling adds one velocity to a whole island.
 */
package dev.tomer.visceral.physics;

import org.joml.Vector3d;

/**
 * Sharing a held body between several hands: how much carry there is, how
 * stiff each tether is, where the balanced target lies, and how a remote
 * tether follows its cursor.
 */
public final class HandShare {
    /** Felt weight above which a tether softens. */
    static final double WOBBLE_FROM = 30.0;
    /** Cap on the carry that stiffens a tether. */
    public static final double MOST_STIFF_CARRY = 100;
    /** Seconds over which a new tether eases in. */
    static final double HOLD_IN = 0.22;
    /** The instant a tether steps on, how much of its pull is SHOWN. Ramped to
     *  full through {@link #ramp}. */
    static final double HOLD_START = 0.3;
    /** Follow rate of a remote tether toward its cursor. */
    public static final double FOLLOW = 18;
    /** Seconds without a cursor update after which a remote tether lets go. */
    public static final double STALE = 1.0;

    private HandShare() {
    }

    /**
     * How much of the body is being carried: the own carry (at least 0.1)
     * plus the others' (at least 0).
     */
    public static double together(double empty, double carry) {
        // Example: an own carry of 0 counts as 0.1, and a negative carry from the others counts as
        // 0.
        return Math.max(0.1, empty) + Math.max(0, carry);
    }

    /**
     * The weight a holder feels: the mass (at least 1) over the carry (at
     * least 0.1).
     */
    public static double felt(double limb, double hand) {
        // Example: mass 60 over a carry of 2 gives 30, the point where tethers start to soften.
        return Math.max(1, limb) / Math.max(0.1, hand);
    }

    /**
     * A tether's compliance: softer as the felt weight passes
     * {@link #WOBBLE_FROM} (up to four times), stiffer for more mass and more
     * own carry (capped at {@link #MOST_STIFF_CARRY}).
     */
    public static double compliance(double limb, double hand, double demand) {
        double grip = Math.max(0.1, hand);
        // The larger of the own carry and demand is used, so more carry lowers the felt weight.
        // Mass 60 with carry 1 gives felt 60, wobble 2; mass 240 gives 240/30 = 8, capped at 4.
        double wobble = Math.max(1, Math.min(4, felt(limb, Math.max(hand, demand)) / WOBBLE_FROM));
        // Example: mass 60, carry 1, wobble 2 give 2/(60*90*1) ≈ 0.00037.
        return wobble / (Math.max(1, limb) * 90
                    * Math.max(1, Math.min(MOST_STIFF_CARRY, grip)));
    }

    /**
     * The balance of several targets, each weighted by its stiffness (the
     * inverse of its compliance).
     */
    public static Vector3d balance(Vector3d[] targets, double[] compliances) {
        Vector3d sum = new Vector3d();
        double weight = 0;
        for (int i = 0; i < targets.length; i++) {
            // The floor keeps a zero compliance from dividing by zero. It only makes that target's
            // weight huge.
            double k = 1 / Math.max(1.0E-12, compliances[i]);
            sum.fma(k, targets[i]);
            weight += k;
        }
        // With no targets the weight stays 0 and the zero vector is returned.
        return weight <= 0 ? sum : sum.div(weight);
    }

    /**
     * A tether's strength factor after {@code age} seconds of life: a
     * smoothstep from {@link #HOLD_START} to 1 over {@link #HOLD_IN} seconds.
     */
    public static double ramp(double age) {
        double c = Math.max(0, Math.min(1, age / HOLD_IN));
        // Age 0 or less gives 0.3, age 0.11 gives c=0.5 and 0.65, and age 0.22 or more gives 1.
        return HOLD_START + (1 - HOLD_START) * c * c * (3 - 2 * c);
    }

    /**
     * A critically damped follow of {@code pos} toward {@code target} at rate
     * {@code omega} over {@code dt} seconds.
     */
    public static void smoothDamp(Vector3d pos, Vector3d vel, Vector3d target,
                                  double omega, double dt) {
        // This is the exact closed form of a critically damped spring over dt, so it does not
        // overshoot however large dt is. FOLLOW 18 with dt 0.05 gives e ≈ 0.41.
        double e = Math.exp(-omega * dt);
        double x = pos.x - target.x, y = pos.y - target.y, z = pos.z - target.z;
        double tx = (vel.x + omega * x) * dt, ty = (vel.y + omega * y) * dt, tz = (vel.z + omega * z) * dt;
        vel.set((vel.x - omega * tx) * e, (vel.y - omega * ty) * e, (vel.z - omega * tz) * e);
        pos.set(target.x + (x + tx) * e, target.y + (y + ty) * e, target.z + (z + tz) * e);
    }

    /**
     * A body part held by another player's hand: a pin whose world point
     * follows the remote cursor.
     */
    public static final class Remote {
        public final Pin pin;
        /** Where the part should rest — set on every cursor step. */
        public final Vector3d target = new Vector3d();
        /** Velocity of the pin's world point while it follows the target. */
        final Vector3d vel = new Vector3d();
        /** This holder's carry. */
        public double carry;
        /** When this tether appeared; times the ease-in {@link #ramp}. */
        public final double since;
        /** When the cursor last stepped. */
        public double heard;

        public Remote(RigidBody part, Vector3d local, Vector3d target, double carry, double now) {
            // The world point starts where the local point already is, so the tether begins with
            // no stretch. local is copied, so later changes to the caller's vector don't move the
            // pin.
            this.pin = new Pin(part, new Vector3d(local), part.localToWorld(local, new Vector3d()));
            pin.tearDistance = Double.MAX_VALUE; // never tears by stretch
            this.target.set(target);
            this.carry = carry;
            this.since = now;
            this.heard = now;
        }

        /** The cursor stepped: update the target and the carry. */
        public void heard(Vector3d at, double carry, double now) {
            target.set(at);
            this.carry = carry;
            heard = now;
        }

        /** The cursor has gone quiet: the arm lets go. */
        public boolean stale(double now) {
            // The tether survives exactly STALE seconds of silence and lets go only after that.
            return now - heard > STALE;
        }

        /** One physics step: set the tether's compliance and move it toward
         *  the cursor. */
        public void step(Ragdoll body, double together, double now, double dt) {
            // ramp < 1 while easing in, so a new tether starts softer.
            double lifted = Math.max(1, body.islandMass(pin.body));
            // ramp starts at 0.3, so a new tether begins up to about 3.3 times as compliant.
            pin.compliance = compliance(lifted, carry, together) / ramp(now - since);
            // A negative dt is clamped to 0, which makes e=1 and leaves the pin and its velocity
            // as they are.
            smoothDamp(pin.world, vel, target, FOLLOW, Math.max(0, dt));
        }
    }

    /**
     * Add a velocity to every enabled part of the island {@code part} belongs
     * to.
     */
    public static void fling(Ragdoll body, RigidBody part, Vector3d v) {
        // A non-finite velocity is dropped, so NaN never reaches the parts.
        if (!v.isFinite()) return;
        boolean[] piece = body.island(part);
        for (RigidBody b : body.bodies)
            if (!b.disabled && Ragdoll.in(piece, b)) b.vel.add(v);
        body.wake();
    }
}
