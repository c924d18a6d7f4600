/*
 * Stand-in for the host's net.minecraft.core.Direction: the six block faces, only the members the mod calls.
 */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, 1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(1, 0, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(2, 3, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(3, 2, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(4, 5, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(5, 4, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final int data3d, opposite;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(int data3d, int opposite, Axis axis, AxisDirection axisDirection, int x, int y, int z) {
        this.data3d = data3d; this.opposite = opposite; this.axis = axis; this.axisDirection = axisDirection; this.normal = new Vec3i(x, y, z);
    }

    public int get3DDataValue() { return data3d; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Direction getOpposite() { return values()[opposite]; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Direction getClockWise() { return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }; }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public static Direction from3DDataValue(int v) { return values()[Math.abs(v % 6)]; }
    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        for (Direction d : values()) if (d.axis == axis && d.axisDirection == dir) return d;
        throw new IllegalArgumentException(axis + " " + dir);
    }
    public static Direction getNearest(double x, double y, double z) {
        // For a zero vector every dot product is 0, so DOWN wins here. The game starts its best
        // score at Float.MIN_VALUE and returns NORTH in that case.
        Direction best = NORTH; double most = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }
    public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }

    public enum Axis {
        X, Y, Z;
        public boolean isHorizontal() { return this != Y; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL, VERTICAL;
        @Override public Iterator<Direction> iterator() { return (this == HORIZONTAL ? List.of(NORTH, EAST, SOUTH, WEST) : List.of(UP, DOWN)).iterator(); }
    }
}
