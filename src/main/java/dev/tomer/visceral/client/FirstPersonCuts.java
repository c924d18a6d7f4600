/*
 * Re-aims blade cuts from the local player's first-person swings so they land where the player
 * looked. recentres decides whether a cut qualifies. place builds a point-inside test for the
 * victim, marches the camera's view ray through it with AimMath.firstInside, and recentres the cut
 * on the hit point. The test prefers the ragdoll's enabled rigid bodies and falls back to the
 * shown parts of the latest recorded pose.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.hit.AimMath;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * First-person placement of blade cuts: a cut from this client's own swing is re-aimed
 * onto the point where the camera's view ray first enters the victim's body — the live
 * ragdoll's bodies if it has one, else the parts of its latest pose. A ray that finds no
 * body leaves the cut unplaced.
 */
public final class FirstPersonCuts {
    private FirstPersonCuts() {}

    /** A cut recentred onto the struck point, together with that point. */
    public record Placed(BladeCut cut, net.minecraft.world.phys.Vec3 struck) {}

    /** Whether {@code attacker} is this client's player, viewed in first person. */
    public static boolean own(int attacker) {
        Minecraft mc = Minecraft.getInstance();
        // Both conditions must hold: the attacker id matches the local player, and the camera is
        // in a first-person mode.
        return mc.player != null && attacker == mc.player.getId()
                && mc.options.getCameraType().isFirstPerson();
    }

    /** Should {@code cut} be aimed by the camera? Only non-animated cuts from our own
     *  first-person swings. */
    public static boolean recentres(BladeCut cut) {
        // Animated cuts are never re-aimed, even from the local player's own swings.
        return !cut.animated() && own(cut.attacker());
    }

    /**
     * Casts the view ray from the camera against the victim's body and recentres
     * {@code cut} on the first point inside it. Null when there is no player, no body,
     * or the ray finds nothing.
     */
    @Nullable
    public static Placed place(LivingEntity entity, BladeCut cut) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        Predicate<Vec3> body = body(entity);
        if (body == null) return null;
        // The ray starts at the camera position and follows the player's view vector at partial
        // tick 1.
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 dir = mc.player.getViewVector(1f);
        Vec3 struck = AimMath.firstInside(eye, dir, 8.0, 0.02, body);
        // Both the recentred cut and the raw hit point are returned, so callers can use the point
        // on its own.
        return struck == null ? null : new Placed(AimMath.recentre(cut, struck), struck);
    }

    /// The victim's body as a point test: the enabled bodies of a live ragdoll, else the
    /// shown parts of the latest pose. Null when neither is available.
    @Nullable
    private static Predicate<Vec3> body(LivingEntity entity) {
        Corpse corpse = RagdollManager.get().corpseOf(entity);
        if (corpse != null && !corpse.invalid) {
            // The enabled bodies are collected once, so the returned test keeps the set that was
            // enabled when it was built.
            List<RigidBody> bodies = new ArrayList<>();
            for (RigidBody b : corpse.ragdoll.bodies) if (!b.disabled) bodies.add(b);
            return p -> {
                for (RigidBody b : bodies) {
                    // Each body is tested as an oriented box built from its position, rotation and
                    // half extents, with zero margin.
                    if (SwingBook.inBox(b.pos, b.rot, b.halfExtents, p.x, p.y, p.z, 0.0)) return true;
                }
                return false;
            };
        }
        // No ragdoll: test against the parts of the latest pose, relative to the entity's position.
        Vector3d now = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        PoseSnapshot pose = PoseWatch.latest(entity, now, RenderState.now());
        if (pose == null) return null;
        List<org.joml.Matrix4f> inverses = new ArrayList<>();
        List<float[]> bounds = new ArrayList<>();
        for (Map.Entry<Object, org.joml.Matrix4f> e : pose.parts.entrySet()) {
            float[] b = pose.info.bounds(e.getKey());
            // Parts without bounds, and parts that are not shown, are skipped together, which
            // keeps the inverses and bounds lists index-aligned.
            if (b != null && pose.info.isShown(e.getKey())) {
                // The matrix is copied before inverting, because JOML's invert works in place and
                // would otherwise change the pose's own matrix.
                inverses.add(new org.joml.Matrix4f(e.getValue()).invert());
                bounds.add(b);
            }
        }
        // With no usable part there is no body, so place gets null instead of a test that can
        // never hit.
        if (inverses.isEmpty()) return null;
        return p -> {
            // One scratch vector is allocated per tested point and reused across all parts.
            org.joml.Vector3f q = new org.joml.Vector3f();
            for (int i = 0; i < inverses.size(); i++) {
                // The entity-relative point, cast to float, is taken into the part's local space
                // and then checked against that part's bounds.
                inverses.get(i).transformPosition(
                        (float) (p.x - now.x), (float) (p.y - now.y), (float) (p.z - now.z), q);
                if (SwingBook.inBounds(bounds.get(i), q.x, q.y, q.z, 0.0f)) return true;
            }
            return false;
        };
    }
}
