/*
 * Returns the living entities that a box meets while moving one step, nearest first, so a fast
 * body also hits what lies between two samples.
 */
package dev.tomer.visceral.hit;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the living things a moving box passes through during one tick, so fast bodies
 * cannot skip over what stands between two ticks.
 */
public final class BodySweep {

    private BodySweep() {
    }

    /**
     * The things the body meets on this path, nearest first.
     * <p>
     * @param box   the body's box where it stood when the tick began
     * @param moved how far it moved since then
     * @param slop  extra room on every side of the path
     * @param may   which entities may be met at all
     */
    public static List<LivingEntity> along(Level level, AABB box, Vec3 moved, double slop,
                                           java.util.function.Predicate<LivingEntity> may) {
        Vec3 from = box.getCenter();
        Vec3 to = from.add(moved);
        // The body is treated as its centre point, and each victim's box is widened by half the
        // body's x-width plus slop: a 0.6-wide body with slop 0.2 gives 0.5.
        double pad = box.getXsize() * 0.5 + slop;
        // Gather candidates in the swept box first, then keep those the centre's path touches.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                box.expandTowards(moved).inflate(slop), may);
        near.removeIf(e -> {
            AABB reach = e.getBoundingBox().inflate(pad);
            // An entity is kept if the centre starts inside its widened box or the centre's path
            // crosses it.
            return !reach.contains(from) && !reach.clip(from, to).isPresent();
        });
        // Ordered by squared distance from the starting centre.
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        return near;
    }
}
