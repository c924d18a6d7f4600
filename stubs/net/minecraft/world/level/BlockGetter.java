/*
 * Stand-in for the host's net.minecraft.world.level.BlockGetter: block states by position, and the ray cast through them; only the members the mod calls.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Null everywhere unless overridden; in the game this method is abstract.
     */
    default BlockEntity getBlockEntity(BlockPos pos) { return null; }

    /** Walks the blocks the segment passes through, in order, and stops at the first box of a shape it meets. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 : x) - from.x) / d.x, dx = sx == 0 ? Double.MAX_VALUE : sx / d.x;
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 : y) - from.y) / d.y, dy = sy == 0 ? Double.MAX_VALUE : sy / d.y;
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 : z) - from.z) / d.z, dz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        // Stops after 4096 cells and then reports a miss, a cap the game's walk does not have.
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = clipShape(context.getBlockShape(state, this, pos), pos, from, to);
            // The fluid is tried only when the block shape here misses, where the game keeps
            // whichever of the two hits is nearer.
            if (hit == null) hit = clipShape(context.getFluidShape(state.getFluidState(), this, pos), pos, from, to);
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += dx; } else if (t == ty) { y += sy; ty += dy; } else { z += sz; tz += dz; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to));
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB at = box.move(pos);
            Vec3 p = at.clip(from, to).orElse(null);
            if (p == null || p.distanceToSqr(from) >= bestDist) continue;
            bestDist = p.distanceToSqr(from);
            boolean inside = at.contains(from);
            double[] gaps = {Math.abs(p.x - at.minX), Math.abs(p.x - at.maxX), Math.abs(p.y - at.minY), Math.abs(p.y - at.maxY), Math.abs(p.z - at.minZ), Math.abs(p.z - at.maxZ)};
            Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
            int k = 0;
            for (int i = 1; i < 6; i++) if (gaps[i] < gaps[k]) k = i;
            best = new BlockHitResult(p, faces[k], pos, inside);
        }
        return best;
    }
}
