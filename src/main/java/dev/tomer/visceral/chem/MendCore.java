/*
 * Simulates a thrown mend pearl one tick at a time. launch builds the starting velocity, and the
 * caller then calls step repeatedly until it returns true. Each step applies gravity and drag
 * (weaker gravity and heavier drag in water), traces a ray to the next position, and deflects off
 * the first block hit. It also records in safe the last position whose box was free of collisions.
 * The pearl lands at safe if it would reach the build floor, leave loaded chunks or touch a
 * burning block; otherwise it lands where it is once it stays slow on the ground or flies too
 * long.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.platform.Rays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mend-pearl physics: ballistic flight that bounces off solid blocks until the pearl comes to
 * rest at its landing point.
 */
public final class MendCore {

    static final double GRAVITY = 0.04;
    static final double DRAG = 0.98;
    // Water: far slower fall and heavier drag.
    static final double WATER_GRAVITY = 0.01;
    static final double WATER_DRAG = 0.80;
    public static final double RADIUS = 0.15;
    static final double BOUNCE = 0.30;
    static final double FRICTION = 0.6;
    static final double REST_SPEED = 0.05;
    /**
     * Number of consecutive slow, grounded ticks required before the pearl settles.
     */
    static final int REST_TICKS = 3;
    public static final int MAX_FLIGHT = 100;
    // Caps on the horizontal and vertical launch speed of a blast throw.
    static final double MAX_ACROSS = 0.5;
    static final double MAX_UP = 0.6;

    Vec3 pos;
    Vec3 vel;
    /**
     * Last position whose collision box was free; it starts at the launch point and is where
     * hazards and out-of-world moves send the pearl.
     */
    Vec3 safe;
    boolean landed;
    int age;
    private int still;

    public MendCore(Vec3 pos, Vec3 vel) {
        this.pos = pos;
        this.vel = vel;
        this.safe = pos;
    }

    public Vec3 pos() { return pos; }

    public boolean landed() { return landed; }

    /** The pearl's resting point, sunk to ground level. */
    public Vec3 ground() { return pos.subtract(0, RADIUS, 0); }

    /**
     * Impact-scaled throw. A blast throw's horizontal reach and vertical lift scale with
     * {@code force} plus a little randomness, capped by {@link #MAX_ACROSS} and {@link #MAX_UP}.
     * Otherwise it launches gently along {@code dir}. With no horizontal direction a random one
     * is picked.
     */
    public static Vec3 launch(Vec3 dir, float force, boolean blast, RandomSource r) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A straight-up, straight-down or zero direction picks a random heading of length 0.3
        // instead of 1, so the later scale by across gives a shorter reach.
        if (flat.lengthSqr() < 1.0E-4) {
            double a = r.nextDouble() * Math.PI * 2;
            flat = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.3);
        } else {
            flat = flat.normalize();
        }
        double across;
        double up;
        if (blast) {
            // Example: force 20 gives across 0.15 + 0.16 = 0.31 and up between 0.43 and 0.58.
            // Force 50 would give across 0.55, which is capped to 0.5.
            across = Math.min(MAX_ACROSS, 0.15 + force * 0.008);
            up = Math.min(MAX_UP, 0.35 + force * 0.004 + r.nextDouble() * 0.15);
        } else {
            across = Math.min(0.25, 0.08 + force * 0.004);
            up = 0.2 + r.nextDouble() * 0.05;
        }
        // Perpendicular jitter of up to 15% of across, to either side.
        Vec3 side = new Vec3(-flat.z, 0, flat.x).scale((r.nextDouble() - 0.5) * 0.3 * across);
        return flat.scale(across).add(side).add(0, up, 0);
    }

    /**
     * Advance one tick. Gravity, drag, a bounce off the first block hit, and a lava/magma guard
     * that snaps back to the last safe position.
     *
     * @return true once the pearl has come to rest
     */
    public boolean step(Level level, @Nullable Entity user) {
        // Returns false after landing, so true is reported only on the landing tick.
        if (landed) return false;
        age++;
        // Submerged? The fluid at the pearl's block drives a slow sink + heavy drag; dry air is the
        // default.
        boolean water = level.getFluidState(BlockPos.containing(pos)).is(FluidTags.WATER);
        vel = vel.add(0, water ? -WATER_GRAVITY : -GRAVITY, 0).scale(water ? WATER_DRAG : DRAG);
        Vec3 next = pos.add(vel);

        if (next.y < level.getMinBuildHeight() + 1 || !level.hasChunkAt(BlockPos.containing(next))) {
            return land(safe);
        }

        // One solid hit per tick is enough to deflect + settle.
        BlockHitResult hit = level.clip(Rays.of(pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, user));
        boolean struck = hit.getType() == HitResult.Type.BLOCK;
        if (struck) {
            Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            Vec3 at = hit.getLocation().add(n.scale(RADIUS));
            // If the offset point still collides, pos stays where it was and only the velocity
            // changes.
            if (level.noCollision(box(at))) pos = at;
            // Damp the part along the surface by friction and reflect the part into it by the
            // bounce factor.
            Vec3 into = n.scale(vel.dot(n));
            // Example: vel (0.2, -0.5, 0) hitting a top face gives into (0, -0.5, 0). The surface
            // part becomes (0.12, 0, 0), and the reflected part adds 0.15 upward, giving (0.12,
            // 0.15, 0).
            vel = vel.subtract(into).scale(FRICTION).subtract(into.scale(BOUNCE));
        } else {
            pos = next;
        }

        // Never rest on a lava/magma-or-fire cell — snap back to the last position that was safe.
        if (hazard(level, pos)) return land(safe);
        if (level.noCollision(box(pos))) safe = pos;

        // The pearl is grounded if its box would collide 0.06 lower, or if this tick's hit was on
        // a block's top face.
        boolean onGround = !level.noCollision(box(pos).move(0, -0.06, 0))
                || (struck && hit.getDirection() == Direction.UP);
        // Below a speed of 0.1 the still count grows and velocity halves each tick, so the pearl
        // settles quickly.
        if (onGround && vel.lengthSqr() < 0.1 * 0.1) {
            still++;
            vel = vel.scale(0.5);
        } else {
            still = 0;
        }
        // Lands in place after REST_TICKS still ticks, or when age reaches MAX_FLIGHT.
        if (still < REST_TICKS && age < MAX_FLIGHT) return false;
        return land(pos);
    }

    private boolean land(Vec3 at) {
        pos = at;
        vel = Vec3.ZERO;
        landed = true;
        return true;
    }

    /**
     * Cube with a half-width of 0.135, slightly smaller than RADIUS, so a point pushed RADIUS off
     * a face clears that face.
     */
    private static AABB box(Vec3 at) {
        return new AABB(at.x - 0.135, at.y - 0.135, at.z - 0.135,
                at.x + 0.135, at.y + 0.135, at.z + 0.135);
    }

    /** Lava/magma, fire, or a campfire at the position or just below it. Water is not a hazard. */
    static boolean hazard(Level level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        // Checking the cell below also catches a pearl resting on top of magma or a campfire.
        return burns(level.getBlockState(p)) || burns(level.getBlockState(p.below()));
    }

    private static boolean burns(BlockState state) {
        return state.getFluidState().is(FluidTags.LAVA)
                || state.is(BlockTags.FIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(BlockTags.CAMPFIRES);
    }
}
