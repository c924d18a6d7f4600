/*
 * Stand-in for the host's net.minecraft.util.Mth: only the members the mod calls, computed for real.
 */
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180.0F;
    public static final float RAD_TO_DEG = 180.0F / PI;

    /**
     * Exact Math sine and cosine, unlike the game's Mth, which reads them from a precomputed
     * table, so results here can differ slightly from the game's.
     */
    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static float invSqrt(float v) { return (float) (1.0 / Math.sqrt(v)); }
    public static double invSqrt(double v) { return 1.0 / Math.sqrt(v); }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float wrapDegrees(float a) { float w = a % 360.0F; if (w >= 180.0F) w -= 360.0F; if (w < -180.0F) w += 360.0F; return w; }
    public static double wrapDegrees(double a) { double w = a % 360.0; if (w >= 180.0) w -= 360.0; if (w < -180.0) w += 360.0; return w; }
    public static int wrapDegrees(int a) { int w = a % 360; if (w >= 180) w -= 360; if (w < -180) w += 360; return w; }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
}
