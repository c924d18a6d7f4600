/*
 * Moves a gripped living body to a requested spot each tick while keeping its box out of blocks.
 * place tries the target as is, then lifted, which raises the box in quarter-block steps and drops
 * it back onto the ground, then towardFist, which slides it back toward the fist in eighths. If
 * none of these fit, it moves the body from where it is only as far as collision allows. unstick
 * reuses the lifting for a body already inside blocks.
 */
package dev.tomer.visceral.hero;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Setting a gripped body back down where the opened fist says it goes, without leaving it inside
 * blocks.
 */
final class HeldPlace {
    private HeldPlace() {
    }

    /** Highest lift tried when freeing a body from the ground. */
    static final double MOST_LIFT = 2.5;

    /** Step of each lift try. */
    static final double LIFT_STEP = 0.25;

    /** Number of steps tried back along the line toward the fist. */
    static final int TOWARD_FIST_STEPS = 8;

    /**
     * Put the body down for this tick at {@code to}. If it does not fit there it is lifted until
     * clear, else slid back toward the fist, else moved from where it is as far as collision
     * allows. Returns where it ended up.
     */
    static Vec3 place(LivingEntity e, Vec3 to, Vec3 fist) {
        final Level level = e.level();
        final Vec3 from = e.position();
        final AABB box = e.getBoundingBox();
        // The current box shifted by the same offset the position would move, so the fit is tested
        // at the target.
        final AABB there = box.move(to.subtract(from));
        final Vec3 at;
        if (level.noCollision(e, there)) {
            at = to;
        } else {
            final Vec3 up = lifted(e, there, to);
            if (up != null) {
                at = up;
            } else {
                final Vec3 back = towardFist(e, there, to, fist);
                // Last resort: collideBoundingBox clips the whole move against blocks, so the body
                // advances from where it is only as far as it fits.
                at = back != null ? back
                        : from.add(Entity.collideBoundingBox(e, to.subtract(from), box, level, java.util.List.of()));
            }
        }
        e.setPos(at.x, at.y, at.z);
        return at;
    }

    /** The target lifted until it is clear, then dropped back down onto what is below; null if no lift frees it. */
    static @Nullable Vec3 lifted(LivingEntity e, AABB there, Vec3 to) {
        final Level level = e.level();
        // Tries lifts from 0.25 up to 2.5 in ten steps; the small epsilon keeps 2.5 in range
        // despite repeated addition.
        for (double dy = LIFT_STEP; dy <= MOST_LIFT + 1.0E-9; dy += LIFT_STEP) {
            final AABB up = there.move(0.0, dy, 0.0);
            if (level.noCollision(e, up)) {
                // Falls back down by up to the same lift so the body settles on what is below;
                // e.g. clear at dy 0.75 with ground 0.5 below gives down.y of -0.5 and a final y
                // of to.y + 0.25.
                final Vec3 down = Entity.collideBoundingBox(e, new Vec3(0.0, -dy, 0.0), up,
                        level, java.util.List.of());
                return new Vec3(to.x, to.y + dy + down.y, to.z);
            }
        }
        return null;
    }

    /** The smallest clear step back along the target-to-fist line, or null if none is clear. */
    private static @Nullable Vec3 towardFist(LivingEntity e, AABB there, Vec3 to, Vec3 fist) {
        final Vec3 back = fist.subtract(to);
        for (int k = 1; k <= TOWARD_FIST_STEPS; k++) {
            // k/8 of the way toward the fist, so the first clear try is the one nearest the
            // target; k = 8 is the fist itself.
            final Vec3 by = back.scale(k / (double) TOWARD_FIST_STEPS);
            if (e.level().noCollision(e, there.move(by))) {
                return to.add(by);
            }
        }
        return null;
    }

    /** If the target is inside geometry, lift it out when a lift frees it. */
    static void unstick(LivingEntity e) {
        final AABB box = e.getBoundingBox();
        if (e.level().noCollision(e, box)) {
            return;
        }
        // The current position is the target, so the body rises only the smallest step that frees
        // it, then settles.
        final Vec3 up = lifted(e, box, e.position());
        if (up != null) {
            e.setPos(up.x, up.y, up.z);
        }
    }

    /** Whether the target's body would fit in the world as it currently is. */
    static boolean clear(LivingEntity e) {
        // Shrunk by 0.001 so a body merely touching a surface still counts as clear.
        return e.level().noCollision(e, e.getBoundingBox().deflate(0.001));
    }
}
