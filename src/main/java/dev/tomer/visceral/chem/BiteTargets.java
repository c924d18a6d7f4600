/*
 * Finds what a carnivore player's bite can land on and whether it can. living collects nearby
 * living bodies into a Field, whose parts point by index into its parallel bodies and ids lists.
 * choose ranks those parts with BiteAim.pick and returns the first that passes reaches. goal,
 * goalIn and plan then find the chosen part again each frame, move it ahead by its velocity and
 * build the steer and jaw from it. The same leadTicks shifts parts, blockers and aim points, so
 * all of them are tested where the target will be, and explain repeats the choose test as a text
 * trace.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Where a carnivore's bite can land: the parts of nearby bodies, which of them the jaw can reach, and
 * how much of them it would take.
 *
 * Part boxes come from {@link CarnivoreBite#partsOf}; the aiming geometry is {@link BiteAim}'s.
 */
public final class BiteTargets {

    /** How far from the jaw's bite point, as a share of its radius, the target point may lie. */
    static final double LANDING = 0.6;
    /**
     * How much of the jaw must cover a target for the bite to count: this share of the mouth, or half of
     * the target, whichever is less.
     */
    static final double LEAST_TAKE = 0.1;

    private BiteTargets() {}

    /** A bite target: the body plus the point to steer for. Block targets have a null body. */
    public record Target(@Nullable LivingEntity body, int id, BodyRegion region, Vector3d point, boolean held) {}

    /** Every body the bite can see this pass, each tagged with which creature owns its parts. */
    public static final class Field {
        /**
         * Each part's owner is an index into bodies and ids. Those two lists only grow together in
         * owner(), so one index always finds both the body and its entity id.
         */
        public final List<BiteAim.Part> parts = new ArrayList<>();
        public final List<LivingEntity> bodies = new ArrayList<>();
        public final List<Integer> ids = new ArrayList<>();

        /**
         * Registers a new owner and returns its index. There is no duplicate check, so adding the
         * same body twice gives two owners. A null body is accepted for owners that are not living
         * entities.
         */
        public int owner(@Nullable LivingEntity body, int id) {
            bodies.add(body);
            ids.add(id);
            return ids.size() - 1;
        }

        /** Adds a living body's parts, each carrying the body's velocity and whether it falls. */
        public void addLiving(LivingEntity e) {
            int owner = owner(e, e.getId());
            Vec3 v = e.getDeltaMovement();
            boolean falls = falls(e);
            // Uses the same 0.06 gap below the box as falls, so a body counts as standing exactly
            // when falls sees no free space just below it.
            boolean stands = !e.level().noCollision(e, e.getBoundingBox().move(0, -0.06, 0));
            // Ground close below: the body is about to land, so it counts as standing.
            if (falls && !e.level().noCollision(e, e.getBoundingBox().move(0, -0.6, 0))) {
                falls = false;
                stands = true;
            }
            // A standing body keeps no vertical speed.
            Vector3d speed = new Vector3d(v.x, stands ? 0.0 : v.y, v.z);
            // Every part gets its own copy of the speed vector, so changing one part's velocity
            // never moves another.
            for (BiteMath.Box b : CarnivoreBite.partsOf(e)) {
                parts.add(new BiteAim.Part(owner, b.region(), b.center(), b.half(), b.rot(),
                        new Vector3d(speed), falls));
            }
        }

        /** One creature's parts, minus an optional exception. */
        public List<BiteAim.Part> of(int owner, @Nullable BiteAim.Part except) {
            List<BiteAim.Part> out = new ArrayList<>();
            // Compares by reference, so only that exact Part instance is dropped, not one that is
            // merely equal to it.
            for (BiteAim.Part p : parts) if (p.owner() == owner && p != except) out.add(p);
            return out;
        }
    }

    /** Airborne under gravity, out of water and lava, with free space just below, and not a flyer. */
    public static boolean falls(Entity e) {
        // The 0.06 gap matches the standing test in addLiving. Flying mobs and flying animals
        // never count as falling, even in free air.
        return !e.onGround() && !e.isNoGravity() && !e.isInWater() && !e.isInLava()
                && e.level().noCollision(e, e.getBoundingBox().move(0, -0.06, 0))
                && !(e instanceof FlyingMob)
                && !(e instanceof FlyingAnimal);
    }

    /** The bite's reach in blocks for a body of this scale. */
    public static double reach(double scale) {
        // Scale is floored at 0.001, so a zero or negative scale is treated as a tiny body rather
        // than giving zero or negative terms.
        double s = Math.max(0.001, scale);
        return (11.65 + 4.0 * BiteAim.lungeReach(s))
                * 0.05859375 * s + 1.0 * s
                + 0.3 * s;
    }

    /** The bite's aiming cone (radians). */
    public static double cone() {
        return Math.toRadians(8.0);
    }

    /** The wider aiming cone used when reaching with the hands. */
    public static double handCone() {
        return Math.toRadians(25.0);
    }

    /** The aiming jaw's anchor. */
    public static Vector3d eye(Entity p) {
        // Steers and jaws are placed from this leaned anchor, while choose picks parts from the
        // raw sight position.
        return CarnivoreLean.aimEye(p);
    }

    /** The raw eye position. */
    public static Vector3d sight(Entity p) {
        Vec3 e = p.getEyePosition();
        return new Vector3d(e.x, e.y, e.z);
    }

    /** The extra reach the lean lends: {@code 0.5s + 0.703125s·sin(lean)}, or none without a lean. */
    public static double leanReach(Entity p) {
        // Takes the larger of the current lean and its target, so a lean still moving toward a
        // deeper target already counts at the deeper value.
        double lean = Math.max(CarnivoreLean.of(p), CarnivoreLean.target(p));
        double s = CarnivoreBite.scale(p);
        // The lean angle is capped at π/2, so the sine never falls back. Any lean above 1e-6 adds
        // at least 0.5s at once. At scale 1 with full lean, the extra reach is 0.5 + 0.703125 =
        // 1.203125 blocks.
        return lean <= 1e-6 ? 0.0 : 0.5 * s + 0.703125 * s * Math.sin(Math.min(Math.PI * 0.5, lean));
    }

    public static Vector3d look(Entity p) {
        return JawMath.forward(p.getYRot(), p.getXRot());
    }

    /** The living bodies around the player within the bite's reach plus one block. */
    public static Field living(Player p, Predicate<LivingEntity> ok) {
        return living(p, ok, reach(CarnivoreBite.scale(p)) + 1.0);
    }

    public static Field living(Player p, Predicate<LivingEntity> ok, double r) {
        Field f = new Field();
        Vec3 e = p.getEyePosition();
        // The search box is a cube around the eye, so bodies to the side or behind are collected
        // too; the cone only narrows them later, in choose.
        for (LivingEntity x : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(e, e).inflate(r),
                x -> x != p && x.isAlive() && !x.isSpectator() && !(x instanceof ArmorStand) && ok.test(x))) {
            f.addLiving(x);
        }
        return f;
    }

    @Nullable
    public static Target choose(Player p, Field f, double leadTicks, double angle) {
        // A preferId of -1 skips the preferred pass, so only the general pass runs.
        return choose(p, f, leadTicks, angle, -1, null);
    }

    /** Picks a target, trying the given id and region first. */
    @Nullable
    public static Target choose(Player p, Field f, double leadTicks, double angle, int preferId,
                                @Nullable BodyRegion preferRegion) {
        return choose(p, f, leadTicks, angle, preferId, preferRegion, -1.0);
    }

    /**
     * Picks a target: parts along the look within reach and cone, nearest first. A non-negative
     * {@code preferId} gets a first pass restricted to that body and region. A positive
     * {@code handReach} uses the wider hand cone, reaches at least that far and skips the bite test.
     */
    @Nullable
    public static Target choose(Player p, Field f, double leadTicks, double angle, int preferId,
                                @Nullable BodyRegion preferRegion, double handReach) {
        double s = CarnivoreBite.scale(p);
        // u is a length that grows with scale and feeds pick's two margins, 8u and 3u. At scale 1
        // these are 0.46875 and 0.17578125.
        double u = 0.05859375 * s;
        // Picking starts from the raw eye, not from the leaned eye() that the reach test uses.
        Vector3d eye = sight(p), look = look(p);
        boolean hands = handReach > 0.0;
        double far = reach(s) + leanReach(p);
        // With hands, the range is the larger of handReach and the bite's own reach plus lean, so
        // a short hand reach never shortens it.
        List<BiteAim.Pick> picks = BiteAim.pick(f.parts, eye, look, hands ? Math.max(handReach, far) : far,
                hands ? handCone() : cone(), 8.0 * u, 3.0 * u, leadTicks);
        // Pass 0 runs only for a non-negative preferId. Pass 1 accepts any pick. Picks are walked
        // in the order BiteAim.pick returns them, and the first to pass wins.
        for (int pass = preferId >= 0 ? 0 : 1; pass < 2; pass++) {
            for (BiteAim.Pick pick : picks) {
                BiteAim.Part part = f.parts.get(pick.index());
                // && binds tighter than ||, so the id and region check applies only in pass 0,
                // while the reach test applies in both passes. Hand picks skip the reach test;
                // bite picks are tested against their own body's parts as blockers.
                if (pass == 0 && (f.ids.get(part.owner()) != preferId || part.region() != preferRegion)
                        || !hands && !reaches(p, part, pick.point(), angle,
                                f.of(part.owner(), null), leadTicks)) continue;
                // Targets chosen here are never held.
                return new Target(f.bodies.get(part.owner()), f.ids.get(part.owner()), part.region(), pick.point(),
                        false);
            }
        }
        // Null when no pick passes either pass, including when the field is empty.
        return null;
    }

    /** One-line trace of what the bite sees and why it refuses. */
    public static String explain(Player p, Field f, double leadTicks, double angle) {
        double s = CarnivoreBite.scale(p);
        double u = 0.05859375 * s;
        // Picks from eye() and with reach(s), without lean or hands, so the parts it lists can
        // differ from those choose would consider.
        Vector3d eye = eye(p), look = look(p);
        StringBuilder b = new StringBuilder("parts ").append(f.parts.size()).append(':');
        for (BiteAim.Part part : f.parts) {
            b.append(' ').append(part.region()).append(part.falls() ? "(falls)" : "").append(part.velocity());
        }
        for (BiteAim.Pick pick : BiteAim.pick(f.parts, eye, look, reach(s), cone(),
                8.0 * u, 3.0 * u, leadTicks)) {
            BiteAim.Part part = f.parts.get(pick.index());
            List<BiteAim.Part> led = led(part, f.of(part.owner(), null), leadTicks);
            BiteAim.Steer st = BiteAim.steer(eye, p.getYRot(), p.getXRot(), s, angle, pick.point(),
                    1.0 * s, led, CarnivoreLean.reach(p));
            // For each pick it prints the angle off the look in degrees, the steer (null when none
            // is found), the landing test against the already-led parts and the full
            // reach-and-take test.
            b.append(" | ").append(part.region()).append(" off ").append(Math.toDegrees(pick.off()))
                    .append(" at ").append(pick.point())
                    .append(" steer ").append(st)
                    .append(" reaches ").append(reaches(p, pick.point(), angle, led))
                    .append(" takes ").append(reaches(p, part, pick.point(), angle,
                            f.of(part.owner(), null), leadTicks));
            if (st != null) {
                // Recomputes the same volume sums that reaches compares, so the trace shows the
                // numbers behind its verdict.
                JawMath.Jaw jaw = BiteAim.jaw(st, new Vector3d(eye).fma(st.body(), st.way()), s, angle);
                double took = 0, all = 0;
                for (BiteAim.Part q : led) {
                    BiteMath.Box box = new BiteMath.Box(q.region(), q.center(), q.half(), q.rot(), null);
                    took += BiteMath.sample(box, jaw::contains).volume();
                    all += box.volume();
                }
                b.append(String.format(" [took %.4f of %.4f, mouthful %.4f, bite point %s, jaw centroid %s]",
                        took, all, jaw.volume(), jaw.bitePoint(), jaw.centroid()));
            }
        }
        return b.toString();
    }

    /** Whether this part blocks the bite path: anything that is not a small piece at this scale. */
    static boolean blocks(BiteAim.Part part, double scale) {
        // A part stops blocking when BiteAim.piece counts it as small against 0.46875·scale, the
        // same 8u margin that choose passes to pick.
        return !BiteAim.piece(part.region(), part.half(), 0.46875 * scale);
    }

    /** Whether a jaw steered at the point, around the blockers, lands its bite point close enough to it. */
    static boolean reaches(Player p, Vector3d point, double angle, List<BiteAim.Part> blockers) {
        double s = CarnivoreBite.scale(p);
        Vector3d eye = eye(p);
        // 1.0·s goes into the slot that the steer wrapper below calls mostBody.
        BiteAim.Steer st = BiteAim.steer(eye, p.getYRot(), p.getXRot(), s, angle, point,
                1.0 * s, blockers, CarnivoreLean.reach(p));
        if (st == null) return false;
        // fma places the jaw at eye + body·way, which is the eye moved along the steer's body
        // lunge.
        JawMath.Jaw jaw = BiteAim.jaw(st, new Vector3d(eye).fma(st.body(), st.way()), s, angle);
        // With a jaw radius of 0.5, the bite point may lie up to 0.3 blocks from the target point.
        // The 1e-6 slack keeps a point lying exactly on that edge.
        return jaw.bitePoint().distance(point) <= LANDING * jaw.radius() + 1e-6;
    }

    /**
     * Whether the bite reaches the part and takes enough of it, tested against the parts moved to where
     * they will be after {@code leadTicks}.
     */
    static boolean reaches(Player p, BiteAim.Part part, Vector3d point, double angle,
                           List<BiteAim.Part> blockers, double leadTicks) {
        // Every blocker is shifted by the target part's own motion, so the body moves as one
        // piece.
        List<BiteAim.Part> led = led(part, blockers, leadTicks);
        // The landing test rejects first, before any jaw volume is sampled.
        if (!reaches(p, point, angle, led)) return false;
        double s = CarnivoreBite.scale(p);
        Vector3d eye = eye(p);
        BiteAim.Steer st = BiteAim.steer(eye, p.getYRot(), p.getXRot(), s, angle, point,
                1.0 * s, led, CarnivoreLean.reach(p));
        if (st == null) return false;
        JawMath.Jaw jaw = BiteAim.jaw(st, new Vector3d(eye).fma(st.body(), st.way()), s, angle);
        double took = 0, all = 0;
        // With no blockers, the led target part alone is measured instead, so all is never zero.
        for (BiteAim.Part b : led.isEmpty() ? led(part, List.of(part), leadTicks) : led) {
            BiteMath.Box box = new BiteMath.Box(b.region(), b.center(), b.half(), b.rot(), null);
            took += BiteMath.sample(box, jaw::contains).volume();
            all += box.volume();
        }
        // Needs a positive take of at least the smaller of 10% of the mouth and half the measured
        // parts. A mouth of 0.2 over parts totalling 0.05 needs min(0.02, 0.025) = 0.02. The took
        // > 0 test keeps a zero take from passing when both limits are zero.
        return took > 0 && took >= Math.min(LEAST_TAKE * jaw.volume(), 0.5 * all) - 1e-12;
    }

    /** Shifts the parts by the part's own lead over {@code leadTicks}. */
    static List<BiteAim.Part> led(BiteAim.Part part, List<BiteAim.Part> parts, double leadTicks) {
        // Written as !(leadTicks > 0), so NaN, zero and negative leads all return the same list
        // instance, unshifted.
        if (!(leadTicks > 0)) return parts;
        // One shift, taken from the given part, is applied to every part, even parts with
        // velocities of their own.
        Vector3d shift = BiteAim.lead(part.center(), part.velocity(), part.falls(), leadTicks).sub(part.center());
        List<BiteAim.Part> out = new ArrayList<>(parts.size());
        for (BiteAim.Part b : parts) out.add(b.moved(new Vector3d(b.center()).add(shift)));
        return out;
    }

    /**
     * The target's part in this frame: the owner's part nearest the target point, preferring parts of
     * the target's region.
     */
    @Nullable
    public static BiteAim.Part partNow(Target t, Field f, int owner) {
        BiteAim.Part best = null;
        double bestD = Double.MAX_VALUE;
        for (BiteAim.Part p : f.parts) {
            if (p.owner() != owner) continue;
            double d = p.center().distanceSquared(t.point())
                    + (p.region() == t.region() ? 0.0 : 1_000_000.0); // other regions only as a last resort
            // Strict < keeps the first of equally near parts. Returns null when the owner has no
            // parts in the field.
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** Everything a steer needs: where to aim and what blocks it (empty for a block target). */
    public record Goal(Vector3d point, List<BiteAim.Part> blockers, BodyRegion region) {}

    /** The goal for a target, or null once its body is gone or in another level. */
    @Nullable
    public static Goal goal(Player p, Target t, double leadTicks) {
        // A block target needs no body: its goal is a copy of the stored point with no blockers.
        if (t.body() == null) return new Goal(new Vector3d(t.point()), List.of(), t.region());
        LivingEntity body = t.body();
        if (body.isRemoved() || body.level() != p.level()) return null;
        // A fresh field holding one body makes that body owner 0, which is why goalIn is called
        // with owner 0.
        Field f = new Field();
        f.addLiving(body);
        return goalIn(p, t, f, 0, leadTicks);
    }

    @Nullable
    public static Goal goalIn(Player p, Target t, Field f, int owner, double leadTicks) {
        BiteAim.Part part = partNow(t, f, owner);
        if (part == null) return null;
        double s = CarnivoreBite.scale(p);
        double u = 0.05859375 * s;
        // A zero or negative lead leaves the part where it is now.
        BiteAim.Part led = leadTicks > 0 ? part.moved(BiteAim.lead(part.center(),
                part.velocity(), part.falls(), leadTicks)) : part;
        Vector3d point;
        // A held target is aimed at from the eye toward its center; otherwise along the look.
        if (t.held()) point = BiteAim.aimPoint(led, eye(p), new Vector3d(led.center()).sub(eye(p)).normalize(),
                reach(s) * 4, 8.0 * u, 3.0 * u);
        else {
            // The free-look aim takes the surface point along the look, within reach plus lean,
            // and passes it to BiteAim.into with the look and an 8u depth.
            point = BiteAim.into(BiteAim.surfacePoint(led, sight(p), look(p), reach(s) + leanReach(p)),
                    look(p), 8.0 * u);
        }
        // Blockers move along with the target.
        Vector3d shift = new Vector3d(led.center()).sub(part.center());
        List<BiteAim.Part> blockers = new ArrayList<>();
        // A held target that is itself a small, non-blocking piece is left out of the blockers.
        // Otherwise every part of the owner, the target included, blocks.
        for (BiteAim.Part b : f.of(owner, t.held() && !blocks(part, s) ? part : null)) {
            blockers.add(b.moved(new Vector3d(b.center()).add(shift)));
        }
        // The region comes from the part found now, which can differ from t.region() when that
        // region has no part this frame.
        return new Goal(point, blockers, part.region());
    }

    /** One steer against a goal, from the player's pose and lean. */
    @Nullable
    public static BiteAim.Steer steer(Player p, Vector3d eye, Goal goal, double angle, double mostBody) {
        return BiteAim.steer(eye, p.getYRot(), p.getXRot(), CarnivoreBite.scale(p), angle, goal.point(),
                mostBody, goal.blockers(), CarnivoreLean.reach(p));
    }

    /** The bite's plan: the lunged eye, the body lunge, the steer and the jaw it places. */
    public record Plan(Vector3d eye, Vector3d bodyLunge, BiteAim.Steer steer,
                       JawMath.Jaw jaw, double angle) {
        /** The jaw this plan draws at the snap: a tap three ticks in, other modes at their start. */
        public JawMath.Jaw drawnAtSnap(JawMath.Mode mode, double scale, boolean aimedHold) {
            double t = mode == JawMath.Mode.TAP ? 3.0 : 0;
            // Starts from the eye with the lunge removed, then adds back the share of the lunge
            // the mode has reached at t.
            Vector3d e = new Vector3d(eye)
                    .sub(bodyLunge).fma(JawMath.bodyLungeShare(mode, t, aimedHold), bodyLunge);
            // The head lunge is the mode's lunge at t scaled by the steer's head value.
            return JawMath.place(e, steer.yaw(), steer.pitch(), scale,
                    JawMath.angle(mode, t, angle), JawMath.lunge(mode, t, aimedHold) * steer.head());
        }
    }

    /** The tap bite's plan against a target. */
    @Nullable
    public static Plan plan(Player p, Target t, double angle) {
        // The goal and the lunge use the same tap duration as their lead, so both aim at one
        // moment.
        Goal g = goal(p, t, JawMath.tapBiteTicks());
        if (g == null) return null;
        double[] l = CarnivoreBite.lungeFor(p, t, angle, JawMath.tapBiteTicks());
        // l[0] scales the x and z parts, l[1] and l[2]. The body lunge never moves vertically.
        return plan(eye(p), p.getYRot(), p.getXRot(), CarnivoreBite.scale(p), angle, g,
                new Vector3d(l[1] * l[0], 0, l[2] * l[0]), CarnivoreLean.reach(p));
    }

    @Nullable
    public static Plan plan(Vector3d eye, double yaw, double pitch, double scale, double angle,
                            Goal goal, Vector3d bodyLunge, double reach) {
        Vector3d e = new Vector3d(eye).add(bodyLunge);
        // Passes 0 in the mostBody slot, because the body lunge is already applied to the eye.
        BiteAim.Steer st = BiteAim.steer(e, yaw, pitch, scale, angle, goal.point(), 0, goal.blockers(), reach);
        if (st == null) return null;
        // bodyLunge is copied, so the plan never shares the caller's vector.
        return new Plan(e, new Vector3d(bodyLunge), st, BiteAim.jaw(st, e, scale, angle), angle);
    }

    /**
     * Builds a part that never counts as falling.
     */
    public static BiteAim.Part part(int owner, BodyRegion region, Vector3d center, Vector3d half, Quaterniond rot, Vector3d velocity) {
        return new BiteAim.Part(owner, region, center, half, rot, velocity, false);
    }
}
