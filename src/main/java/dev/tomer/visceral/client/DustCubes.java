/*
 * Simulates and draws a pool of short-lived spinning voxel cubes held in static parallel arrays,
 * where index i in every array describes one cube. spawn appends a cube at slot count and doubles
 * every array when full. render is the per-frame driver: it measures the time since its previous
 * call, advances the simulation through step, then emits each cube within range through
 * VoxelCubes.emit. step ages cubes, drops expired ones by moving the last cube into their slot,
 * eases each velocity toward the wind plus a sway, and integrates position and spin. clear empties
 * the pool and resets the timer so the next frame steps by zero.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.gore.DustMath;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A cloud of spinning voxel cubes. Each cube spins about its own random axis and is carried by a
 * shared wind from the client config, with a per-cube sway, until its lifetime runs out. The
 * cubes are kept in parallel arrays that grow on demand.
 */
final class DustCubes {

    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /** Cubes past this distance from the camera are not drawn. */
    static final double DRAW_RANGE = 64;
    /**
     * Kept squared so the range test in render needs no square root; 64 gives 4096.
     */
    private static final double RANGE_SQ = DRAW_RANGE * DRAW_RANGE;

    /**
     * Starting capacity, doubled by grow whenever spawn finds every slot used and never shrunk.
     */
    private static int cap = 4096;
    /**
     * Slots 0 to count-1 hold live cubes; a new per-cube field must be added to spawn, grow and
     * swapOut alike or cubes will mix data when swapped.
     */
    private static double[] X = new double[cap];
    private static double[] Y = new double[cap];
    private static double[] Z = new double[cap];
    private static float[] VX = new float[cap];
    private static float[] VY = new float[cap];
    private static float[] VZ = new float[cap];
    /**
     * Per-axis values passed unchanged to VoxelCubes.emit.
     */
    private static float[] HX = new float[cap];
    private static float[] HY = new float[cap];
    private static float[] HZ = new float[cap];
    /**
     * Orientation quaternion components, advanced every step by the cube's spin.
     */
    private static float[] QX = new float[cap];
    private static float[] QY = new float[cap];
    private static float[] QZ = new float[cap];
    private static float[] QW = new float[cap];
    /**
     * Spin rates about the local X, Y and Z axes in radians per second, fixed at spawn.
     */
    private static float[] AX = new float[cap];
    private static float[] AY = new float[cap];
    private static float[] AZ = new float[cap];
    /**
     * Seconds lived; a cube is removed once AGE reaches LIFE.
     */
    private static float[] AGE = new float[cap];
    private static float[] LIFE = new float[cap];
    // Each cube sways on its own beat so the mass does not drift as one.
    private static float[] PHASE = new float[cap];
    private static int[] RGB = new int[cap];
    private static int[] LIGHT = new int[cap];
    private static int count;

    /**
     * Time of the previous render call; -1 means none, so the first frame after start or clear
     * steps by zero.
     */
    private static double last = -1;

    private static final Random RANDOM = new Random();
    /**
     * Scratch quaternion reused for each cube by step and render; it holds nothing between uses.
     */
    private static final Quaternionf Q = new Quaternionf();

    private DustCubes() {
    }

    static void spawn(double x, double y, double z, double vx, double vy, double vz,
        float hx, float hy, float hz, Quaternionf rot, int rgb, int light, float life) {
        if (count == cap) grow();
        int i = count++;
        X[i] = x;
        Y[i] = y;
        Z[i] = z;
        VX[i] = (float) vx;
        VY[i] = (float) vy;
        VZ[i] = (float) vz;
        HX[i] = hx;
        HY[i] = hy;
        HZ[i] = hz;
        // Components are copied, so later changes to the caller's quaternion do not affect the
        // cube.
        QX[i] = rot.x;
        QY[i] = rot.y;
        QZ[i] = rot.z;
        QW[i] = rot.w;
        // A random spin axis and a random rate. The rate is divided by the axis length so the
        // spin speed does not depend on how long the random axis came out.
        float ax = (float) RANDOM.nextGaussian();
        float ay = (float) RANDOM.nextGaussian();
        float az = (float) RANDOM.nextGaussian();
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // The spin vector's length equals the random rate, between 0 and 2.5 rad/s; e.g. nextFloat
        // 0.9 gives 2.0 rad/s in either sign, and the max guards against a zero-length axis.
        float rate = (RANDOM.nextFloat() - 0.5f) * 5.0f / Math.max(0.001f, len);
        AX[i] = ax * rate;
        AY[i] = ay * rate;
        AZ[i] = az * rate;
        AGE[i] = 0;
        LIFE[i] = life;
        PHASE[i] = RANDOM.nextFloat() * (float) (Math.PI * 2);
        RGB[i] = rgb;
        LIGHT[i] = light;
    }

    private static void grow() {
        // Doubling keeps growth cheap overall: 4096 becomes 8192, then 16384.
        cap *= 2;
        X = Arrays.copyOf(X, cap);
        Y = Arrays.copyOf(Y, cap);
        Z = Arrays.copyOf(Z, cap);
        VX = Arrays.copyOf(VX, cap);
        VY = Arrays.copyOf(VY, cap);
        VZ = Arrays.copyOf(VZ, cap);
        HX = Arrays.copyOf(HX, cap);
        HY = Arrays.copyOf(HY, cap);
        HZ = Arrays.copyOf(HZ, cap);
        QX = Arrays.copyOf(QX, cap);
        QY = Arrays.copyOf(QY, cap);
        QZ = Arrays.copyOf(QZ, cap);
        QW = Arrays.copyOf(QW, cap);
        AX = Arrays.copyOf(AX, cap);
        AY = Arrays.copyOf(AY, cap);
        AZ = Arrays.copyOf(AZ, cap);
        AGE = Arrays.copyOf(AGE, cap);
        LIFE = Arrays.copyOf(LIFE, cap);
        PHASE = Arrays.copyOf(PHASE, cap);
        RGB = Arrays.copyOf(RGB, cap);
        LIGHT = Arrays.copyOf(LIGHT, cap);
    }

    /** How many cubes are live. */
    static int alive() {
        return count;
    }

    static void clear() {
        // Arrays keep their grown capacity; only the live count is reset.
        count = 0;
        last = -1;
    }

    static void render(PoseStack pose, MultiBufferSource buffers) {
        double now = RenderState.now();
        // dt is capped at 0.1 s, so a 2 s stall moves cubes as if only 0.1 s passed, and a clock
        // going backwards gives 0.
        double dt = last < 0 ? 0 : Math.max(0, Math.min(0.1, now - last));
        last = now;

        // last was already updated, so an empty pool still keeps the timer current.
        if (count == 0) return;

        // Freeze the dust while the game is paused.
        if (Minecraft.getInstance().isPaused()) dt = 0;
        step((float) dt);
        // step may have removed every cube, so the count is checked again before fetching a
        // buffer.
        if (count == 0) return;

        Matrix4f dst = pose.last().pose();
        Matrix3f nrm = pose.last().normal();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        double ox = RenderState.cam.x;
        double oy = RenderState.cam.y;
        double oz = RenderState.cam.z;

        for (int i = 0; i < count; i++) {
            // Positions are world space doubles, made camera-relative floats here.
            float x = (float) (X[i] - ox);
            float y = (float) (Y[i] - oy);
            float z = (float) (Z[i] - oz);

            // Skip cubes past the draw range.
            if ((double) x * x + (double) y * y + (double) z * z > RANGE_SQ) continue;

            // Opacity from DustMath by age and lifetime; nearly invisible cubes are skipped.
            int alpha = Math.round(DustMath.alpha(AGE[i], LIFE[i]) * 255f);
            // Alpha of 2 or less out of 255 is treated as invisible.
            if (alpha <= 2) continue;
            Q.set(QX[i], QY[i], QZ[i], QW[i]);
            VoxelCubes.emit(vc, dst, nrm, x, y, z, HX[i], HY[i], HZ[i], Q, RGB[i], alpha, LIGHT[i]);
        }
    }

    private static void step(float dt) {
        if (dt <= 0) return;
        var cfg = VisceralConfig.CLIENT;
        // Wind strength and direction come from the client config; (px, pz) is the horizontal
        // direction perpendicular to the wind, used for the sideways sway.
        double strength = cfg.dustWind.get();
        double[] wind = DustMath.wind(cfg.dustWindDirection.get(), strength);
        float wx = (float) wind[0];
        float wz = (float) wind[1];
        double len = Math.sqrt(wx * wx + wz * wz);
        // (px, pz) is (-wz, wx) normalised, so wind (3, 0) gives (0, 1); near-zero wind falls back
        // to (1, 0).
        float px = len < 1e-6 ? 1 : (float) (-wz / len);
        float pz = len < 1e-6 ? 0 : (float) (wx / len);
        float lift = (float) DustMath.lift(strength);
        float curl = (float) DustMath.curl(strength);
        // Damping per second, so the target velocity is approached at the same speed whatever
        // the frame rate.
        float catchUp = 1f - (float) Math.exp(-1.4 * dt);

        for (int i = 0; i < count; i++) {
            AGE[i] += dt;
            if (AGE[i] >= LIFE[i]) {
                swapOut(i);
                // swapOut moved the last cube into slot i, so i is visited again to step that cube
                // this frame.
                i--;
                continue;
            }

            // The target velocity is the wind plus a sway on each cube's own beat.
            float beat = AGE[i] * 2.3f + PHASE[i];
            float sw = (float) Math.sin(beat) * curl;
            float cw = (float) Math.cos(beat) * curl;
            float tx = wx + px * sw;
            // Vertical sway uses cosine at 0.6 of the strength, so with the sideways sine each
            // cube loops around its wind path.
            float ty = lift + cw * 0.6f;
            float tz = wz + pz * sw;

            VX[i] += (tx - VX[i]) * catchUp;
            VY[i] += (ty - VY[i]) * catchUp;
            VZ[i] += (tz - VZ[i]) * catchUp;
            X[i] += VX[i] * dt;
            Y[i] += VY[i] * dt;
            Z[i] += VZ[i] * dt;
            // Rotations are applied about local X, then Y, then Z, each scaled by dt.
            Q.set(QX[i], QY[i], QZ[i], QW[i])
                .rotateLocalX(AX[i] * dt).rotateLocalY(AY[i] * dt).rotateLocalZ(AZ[i] * dt);
            QX[i] = Q.x;
            QY[i] = Q.y;
            QZ[i] = Q.z;
            QW[i] = Q.w;
        }
    }

    /**
     * Removes cube i in constant time by copying the last live cube over it; order of cubes is not
     * kept.
     */
    private static void swapOut(int i) {
        int j = --count;
        if (i == j) return;
        X[i] = X[j];
        Y[i] = Y[j];
        Z[i] = Z[j];
        VX[i] = VX[j];
        VY[i] = VY[j];
        VZ[i] = VZ[j];
        HX[i] = HX[j];
        HY[i] = HY[j];
        HZ[i] = HZ[j];
        QX[i] = QX[j];
        QY[i] = QY[j];
        QZ[i] = QZ[j];
        QW[i] = QW[j];
        AX[i] = AX[j];
        AY[i] = AY[j];
        AZ[i] = AZ[j];
        AGE[i] = AGE[j];
        LIFE[i] = LIFE[j];
        PHASE[i] = PHASE[j];
        RGB[i] = RGB[j];
        LIGHT[i] = LIGHT[j];
    }
}
