/*
 * Slows the solver for large creatures. timeScale turns a creature's scale into a time factor, and
 * scaled copies a base SolverSettings into a caller-owned buffer and then stretches speeds and
 * control times and spreads damping and sleep thresholds by that factor. Non-finite or small
 * scales return a plain copy.
 */
package dev.tomer.visceral.physics;

/**
 * Giants fall in slow motion.
 *
 * <p>A creature at or above {@link #FROM_SCALE} gets its per-step solver
 * settings rescaled by
 *
 * <pre>
 *   timeScale(s) = sqrt(min(MOST_SCALE, s))
 * </pre>
 *
 * <p>speeds and control times stretched by it, damping rates divided by it.
 * Smaller (and non-finite) scales leave the settings as they are.
 */
public final class GiantRagdoll {
    /** Scale at which slow motion starts. */
    public static final double FROM_SCALE = 1.2;
    /** Scale beyond which a bigger giant is not slowed any further. */
    public static final double MOST_SCALE = 32.0;

    private GiantRagdoll() {
    }

    /** Time scale: 1 for ordinary (and non-finite) scales, otherwise
     *  {@code sqrt(min(MOST_SCALE, scale))}. */
    public static double timeScale(double creatureScale) {
        // !isFinite also catches NaN, which would otherwise fail the < test. The factor jumps from
        // 1 to about 1.095 at FROM_SCALE. Scale 4 gives 2, and scale 100 gives sqrt(32) ≈ 5.66.
        if (!Double.isFinite(creatureScale) || creatureScale < FROM_SCALE) return 1;
        return Math.sqrt(Math.min(MOST_SCALE, creatureScale));
    }

    /** Whether the giant treatment applies at all. */
    public static boolean applies(double creatureScale) {
        return Double.isFinite(creatureScale) && creatureScale >= FROM_SCALE;
    }

    /**
     * Re-derive the per-step solver constants for a creature of this scale.
     *
     * @param out buffer to write into; always filled with a copy of
     *            {@code base} first
     * @return {@code out}
     */
    public static SolverSettings scaled(SolverSettings base, double creatureScale,
                                        SolverSettings out) {
        // Copying first keeps fields this method never changes (gravity, substeps,
        // maxAngularSpeed, sleepAngle, sleepSteps and others), and leaves out valid on the early
        // return.
        copy(base, out);
        if (!applies(creatureScale)) return out;
        double t = timeScale(creatureScale);
        // Sleep distance grows with size itself while speeds grow with its square root. Scale 9
        // gives t=3: damping divided by 3, speed limit tripled, sleepDistance times 9.
        double size = Math.min(MOST_SCALE, creatureScale);
        // Speeds stretch by the time scale, damping rates spread out by it.
        out.maxLinearSpeed = base.maxLinearSpeed * t;
        out.linearDamping = base.linearDamping / t;
        out.angularDamping = base.angularDamping / t;
        out.rollingDamping = base.rollingDamping / t;
        out.jointDamping = base.jointDamping / t;
        // Muscles get t× as long to act.
        out.muscleTime = base.muscleTime * t;
        // Sleep thresholds follow the size and the time scale.
        out.sleepDistance = base.sleepDistance * size;
        out.sleepSpeed = base.sleepSpeed * t;
        out.sleepSpin = base.sleepSpin / t;
        return out;
    }

    /**
     * Copies every field, so any field added to SolverSettings must be added here too, or scaled
     * leaves it stale in out.
     */
    public static void copy(SolverSettings from, SolverSettings to) {
        to.gravity = from.gravity;
        to.substeps = from.substeps;
        to.linearDamping = from.linearDamping;
        to.angularDamping = from.angularDamping;
        to.rollingDamping = from.rollingDamping;
        to.jointDamping = from.jointDamping;
        to.maxLinearSpeed = from.maxLinearSpeed;
        to.maxAngularSpeed = from.maxAngularSpeed;
        to.selfCollision = from.selfCollision;
        to.buoyancy = from.buoyancy;
        to.fluidDrag = from.fluidDrag;
        to.sleepDistance = from.sleepDistance;
        to.sleepAngle = from.sleepAngle;
        to.sleepSteps = from.sleepSteps;
        to.sleepSpeed = from.sleepSpeed;
        to.sleepSpin = from.sleepSpin;
        to.friction = from.friction;
        to.muscleTime = from.muscleTime;
    }
}
