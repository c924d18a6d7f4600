/*
 * Stand-in for the host's net.minecraft.core.BlockPos: a block's integer position, only the members the mod calls.
 */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos containing(Vec3 p) { return containing(p.x, p.y, p.z); }
    public static long asLong(int x, int y, int z) {
        return ((long) x & (1L << XZ_BITS) - 1) << (XZ_BITS + Y_BITS) | ((long) z & (1L << XZ_BITS) - 1) << Y_BITS | ((long) y & (1L << Y_BITS) - 1);
    }
    public static BlockPos of(long packed) {
        int x = (int) (packed << 64 - XZ_BITS - XZ_BITS - Y_BITS >> 64 - XZ_BITS);
        int z = (int) (packed << 64 - XZ_BITS - Y_BITS >> 64 - XZ_BITS);
        int y = (int) (packed << 64 - Y_BITS >> 64 - Y_BITS);
        return new BlockPos(x, y, z);
    }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos above() { return above(1); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return below(1); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos west() { return offset(-1, 0, 0); }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public double distToCenterSqr(double x, double y, double z) { double dx = getX() + 0.5 - x, dy = getY() + 0.5 - y, dz = getZ() + 0.5 - z; return dx * dx + dy * dy + dz * dz; }
    public double distToCenterSqr(Vec3 v) { return distToCenterSqr(v.x, v.y, v.z); }
    public static Stream<BlockPos> betweenClosedStream(net.minecraft.world.phys.AABB box) {
        return betweenClosedStream(containing(box.minX, box.minY, box.minZ), containing(box.maxX, box.maxY, box.maxZ));
    }
    /**
     * Each position here is its own immutable BlockPos in a list built up front, and y changes
     * slowest, then z, then x. The game walks one reused mutable cursor with x fastest, then y,
     * then z, so its callers must copy any position they keep.
     */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) { return between(a, b); }
    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) { return between(a, b).stream(); }
    private static List<BlockPos> between(BlockPos a, BlockPos b) {
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos set(int x, int y, int z) { setX(x); setY(y); setZ(z); return this; }
        public MutableBlockPos set(long packed) { BlockPos p = of(packed); return set(p.getX(), p.getY(), p.getZ()); }
        public MutableBlockPos set(double x, double y, double z) { return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
        public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ()); }
        public MutableBlockPos move(Direction d) { return set(getX() + d.getStepX(), getY() + d.getStepY(), getZ() + d.getStepZ()); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
