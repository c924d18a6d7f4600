/*
 * Static state shared by render code within a frame. startFrame runs at the top of each redraw.
 * beginFrame runs when the level pass starts and captures the view matrix, its inverse and the
 * camera position. frameStart and frame count those two calls separately. The mode, corpse and
 * capture fields describe what the entity renderer is currently drawing. None of the fields are
 * synchronized.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.skeleton.PoseSnapshot;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Shared render state: the camera pose captured at the start of the level pass, frame counters,
 * and what the entity renderer is currently drawing (a normal entity, a pose capture or a corpse).
 */
public final class RenderState {
    private RenderState() {}

    public enum Mode {
        NORMAL,
        CAPTURE,
        CORPSE
    }

    /**
     * NORMAL by default. The other modes mark a pose capture or a corpse being drawn.
     */
    public static Mode mode = Mode.NORMAL;
    @Nullable public static Corpse corpse;
    public static boolean poseApplied;
    public static boolean inLevelPass;
    @Nullable public static LivingEntity captureTarget;
    @Nullable public static PoseSnapshot captureResult;
    public static final Vector3d captureOrigin = new Vector3d();
    public static double captureTime;
    public static final Matrix4f view = new Matrix4f();
    public static final Matrix4f viewInv = new Matrix4f();
    public static final Vector3d cam = new Vector3d();
    public static float partialTick;
    /** Frustum of the frame being rendered. */
    @Nullable public static Frustum frustum;
    public static long frame;
    public static long frameStart;
    /** Wall-clock time, in seconds, taken when the current level pass began. */
    public static double frameTime;

    /** Monotonic wall-clock time in seconds. */
    public static double now() {
        // nanoTime has an arbitrary origin, so results only mean something as differences between
        // calls.
        return System.nanoTime() * 1e-9;
    }

    /** The top of a redraw: records the partial tick, counts the frame and beats the FreezeWatch. */
    static void startFrame(float partial) {
        partialTick = partial;
        // Counts every redraw; frame, by contrast, counts only level passes.
        ++frameStart;
        FreezeWatch.beat();
    }

    /** The camera pose of this frame: view matrix, its inverse and the camera position. */
    static void beginFrame(PoseStack poseStack, Camera camera, float partial) {
        // Copies the current pose, so later pushes and pops on the stack leave view unchanged.
        view.set(poseStack.last().pose());
        // The inverse is written into viewInv, and view itself is left intact.
        view.invert(viewInv);
        cam.set(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        partialTick = partial;
        ++frame;
        frameTime = now();
    }

}
