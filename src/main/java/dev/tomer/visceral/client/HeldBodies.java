/*
 * Adds held ragdolls to hit detection for the camera entity's shots. install puts pick into
 * HitShapes. pick walks every enabled body of each held corpse, keeps the nearest entry distance
 * along the unit-length segment, and reports it as a hit on that corpse's entity at the matching
 * point.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.physics.RigidBody;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Lets the camera entity's shots hit held ragdolls by their bodies' collision boxes.
 * Installed into {@link dev.tomer.visceral.hit.HitShapes}.
 */
final class HeldBodies {

    private HeldBodies() {}

    static void install() {
        // Assigning again replaces the hook; nothing here removes it.
        HitShapes.heldBodies = HeldBodies::pick;
    }

    /**
     * The held corpse whose body is hit first along the segment, nearer than {@code within}, as a
     * hit on the corpse's entity; null when none is.
     */
    @Nullable
    static EntityHitResult pick(
            @Nullable Entity shooter, Vec3 from, Vec3 to, double within) {
        Minecraft mc = Minecraft.getInstance();
        // only the camera entity's shots
        if (shooter == null || shooter != mc.getCameraEntity()) {
            return null;
        }

        Vec3 seg = to.subtract(from);
        double len = seg.length();
        // A segment of near-zero length has no direction to cast along.
        if (len < 1e-6) {
            return null;
        }

        Vector3d o = new Vector3d(from.x, from.y, from.z);
        // A unit direction makes t a distance in blocks, comparable with within and len.
        Vector3d d = new Vector3d(seg.x / len, seg.y / len, seg.z / len);
        // Only entries strictly nearer than both the range and the segment end win.
        double best = Math.min(within, len);
        Corpse hit = null;
        for (Corpse c : RagdollManager.get().corpses()) {
            // only held, valid corpses whose entity still exists
            if (!c.held || c.invalid || c.entity.isRemoved()) {
                continue;
            }
            for (RigidBody b : c.ragdoll.bodies) {
                if (b.disabled) {
                    continue;
                }
                // Negative results are treated as no hit.
                double t = PickMath.enter(o, d, b.pos, b.rot, b.halfExtents, 0);
                if (t >= 0 && t < best) {
                    best = t;
                    hit = c;
                }
            }
        }

        // The hit point lies best blocks from the start along the segment.
        return hit == null ? null : new EntityHitResult(hit.entity, from.add(seg.scale(best / len)));
    }
}
