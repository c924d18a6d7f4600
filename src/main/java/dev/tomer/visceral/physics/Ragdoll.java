/*
 * Owns the bodies, joints and pins of one ragdoll and offers whole-ragdoll operations on them:
 * impulses and velocity boosts, mass scaling, nearest-body and ray queries, bounds, translation
 * and connectivity. Each body's index equals its position in bodies, as set by addBody, and both
 * the joint matrix and the island search rely on that. Sleep counters are kept here and reset by
 * wake, which adding a pin and applying impulses both call. Connectivity comes in two forms:
 * areJointed uses a cached matrix over every listed joint, while island walks only unbroken joints
 * on each call.
 */
package dev.tomer.visceral.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/** A connected set of bodies, pins (anchors) and joints. */
public final class Ragdoll {
    public final List<RigidBody> bodies = new ArrayList<>();
    public final List<Joint> joints = new ArrayList<>();
    public final List<Pin> pins = new ArrayList<>();
    /** Never sleeps even when (nearly) still. */
    public boolean neverSleep;
    public boolean ghost;
    /**
     * When set, only the island of this body counts as the ghost part (see
     * {@link #ghostParts()}); null means the whole ragdoll.
     */
    @Nullable public RigidBody ghostWith;
    public int calmOverlapSteps;
    @Nullable public Object solidOwner;
    boolean sleeping;
    int calmSteps;   // consecutive stationary steps toward sleeping
    int slowSteps;
    int sleepTicks;
    long sleepBoxesHash;
    /**
     * Symmetric, and built from every listed joint, whether broken or not.
     */
    private boolean[][] jointed; // [i][j] — computed lazily; reset when bodies or joints are added

    public RigidBody addBody(Vector3d halfExtents, double mass) {
        // The new index is the list size before adding, which keeps index and list position equal.
        RigidBody body = new RigidBody(bodies.size(), halfExtents, mass);
        bodies.add(body);
        // Dropped so the jointed matrix is rebuilt at the new size on its next use.
        jointed = null;
        return body;
    }

    public Pin addPin(Pin pin) { pins.add(pin); wake(); return pin; }

    /**
     * Pull every rigid nail ({@code !rope}), except {@code keep}, loose — all of them
     * when {@code on} is null, only those nailed to that body otherwise.
     */
    public void tearNails(@Nullable RigidBody on, @Nullable Pin keep) {
        for (Pin pin : pins) {
            // Ropes are never torn here.
            if (!pin.rope && pin != keep && (on == null || pin.body == on)) pin.broken = true;
        }
    }

    public Joint addJoint(Joint joint) { joints.add(joint); jointed = null; return joint; }

    public boolean isSleeping() { return sleeping; }

    public void wake() { sleeping = false; calmSteps = 0; slowSteps = 0; }

    /** Let the ragdoll fall asleep as soon as it comes to rest. */
    public void sleepSoon() { slowSteps = Integer.MAX_VALUE / 2; }

    /** External impulse at a world point; also wakes the ragdoll. */
    public void applyImpulse(RigidBody body, Vector3d worldPoint, Vector3d impulse) {
        body.applyImpulse(worldPoint, impulse);
        wake();
    }

    /**
     * Raise the ragdoll's mass-weighted mean velocity along {@code motion}'s direction
     * to at least {@code length(motion)}, adding the same velocity to every body. Does
     * not wake a sleeping ragdoll.
     */
    public void addMissingMotion(Vector3d motion) {
        double speed = motion.length();
        if (speed < 0.5) return; // slow motion is ignored
        // Unit direction of the requested motion.
        Vector3d along = new Vector3d(motion).div(speed);
        Vector3d mean = new Vector3d();
        double mass = 0;
        for (RigidBody b : bodies) {
            mean.fma(b.mass, b.vel);
            mass += b.mass;
        }
        if (mass <= 0) return;
        // Example: motion (2,0,0) with a mean x velocity of 0.5 gives lacking 1.5, which is added
        // to every body's x velocity; sideways velocity is kept.
        double lacking = speed - mean.div(mass).dot(along);
        if (lacking <= 0) return;
        // Adding the same delta-v to every body raises the mass-weighted mean by exactly lacking.
        for (RigidBody b : bodies) b.vel.fma(lacking, along);
    }

    /**
     * Scale every body's mass so the total of the live bodies is {@code total}.
     * Velocities are left alone.
     */
    public void scaleMassTo(double total) {
        double now = totalMass();
        // !(now > 1e-9) also rejects NaN. A massless ragdoll, or a target that is non-positive or
        // not finite, leaves the masses unchanged.
        if (!(now > 1e-9) || total <= 0 || !Double.isFinite(total)) return;
        // Example: a live total of 40 and a target of 60 give k = 1.5 for every body, disabled
        // ones included.
        double k = total / now;
        for (RigidBody b : bodies) b.scaleMass(k);
    }

    public double totalMass() {
        double m = 0;
        for (RigidBody b : bodies) if (!b.disabled) m += b.mass;
        return m;
    }

    /**
     * Central impulse split by mass (momentum-correct): every body receives the
     * same delta-v.
     */
    public void applyCentralImpulse(Vector3d impulse) {
        double total = totalMass();
        for (RigidBody b : bodies) {
            // Each body's share is impulse·m/total, applied at its own center, so the delta-v is
            // impulse/total for every body.
            b.applyImpulse(b.pos, new Vector3d(impulse).mul(b.mass / total));
        }
        wake();
    }

    /**
     * The live body nearest to a world point. Near-ties (within 1e-6) break toward the
     * body whose center is nearer to the point, then the lower index.
     */
    public RigidBody closestBody(Vector3d worldPoint) {
        return closestBody(worldPoint, b -> true);
    }

    public RigidBody closestBody(Vector3d worldPoint, Predicate<RigidBody> allowed) {
        RigidBody best = null;
        double bestDist = Double.MAX_VALUE;
        for (RigidBody b : bodies) {
            if (b.disabled || !allowed.test(b)) continue;
            double d = b.distanceTo(worldPoint);
            // A body wins when it is nearer by more than 1e-6, or when it is within 1e-6 of the
            // best and its center is nearer; an exact tie keeps the earlier body. The result is
            // null when no body is both live and allowed.
            if (d < bestDist - 1e-6 ||
                (Math.abs(d - bestDist) <= 1e-6 && best != null
                 && b.pos.distanceSquared(worldPoint) < best.pos.distanceSquared(worldPoint))) {
                bestDist = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * Nearest ragdoll body hit by a world-space ray, or null. Writes the parametric
     * distance along the ray to {@code outT} (a one-slot array) when given.
     */
    public RigidBody raycast(Vector3d origin, Vector3d dir, double[] outT) {
        return raycast(origin, dir, outT, b -> true);
    }

    public RigidBody raycast(Vector3d origin, Vector3d dir, double[] outT, Predicate<RigidBody> allowed) {
        RigidBody best = null;
        double bestT = Double.MAX_VALUE;
        for (RigidBody b : bodies) {
            if (b.disabled || !allowed.test(b)) continue;
            double t = b.raycast(origin, dir);
            // Only non-negative distances count as hits; the smallest wins, and a tie keeps the
            // earlier body.
            if (t >= 0 && t < bestT) { bestT = t; best = b; }
        }
        // outT is left untouched on a miss.
        if (outT != null && best != null) outT[0] = bestT;
        return best;
    }

    /** Whether two bodies are directly connected by a joint (used for self-collision filtering). */
    public boolean areJointed(RigidBody x, RigidBody y) {
        // Built on the first query after any addBody or addJoint.
        if (jointed == null) {
            int n = bodies.size();
            jointed = new boolean[n][n];
            for (Joint j : joints) {
                jointed[j.a.index][j.b.index] = true;
                jointed[j.b.index][j.a.index] = true;
            }
        }
        // Both bodies need indices below the body count at the time the matrix was built.
        return jointed[x.index][y.index];
    }

    /** World-space AABB over all body bounding spheres: {minX,minY,minZ,maxX,maxY,maxZ}. */
    public double[] bounds() {
        // An empty ragdoll returns this inverted box unchanged.
        double[] out = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                        -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (RigidBody b : bodies) {
            // Uses spheres of boundingRadius around each center, so the box can be looser than the
            // boxes themselves; disabled bodies are included.
            double r = b.boundingRadius;
            out[0] = Math.min(out[0], b.pos.x - r); out[1] = Math.min(out[1], b.pos.y - r);
            out[2] = Math.min(out[2], b.pos.z - r); out[3] = Math.max(out[3], b.pos.x + r);
            out[4] = Math.max(out[4], b.pos.y + r); out[5] = Math.max(out[5], b.pos.z + r);
        }
        return out;
    }

    public void snapshotForRender() { for (RigidBody b : bodies) b.snapshotForRender(); }

    /** Move every body by the same offset, keeping the relative pose. */
    public void translate(Vector3d by) {
        for (RigidBody b : bodies) {
            b.translate(by);
        }
    }

    /** {@link #translate} for the bodies whose index is set in {@code only}. */
    public void translate(Vector3d by, boolean[] only) {
        for (RigidBody b : bodies) {
            // Bodies whose index lies beyond only's length stay in place.
            if (b.index < only.length && only[b.index]) b.translate(by);
        }
    }

    /**
     * The connected component containing {@code seed} through unbroken joints.
     * Requires seed to be a member of {@link #bodies}; otherwise all bodies are included.
     */
    public boolean[] island(RigidBody seed) {
        boolean[] in = new boolean[bodies.size()];
        // A seed not listed at its own index is treated as foreign, and every body is returned.
        if (seed.index < 0 || seed.index >= in.length || bodies.get(seed.index) != seed) {
            Arrays.fill(in, true);
            return in;
        }
        in[seed.index] = true;
        // Repeats full passes over the joints until a pass adds nothing. Each joint with exactly
        // one end inside pulls the other end in, so a chain of n joints listed in reverse order
        // takes n passes.
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Joint j : joints) {
                if (j.broken) continue;
                int a = j.a.index, b = j.b.index;
                if (a < 0 || b < 0 || a >= in.length || b >= in.length) continue; // skip ends outside this ragdoll
                if (in[a] != in[b]) { in[a] = true; in[b] = true; grew = true; }
            }
        }
        return in;
    }

    public static boolean in(boolean[] island, RigidBody b) {
        // The bounds check makes bodies from another ragdoll, or an island built for a different
        // size, read as outside.
        return b.index >= 0 && b.index < island.length && island[b.index];
    }

    /** Total (enabled) mass of {@link #island}. */
    public double islandMass(RigidBody seed) {
        boolean[] in = island(seed);
        double m = 0;
        // Disabled bodies still connect the island but add no mass.
        for (RigidBody b : bodies) if (!b.disabled && in(in, b)) m += b.mass;
        return m;
    }

    /**
     * The bodies that count as ghost — the island of {@link #ghostWith} when it is a
     * member, otherwise all of them — or null when the ragdoll isn't a ghost.
     */
    @Nullable
    boolean[] ghostParts() {
        if (!ghost) return null;
        // ghostWith must be this ragdoll's own body at its index; otherwise the whole ragdoll
        // counts as ghost.
        if (ghostWith != null && ghostWith.index >= 0 && ghostWith.index < bodies.size()
                && bodies.get(ghostWith.index) == ghostWith) {
            return island(ghostWith);
        }
        boolean[] all = new boolean[bodies.size()];
        Arrays.fill(all, true);
        return all;
    }
}
