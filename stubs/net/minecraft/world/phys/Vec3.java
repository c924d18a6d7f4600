/*
 * Stand-in for the host's net.minecraft.world.phys.Vec3: an immutable double vector, only the members the mod calls.
 */
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

/**
 * Unlike the game's Vec3, this stub does not implement Position, so it cannot be passed where a
 * Position is asked for, though it has the same x(), y() and z() reads.
 */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3 atLowerCornerOf(Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }
    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5); }
    public static Vec3 directionFromRotation(float pitch, float yaw) {
        float cy = Mth.cos(-yaw * Mth.DEG_TO_RAD - Mth.PI), sy = Mth.sin(-yaw * Mth.DEG_TO_RAD - Mth.PI);
        float cp = -Mth.cos(-pitch * Mth.DEG_TO_RAD), sp = Mth.sin(-pitch * Mth.DEG_TO_RAD);
        return new Vec3(sy * cp, sp, cy * cp);
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 v) { return add(v.x, v.y, v.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 subtract(Vec3 v) { return add(-v.x, -v.y, -v.z); }
    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 multiply(Vec3 v) { return multiply(v.x, v.y, v.z); }
    public Vec3 normalize() { double l = length(); return l < 1.0E-4 ? ZERO : new Vec3(x / l, y / l, z / l); }
    public double dot(Vec3 v) { return x * v.x + y * v.y + z * v.z; }
    public Vec3 cross(Vec3 v) { return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double distanceTo(Vec3 v) { return Math.sqrt(distanceToSqr(v)); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(double px, double py, double pz) { double dx = px - x, dy = py - y, dz = pz - z; return dx * dx + dy * dy + dz * dz; }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(Mth.lerp(t, x, to.x), Mth.lerp(t, y, to.y), Mth.lerp(t, z, to.z)); }
    public Vec3 xRot(float a) { float c = Mth.cos(a), s = Mth.sin(a); return new Vec3(x, y * c + z * s, z * c - y * s); }
    public Vec3 yRot(float a) { float c = Mth.cos(a), s = Mth.sin(a); return new Vec3(x * c + z * s, y, z * c - x * s); }
    public Vec3 zRot(float a) { float c = Mth.cos(a), s = Mth.sin(a); return new Vec3(x * c + y * s, y * c - x * s, z); }
    public Vec3 with(net.minecraft.core.Direction.Axis axis, double v) { return new Vec3(axis == net.minecraft.core.Direction.Axis.X ? v : x, axis == net.minecraft.core.Direction.Axis.Y ? v : y, axis == net.minecraft.core.Direction.Axis.Z ? v : z); }
    public double get(net.minecraft.core.Direction.Axis axis) { return axis.choose(x, y, z); }

    @Override public boolean equals(Object o) { return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
