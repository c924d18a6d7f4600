/*
 * Records a nail or rope between a point on a body and either a fixed world point or, when mate is
 * set, a point on another body.
 */
package dev.tomer.visceral.physics;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Keeps a point on a body at a fixed world position, or, as a rope, within a length
 * of it.
 */
public final class Pin {
    public final RigidBody body;
    public final Vector3d local, world;
    public double tearDistance = 0.2;  // distance off the nail before it is torn out
    public double compliance = 1e-7;   // a little give
    public double slack;               // rope length
    public boolean broken, rope;
    @Nullable public RigidBody mate;   // pin--body rope: the other end rides at mateLocal on mate
    public final Vector3d mateLocal = new Vector3d();

    public Pin(RigidBody body, Vector3d local, Vector3d world) {
        this.body = body;
        this.local = local;
        this.world = world;
    }

    /**
     * Current world position of the pinned point, taken from the body's pose.
     */
    public Vector3d end(Vector3d dest) { return body.localToWorld(local, dest); }
}
