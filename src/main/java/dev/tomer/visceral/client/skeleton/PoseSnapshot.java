/*
 * Holds one frame's pose as a matrix per model part, measured from an origin point, along with the
 * frame time and an optional world point it is drawn at. rebased builds an independent copy whose
 * part matrices are measured from a different origin.
 */
package dev.tomer.visceral.client.skeleton;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * A pose frozen at one frame: one matrix per model part, taken relative to {@link #origin}.
 */
public final class PoseSnapshot {

    public final PoseModel info;
    public final Vector3d origin;
    public final double time;
    /** Per-part matrices, keyed by the model's own part keys. */
    public final Map<Object, Matrix4f> parts = new IdentityHashMap<>();
    /** The world point the snapshot is drawn at, if any. */
    @Nullable public Vector3d drawn;

    public PoseSnapshot(PoseModel info, Vector3d origin, double time) {
        this.info = info;
        this.origin = origin;
        this.time = time;
    }

    /**
     * Re-origins the snapshot: each part's matrix is prefixed with the translation from the old
     * origin to the new one, so the parts stay where they were.
     */
    public PoseSnapshot rebased(Vector3d newOrigin) {
        // The new origin is copied, so later changes to the caller's vector do not move the
        // snapshot; drawn is a world point, so it is copied unchanged.
        PoseSnapshot copy = new PoseSnapshot(info, new Vector3d(newOrigin), time);
        copy.drawn = drawn == null ? null : new Vector3d(drawn);
        // The offset is old origin minus new origin. For example, with origin x = 10 and new
        // origin x = 8, dx = 2: a part that sat 2 blocks past the new origin still lands in the
        // same world spot.
        float dx = (float) (origin.x - newOrigin.x);
        float dy = (float) (origin.y - newOrigin.y);
        float dz = (float) (origin.z - newOrigin.z);
        for (Map.Entry<Object, Matrix4f> e : parts.entrySet()) {
            copy.parts.put(e.getKey(), new Matrix4f().translation(dx, dy, dz).mul(e.getValue()));
        }
        return copy;
    }
}
