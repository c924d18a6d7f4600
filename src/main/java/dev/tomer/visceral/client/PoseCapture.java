/*
 * Reads a living entity's current pose by running its own renderer into a buffer source that keeps
 * nothing. Shared RenderState is switched to capture mode so that posing hooks report the posed
 * model back through onCapturePose. capture times the work, and captureNow builds a translated
 * pose stack, lends a camera and strips some layers. A finally block then puts back every borrowed
 * piece of state, including any PoseRestore renders the draw left open. pose parks a one-shot
 * consumer in the static posed field so the same run delivers world transforms instead of a
 * snapshot, and remeasured lets hooks adjust the snapshot while it is still being built.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.client.draw.PoseDriver;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.compat.EmfCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Turns a living mob into a {@link PoseSnapshot} by running its own renderer off
 * screen into {@link NullBufferSource}, so nothing is drawn, and reading the pose
 * back through {@link #onCapturePose}.
 *
 * <p>{@link #pose} runs the same capture but hands the posed model and its world
 * transforms to a caller instead of building a snapshot.
 */
public final class PoseCapture {
    /** Entity types whose pose could not be read, so the warning is logged once per type. */
    private static final Set<EntityType<?>> FAILED = Collections.synchronizedSet(new HashSet<>());

    /** What {@link #pose} wants done with the pose, taken by {@link #onCapturePose}. */
    @Nullable
    private static BiConsumer<PoseModel, Map<Object, Matrix4f>> posed;

    private PoseCapture() {}

    /** Captures one entity, or {@code null} if its pose could not be read. */
    @Nullable
    public static PoseSnapshot capture(LivingEntity entity, float partial, Vector3d origin, double time) {
        long t = Perf.start();
        try { return captureNow(entity, partial, origin, time); }
        finally { Perf.stop(Perf.Section.CAPTURE, t); }
    }

    @Nullable
    private static PoseSnapshot captureNow(LivingEntity entity, float partial, Vector3d origin, double time) {
        EntityRenderer renderer = MobTextures.rendererFor(entity);

        PoseStack poseStack = new PoseStack();
        Vec3 pos = entity.getPosition(partial);
        // Places the entity relative to origin, so an entity at x 105.5 with origin x 100 starts
        // at 5.5 on that axis.
        poseStack.translate(pos.x - origin.x, pos.y - origin.y, pos.z - origin.z);
        SizeClient.capture(entity, partial, poseStack);

        // The previous mode is restored afterwards rather than forced to a fixed one.
        RenderState.Mode previous = RenderState.mode;
        RenderState.mode = RenderState.Mode.CAPTURE;
        RenderState.captureTarget = entity;
        RenderState.captureResult = null;
        // The result is origin-relative, so the origin and time that measured it ride along.
        RenderState.captureOrigin.set(origin);
        RenderState.captureTime = time;

        // Recorded before the draw so the finally block closes only the renders this draw opened
        // and leaves any enclosing render open.
        int restoreDepth = PoseRestore.depth();
        Object mounted = null;
        // The current drawnAsBody value and whether a camera was set are kept so both can be put
        // back even when the draw throws.
        Object drawnAsBody = VisceralHooks.drawnAsBody;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        boolean noCamera = dispatcher.camera == null;
        List<RenderLayer<?, ?>> layers = null;
        try {
            // The renderer may need a camera; lend the main one if none is set.
            if (noCamera) dispatcher.camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            mounted = EmfCompat.ETF ? EmfCompat.mount(entity) : null;
            PoseHooks.beforeRender(entity, renderer);
            layers = CaptureLayers.strip(renderer);
            VisceralHooks.drawnAsBody = entity;
            // Yaw is interpolated from last tick to this one by partial: yRotO 10, yRot 20 and
            // partial 0.25 give 12.5.
            PoseDriver.get().draw(renderer, entity, Mth.lerp(partial, entity.yRotO, entity.getYRot()), partial,
                    poseStack, NullBufferSource.INSTANCE, LightTexture.FULL_BRIGHT);
        } catch (Throwable t) {
            // FAILED.add returns false for a type already recorded, so each entity type warns
            // once. The result is cleared so that nothing stored before the throw is returned.
            if (FAILED.add(entity.getType())) Visceral.LOGGER.warn(
                    "Visceral: could not read the pose of {} ({}); it will use a simple tumble",
                    EntityType.getKey(entity.getType()), t.toString());
            RenderState.captureResult = null;
        } finally {
            // Runs even if the draw threw before layers were stripped, in which case layers is
            // still null.
            CaptureLayers.restore(renderer, layers);
            VisceralHooks.drawnAsBody = drawnAsBody;
            // Only take the camera back if it is still the one lent above.
            if (noCamera && dispatcher.camera == Minecraft.getInstance().gameRenderer.getMainCamera())
                dispatcher.camera = null;
            PoseHooks.afterRender(entity);
            EmfCompat.unmount(mounted);
            // Close any render the draw opened but did not end.
            PoseRestore.unwindTo(restoreDepth);
            RenderState.mode = previous;
            RenderState.captureTarget = null;
        }
        // Read and cleared only after the finally block, so the next capture starts without this
        // one's snapshot.
        PoseSnapshot result = RenderState.captureResult;
        RenderState.captureResult = null;
        return result;
    }

    /**
     * Captures a live mob's pose and hands the posed model and its world transforms
     * to {@code then}. Returns whether {@code then} was called.
     */
    static boolean pose(LivingEntity entity, float partial, BiConsumer<PoseModel, Map<Object, Matrix4f>> then) {
        // A one-element array lets the lambda record that it ran. posed is cleared in the finally
        // block, so the consumer is not carried into a later capture even when capture throws.
        boolean[] done = {false};
        posed = (info, world) -> { done[0] = true; then.accept(info, world); };
        try {
            // The origin is copied from RenderState.cam, so later changes to it do not move this
            // capture's origin.
            capture(entity, partial, new Vector3d(RenderState.cam), RenderState.now());
        } finally {
            posed = null;
        }
        return done[0];
    }

    /**
     * Re-measures the snapshot being captured for this entity when its model is
     * the one that was posed.
     */
    static void remeasured(LivingEntity entity, PoseModel info, Matrix4f frame, Map<Object, Matrix4f> before) {
        PoseSnapshot snapshot = RenderState.captureResult;
        // Acts only while capturing this same entity, and only after onCapturePose has stored a
        // snapshot built from this very model instance; otherwise there is nothing of this capture
        // to change.
        if (RenderState.mode != RenderState.Mode.CAPTURE || entity != RenderState.captureTarget
                || snapshot == null || snapshot.info != info) return;
        info.remeasure(snapshot.parts, frame, before);
    }

    /**
     * Called once the capture target has been posed: hands the pose to a consumer
     * parked by {@link #pose}, or otherwise records it as the capture's snapshot.
     */
    static void onCapturePose(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
        // Pose reports for any entity other than the capture target are ignored.
        if (entity != RenderState.captureTarget) return;
        BiConsumer<PoseModel, Map<Object, Matrix4f>> then = posed;
        if (then != null) {
            // Cleared before the consumer runs, so a second pose report in the same capture builds
            // a snapshot instead of calling the consumer again.
            posed = null;
            Map<Object, Matrix4f> world = new IdentityHashMap<>();
            info.computeWorld(null, entityFrame, world);
            Safe.run("off-screen pose", () -> then.accept(info, world));
            return;
        }
        // The snapshot carries the origin and time captureNow stored, and computeWorld fills its
        // parts map with each part's transform under entityFrame.
        PoseSnapshot snapshot = new PoseSnapshot(info, new Vector3d(RenderState.captureOrigin), RenderState.captureTime);
        info.computeWorld(null, entityFrame, snapshot.parts);
        RenderState.captureResult = snapshot;
    }
}
