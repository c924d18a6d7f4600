/*
 * Client-side read-only view of ragdoll corpses for other code. Each corpse is flattened into
 * plain Java values and a packed double array, so callers need none of the physics types.
 */
package dev.tomer.visceral.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/** Snapshots of Visceral's client-side ragdoll corpses. */
public final class VisceralBodies {

    public static final int VERSION = 1;
    /**
     * Three position doubles, three half-extent doubles and four quaternion doubles make 10; part
     * k starts at index k * 10.
     */
    public static final int PART_STRIDE = 10;

    private VisceralBodies() {}

    /**
     * Weak keys let corpses dropped by the manager fall out of the map. The value is the timestamp
     * used as each corpse's time of death.
     */
    private static final java.util.Map<dev.tomer.visceral.client.Corpse, Double> DIED =
            new java.util.WeakHashMap<>();

    /**
     * Every valid corpse as {@code [LivingEntity, alive, dead, double[] parts]} –
     * {@code alive} true while the mob is alive and not removed, {@code dead} the time since
     * death, or {@code -1} while alive.
     * Each part is 10 contiguous doubles at the render alpha: world x,y,z, half extents x,y,z,
     * and the orientation quaternion x,y,z,w.
     */
    public static List<Object[]> bodies() {
        double now = dev.tomer.visceral.client.RenderState.now();
        var manager = dev.tomer.visceral.client.RagdollManager.get();
        List<Object[]> out = new ArrayList<>();
        for (var c : manager.corpses()) {
            // Invalid corpses are skipped, so the list can be shorter than the manager's corpse
            // list.
            if (c.invalid) continue;
            LivingEntity mob = c.entity;
            boolean alive = mob.isAlive() && !mob.isRemoved();
            // Death time: first seen dead for a knockdown, else the corpse's birth.
            double dead = -1.0;
            // A mob that is alive again loses its stored time, so a later death is timed afresh.
            if (alive) DIED.remove(c);
            else {
                // A knockdown corpse is timed from the first call that sees it dead; any other
                // corpse is timed from its birth. For example, born at 100 and now 103.5 gives a
                // dead value of 3.5.
                double at = DIED.computeIfAbsent(c,
                        k -> k.knockdown ? now : k.born);
                // Clamped so that a stored time slightly ahead of now reports 0 rather than a
                // negative value.
                dead = Math.max(0.0, now - at);
            }
            out.add(new Object[]{mob, alive, dead,
                    pack(c.ragdoll.bodies, c.renderAlpha(manager.alpha))});
        }
        return out;
    }

    static double[] pack(java.util.List<dev.tomer.visceral.physics.RigidBody> parts,
                         double alpha) {
        double[] out = new double[parts.size() * PART_STRIDE];
        // One vector and one quaternion are reused for every part; each is written into the array
        // before the next part overwrites it.
        var p = new org.joml.Vector3d();
        var q = new org.joml.Quaterniond();
        int i = 0;
        for (var b : parts) {
            b.renderPos(alpha, p);
            b.renderRot(alpha, q);
            out[i++] = p.x; out[i++] = p.y; out[i++] = p.z;
            out[i++] = b.halfExtents.x; out[i++] = b.halfExtents.y; out[i++] = b.halfExtents.z;
            out[i++] = q.x; out[i++] = q.y; out[i++] = q.z; out[i++] = q.w;
        }
        return out;
    }
}
