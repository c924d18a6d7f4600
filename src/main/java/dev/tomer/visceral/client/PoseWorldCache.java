/*
 * Holds one world-matrix map for the most recent combination of entity, pose model, frame counter,
 * entity frame and inverse view. get returns the same map while all of these match, and calls
 * computeWorld into a new map when any of them differs. invalidate forces the next get to
 * recompute.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.PoseModel;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

/**
 * Caches the last computed world matrices of a pose, reused while the entity, pose model, frame,
 * entity frame and inverse view all stay the same.
 */
final class PoseWorldCache {
    private static Map<Object, Matrix4f> world;
    private static LivingEntity entity;
    private static PoseModel info;
    private static long frame = -1;
    private static final Matrix4f ENTITY_FRAME = new Matrix4f();
    private static final Matrix4f VIEW_INV = new Matrix4f();

    private PoseWorldCache() {}

    static Map<Object, Matrix4f> get(LivingEntity target, PoseModel model, Matrix4f entityFrame) {
        // The entity and model are compared by identity and the matrices by value. The initial
        // world of null and frame of -1 force the first call to compute.
        if (world == null || target != entity || model != info
                || frame != RenderState.frame
                || !ENTITY_FRAME.equals(entityFrame)
                || !VIEW_INV.equals(RenderState.viewInv)) {
            // A new map is built rather than the old one cleared, so maps handed out earlier keep
            // their entries.
            world = new IdentityHashMap<>();
            model.computeWorld(RenderState.viewInv, entityFrame, world);
            entity = target;
            info = model;
            frame = RenderState.frame;
            ENTITY_FRAME.set(entityFrame);
            // The values are copied into matrices this class owns, so later changes to the
            // caller's matrices are still detected.
            VIEW_INV.set(RenderState.viewInv);
        }
        return world;
    }

    /** Drops the cached world so the next call recomputes it */
    static void invalidate() {
        // A null world alone forces the recompute; clearing entity and info as well releases those
        // references.
        world = null;
        entity = null;
        info = null;
    }
}
