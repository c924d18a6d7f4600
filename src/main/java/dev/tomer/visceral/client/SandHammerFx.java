/*
 * Animates a sand hammer assembling from, or scattering back into, its bearer's arm, one grain at
 * a time. A packet starts, replaces or ends an animation in FORMS, keyed by entity id. Each frame,
 * draw works out the bearer's hand, shoulder and hammer axes through frame and axes. It then
 * places every grain of CELLS between its point on the arm and its slot in the hammer, by elapsed
 * time and the grain's place in the order. Finished or orphaned animations are dropped inside
 * draw, and clear drops them all.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.net.SandPowerPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** The sand hammer forming and dissolving on its bearer: each grain flies between
 *  the bearer's arm and its place in the hammer, the head first and the handle
 *  after it; dissolving runs the same flight in reverse order. */
final class SandHammerFx {
    /**
     * Every grain offset in cells() and the drawn cube size are multiples of this edge length,
     * before the form's scale is applied.
     */
    static final float CELL = 0.09375f;      // 1.5 px — one grain
    /**
     * The head holds 8×4×4 = 128 grains and the handle is a 12-grain column, so CELLS has 140
     * entries. draw spreads departures over that count.
     */
    static final int HEAD_X = 8, HEAD_Y = 4, HEAD_Z = 4, HANDLE = 12;
    /**
     * Departures are spread over the other 0.65 of the animation. With 140 grains the last one
     * leaves at 139/140 × 0.65 ≈ 0.645 and lands at about 0.995.
     */
    static final double FLIGHT = 0.35;       // per-grain flight, fraction of the whole
    /**
     * Built once. draw uses the array index as the grain number for timing, arm point and colour,
     * so the order of entries matters.
     */
    static final float[][] CELLS = cells();

    /** One forming or dissolving animation, keyed by the bearer's entity id. */
    static final class Form {
        int id;
        boolean dissolving;
        /**
         * Read from RenderState.now(). draw divides the elapsed value by seconds to get a fraction
         * of the animation.
         */
        double start;
        double seconds;
        /**
         * Multiplies both the grain offsets and the drawn grain size; never below 1.
         */
        float scale;
        final List<float[]> from = new ArrayList<>();
    }

    /** Running animations by entity id. */
    private static final Map<Integer, Form> FORMS = new HashMap<>();

    private SandHammerFx() {}

    /** Drops every running animation. */
    static void clear() {
        FORMS.clear();
    }

    /** Whether any animation is running. */
    static boolean anyForming() {
        return !FORMS.isEmpty();
    }

    /** Grain offsets in fly-in order: the head cubes nearest the head's centre
        first, then the handle from the top down. */
    static float[][] cells() {
        List<float[]> head = new ArrayList<>();
        // The head's underside in hammer space. The topmost handle grain is centred at 11 ×
        // 0.09375 − 0.2 + 0.046875 = 0.878125, so its top face sits exactly at 0.925.
        float top = 0.925f;
        for (int x = 0; x < HEAD_X; x++)
            for (int y = 0; y < HEAD_Y; y++)
                for (int z = 0; z < HEAD_Z; z++)
                    head.add(new float[] {(x - (HEAD_X - 1) / 2f) * CELL,
                            top + (y + 0.5f) * CELL, (z - (HEAD_Z - 1) / 2f) * CELL});
        // The head's centre height: 0.925 + 4 × 0.09375 / 2 = 1.1125.
        float midY = top + HEAD_Y * CELL / 2;
        // Sorting by squared distance from the head's centre makes the head grow outward.
        // List.sort is stable, so equal distances keep their loop order.
        head.sort((a, b) -> Float.compare(a[0] * a[0] + (a[1] - midY) * (a[1] - midY) + a[2] * a[2],
                b[0] * b[0] + (b[1] - midY) * (b[1] - midY) + b[2] * b[2]));
        List<float[]> all = new ArrayList<>(head);
        // Runs from y = 11 down to y = 0, whose centre is at −0.153125, so the handle reaches
        // below the hand origin.
        for (int y = HANDLE - 1; y >= 0; y--)
            all.add(new float[] {0f, y * CELL - 0.2f + CELL / 2, 0f});
        return all.toArray(new float[0][]);
    }

    /**
     * Region 1 removes the animation, region 2 starts a dissolve, and any other region starts a
     * forming. put replaces and restarts any animation already running for that bearer.
     */
    static void onPacket(SandPowerPacket p) {
        if (p.region() == 1) {       // the hammer is gone: stop drawing
            FORMS.remove(p.id());
            return;
        }
        Form f = new Form();
        f.id = p.id();
        f.dissolving = p.region() == 2;
        f.start = RenderState.now();
        // For example, 30 gives 1.5 seconds. The 0.2 floor keeps the divisor in draw from being
        // zero or tiny.
        f.seconds = Math.max(0.2, p.other() / 20.0);
        f.scale = Math.max(1f, p.value());
        FORMS.put(p.id(), f);
        ClientLevel level = Minecraft.getInstance().level;
        // The animation is stored even when the level or the entity is missing; only the sound
        // needs them.
        Entity e = level == null ? null : level.getEntity(p.id());
        if (e != null && level != null)
            level.playLocalSound(e.getX(), e.getY() + 1, e.getZ(), SoundEvents.SAND_FALL,
                    SoundSource.PLAYERS, 0.5f, f.dissolving ? 1.1f : 0.7f, false);
    }

    /** Hand and shoulder positions and the hammer's axes on a bearer. */
    record Frame(Vector3d hand, Vector3d shoulder, Vector3d x, Vector3d y, Vector3d z) {}

    /** The local player in first person is placed off the camera; every other
        bearer off its body yaw and height. */
    static Frame frame(LivingEntity e, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // Non-player bearers always count as right-handed.
        boolean right = !(e instanceof Player p) || p.getMainArm() == HumanoidArm.RIGHT;
        if (e == mc.player && mc.options.getCameraType().isFirstPerson()) {
            Camera camera = mc.gameRenderer.getMainCamera();
            Vec3 c = camera.getPosition();
            Vector3f look = camera.getLookVector();
            Vector3f up = camera.getUpVector();
            Vector3f left = camera.getLeftVector();
            double side = right ? -1 : 1;       // right hand: away from the camera's left
            // The hand sits 0.6 ahead of the camera, 0.38 to the side and 0.45 below it.
            Vector3d hand = new Vector3d(c.x, c.y, c.z)
                    .add(look.x * 0.6, look.y * 0.6, look.z * 0.6)
                    .add(left.x * 0.38 * side, left.y * 0.38 * side, left.z * 0.38 * side)
                    .sub(up.x * 0.45, up.y * 0.45, up.z * 0.45);
            // The shoulder is 0.35 behind and 0.3 above the hand, so the arm path runs back and up
            // from the hand.
            Vector3d shoulder = new Vector3d(hand)
                    .sub(look.x * 0.35, look.y * 0.35, look.z * 0.35)
                    .add(up.x * 0.3, up.y * 0.3, up.z * 0.3);
            // The handle axis is the camera's up tilted forward by half the look vector.
            Vector3d y = new Vector3d(up.x * 0.9 + look.x * 0.45, up.y * 0.9 + look.y * 0.45,
                    up.z * 0.9 + look.z * 0.45).normalize();
            return axes(hand, shoulder, y, new Vector3d(look.x, look.y, look.z));
        }
        // The body yaw is interpolated by partial and turned into radians. f is the horizontal
        // facing and r the body's right side, mirrored for a left-handed player.
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 at = e.getPosition(partial);
        // A bearer 1.8 tall gives h = 1; one 0.9 tall gives 0.5.
        double h = e.getBbHeight() / 1.8;       // scale to the body's height
        Vector3d f = new Vector3d(-Math.sin(yaw), 0, Math.cos(yaw));
        Vector3d r = new Vector3d(-Math.cos(yaw), 0, -Math.sin(yaw)).mul(right ? 1 : -1);
        // The shoulder is 1.38h up and the hand 0.75h up, both 0.37h to the side; the hand is also
        // 0.3h ahead.
        Vector3d shoulder = new Vector3d(at.x, at.y + 1.38 * h, at.z).fma(0.37 * h, r);
        Vector3d hand = new Vector3d(at.x, at.y + 0.75 * h, at.z).fma(0.37 * h, r).fma(0.3 * h, f);
        // The handle leans forward: 0.35 of the facing plus 0.94 up, normalized.
        Vector3d y = new Vector3d(f).mul(0.35).add(0, 0.94, 0).normalize();
        return axes(hand, shoulder, y, f);
    }

    /** y as given, x the toward direction with y projected out, z = x × y. */
    private static Frame axes(Vector3d hand, Vector3d shoulder, Vector3d y, Vector3d toward) {
        // Subtracting the part of toward that lies along y leaves x perpendicular to y.
        Vector3d x = new Vector3d(toward).sub(new Vector3d(y).mul(toward.dot(y)));
        // When toward is almost parallel to y, the remainder is near zero. The fixed vector avoids
        // normalizing it.
        if (x.lengthSquared() < 1e-6) x.set(1, 0, 0);
        x.normalize();
        Vector3d z = new Vector3d(x).cross(y).normalize();
        return new Frame(hand, shoulder, x, y, z);
    }

    static void draw(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Vec3 cam,
                     ClientLevel level, double now, float partial) {
        if (FORMS.isEmpty()) return;
        Iterator<Form> it = FORMS.values().iterator();
        while (it.hasNext()) {
            Form f = it.next();
            double t = (now - f.start) / f.seconds;         // elapsed fraction of the animation
            // An animation is dropped when its bearer is absent or not living, or when t passes
            // its end. A formed hammer stays drawn whole from about t = 0.995 until 1.6; a
            // dissolve ends at 1.05.
            if (!(level.getEntity(f.id) instanceof LivingEntity e) || t > (f.dissolving ? 1.05 : 1.6)) {
                it.remove();
                continue;
            }
            Frame fr = frame(e, partial);
            // Light is sampled once, at the hand's block, and shared by every grain.
            int light = LevelRenderer.getLightColor(level,
                    BlockPos.containing(fr.hand().x, fr.hand().y, fr.hand().z));
            float half = CELL * f.scale * 0.5f;     // half a grain at the form's scale
            Quaternionf rot = turn(fr);             // the grain turned to the grip
            int n = CELLS.length;
            for (int a = 0; a < n; a++) {
                // Dissolving reverses the order: handle grain a = 139 gets order 0 and leaves
                // first, and the head's centre leaves last.
                int order = f.dissolving ? n - 1 - a : a;
                // For example, while forming, a = 70 leaves at 70/140 × 0.65 = 0.325. At t = 0.5
                // its progress s is (0.5 − 0.325) / 0.35 = 0.5.
                double leave = order / (double) n * (1 - FLIGHT);
                double s = Math.max(0, Math.min(1, (t - leave) / FLIGHT));
                // Forming skips grains that have not yet left the arm. Dissolving skips grains
                // that have reached the arm, so they vanish there.
                if ((!f.dissolving ? t < leave : s >= 1)) continue;
                float[] c = CELLS[a];
                Vector3d cell = new Vector3d(fr.hand())
                        .fma(c[0] * f.scale, fr.x()).fma(c[1] * f.scale, fr.y()).fma(c[2] * f.scale, fr.z());
                // Where along the arm this grain starts or ends its flight.
                double along = 0.2 + 0.8 * ((a * 0.618034) % 1.0);
                // along is the fractional part of a × 0.618034 mapped into 0.2 to 1.0. a = 1 gives
                // 0.694 and a = 2 gives 0.389, so neighbouring grains use scattered points on the
                // arm.
                Vector3d arm = new Vector3d(fr.shoulder()).lerp(fr.hand(), along);
                // k = 1 puts the grain at the arm and 0 at its cell. Forming moves it from arm to
                // cell as s rises; dissolving moves it the other way.
                double k = f.dissolving ? s : 1 - s;
                double ease = k * k * (3 - 2 * k);                      // smoothstep
                Vector3d pos = new Vector3d(cell).lerp(arm, ease);
                // The lift peaks at 0.12 when ease is 0.5 and is zero at both ends of the flight.
                pos.y += Math.sin(Math.PI * ease) * 0.12;               // lift mid-flight
                // The pose is camera-relative, so each grain is shifted by the camera position.
                float x = (float) (pos.x - cam.x), y = (float) (pos.y - cam.y), z = (float) (pos.z - cam.z);
                VoxelCubes.emit(vc, pose, normal, x, y, z, half, half, half, rot,
                        VoxelCarver.sandGrain(a, a >> 3, a >> 5, 1), 0xFF, light);
            }
        }
    }

    /** The frame's rotation as a quaternion. */
    private static Quaternionf turn(Frame fr) {
        // JOML's nine-float constructor takes columns, so the frame axes become the matrix
        // columns. The rotation turns each grain's local axes onto x, y and z.
        Matrix3f m = new Matrix3f((float) fr.x().x, (float) fr.x().y, (float) fr.x().z,
                (float) fr.y().x, (float) fr.y().y, (float) fr.y().z,
                (float) fr.z().x, (float) fr.z().y, (float) fr.z().z);
        return m.getNormalizedRotation(new Quaternionf());
    }
}
