/*
 * Stand-in for the host's net.minecraft.core.Vec3i: an integer vector, only the members the mod calls.
 */
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    protected Vec3i setX(int v) { x = v; return this; }
    protected Vec3i setY(int v) { y = v; return this; }
    protected Vec3i setZ(int v) { z = v; return this; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public double distSqr(Vec3i o) { double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ(); return dx * dx + dy * dy + dz * dz; }
    /**
     * Uses Integer.compare, so extreme coordinates order correctly here, unlike the host, which
     * subtracts and can overflow.
     */
    @Override public int compareTo(Vec3i o) { return y != o.getY() ? Integer.compare(y, o.getY()) : z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX()); }
    @Override public boolean equals(Object o) { return o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
