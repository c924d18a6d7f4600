/*
 * Fixed contact materials for loose fragments, each a restitution, friction and rolling-damping
 * triple. apply writes the triple onto a RigidBody, and params hands it out as an array.
 */
package dev.tomer.visceral.physics;

/**
 * Contact materials of gibs and fragments: restitution, friction and rolling
 * damping for a {@link RigidBody}.
 */
public enum GibMaterial {
    FLESH(0.06, 1.40, 14.0),
    BONE(0.30, 0.75,  6.0),
    CHUNK(0.20, 0.85, 8.0),
    METAL(0.25, 0.65, 5.0),
    ICE(0.40,  0.15,  2.0),
    ASH(0.10,  0.95, 10.0),
    SNOW(0.12, 0.80,  9.0),
    GOO(0.60,  0.60,  4.0);

    public final double restitution;
    public final double friction;
    public final double rolling;

    GibMaterial(double restitution, double friction, double rolling) {
        this.restitution = restitution;
        this.friction = friction;
        this.rolling = rolling;
    }

    /** {restitution, friction, rolling}. */
    public double[] params() {
        // A new array on every call, so the caller may change it without touching the constant.
        return new double[]{restitution, friction, rolling};
    }

    /** Stamp this material onto a fragment body. */
    public void apply(RigidBody b) {
        b.restitution = restitution;
        b.friction = friction;
        b.rollingDamping = rolling;
    }
}
