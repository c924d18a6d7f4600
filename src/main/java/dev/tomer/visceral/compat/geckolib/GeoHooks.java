/*
 * Hooks GeckoLib bone rendering for living entities so each rendered mob's model is captured and
 * posed. Re-renders and paused kinds are skipped, with each entity type's kind computed once and
 * cached. Static fields track the single entity holding an open frame. beforeBones drops that
 * record once PoseRestore reports the frame closed, ends another entity's frame through
 * afterBones, and opens a new one through PoseHooks.beginUnannounced. It then saves the cached
 * GeoInfo once and passes it to PoseHooks.onPosed with the current pose matrix.
 */
package dev.tomer.visceral.compat.geckolib;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.ModelSupport;
import dev.tomer.visceral.client.PoseHooks;
import dev.tomer.visceral.client.PoseRestore;
import dev.tomer.visceral.client.TypeGuard;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Hooks called around GeckoLib's bone rendering. {@link #beforeBones} captures a mob's baked
 * GeckoLib model and hands it to the shared posing core; {@link #afterBones} closes the frame
 * opened for that mob.
 *
 * <p>Only one mob holds an open frame at a time. When another mob is posed while a frame is
 * still open, the previous mob's frame is ended first.</p>
 */
public final class GeoHooks {
    private GeoHooks() {}

    /** The one mob currently holding an open frame. */
    @Nullable private static LivingEntity unannounced;
    /**
     * -1 means no frame is held; it is always reset together with unannounced.
     */
    private static int unannouncedFrame = -1;
    /**
     * Compares entity types by reference, so TypeGuard.kindOf runs once per type.
     */
    private static final Map<EntityType<?>, String> KINDS =
            new IdentityHashMap<>();

    /**
     * Called before GeckoLib renders the model's bones. Re-renders and paused entity kinds are
     * skipped; otherwise a frame is opened for the entity if none is held, and the model's pose
     * is captured.
     */
    public static void beforeBones(LivingEntity entity, BakedGeoModel model, PoseStack poseStack, boolean isReRender) {
        if (isReRender) {
            return;
        }
        String kind = KINDS.computeIfAbsent(entity.getType(), TypeGuard::kindOf);
        if (TypeGuard.CLIENT.paused(kind)) {
            return;
        }
        // Forget a tracked frame that has already been closed.
        if (unannounced != null && !PoseRestore.isOpen(unannouncedFrame)) {
            unannounced = null;
            unannouncedFrame = -1;
        }
        // Closes the other entity's frame first, so at most one frame is ever tracked.
        if (unannounced != null && unannounced != entity) {
            afterBones(unannounced);
        }
        if (unannounced == null) {
            // Open a frame for this entity before capturing its pose.
            int frame = PoseHooks.beginUnannounced(entity);
            // A negative frame means none was opened: the entity stays untracked and afterBones
            // ignores it, but posing below still runs.
            if (frame >= 0) {
                unannounced = entity;
                unannouncedFrame = frame;
            }
        }
        // A failing model marks its entity kind and is reported instead of breaking the render.
        try {
            GeoInfo info = GeoInfo.of(model);
            PoseRestore.saveOnce(info);
            PoseHooks.onPosed(entity, info, poseStack.last().pose());
        } catch (RuntimeException | LinkageError e) {
            TypeGuard.CLIENT.fail(kind, "posing its GeckoLib model", e);
            ModelSupport.report(entity.getType(), ModelSupport.Reason.MODEL_ERROR);
        }
    }

    /** Ends the frame opened by {@link #beforeBones}, if it belongs to this entity. */
    public static void afterBones(Object entity) {
        // Matching is by reference, so any object other than the tracked entity leaves the frame
        // open.
        if (unannounced != null && unannounced == entity) {
            int frame = unannouncedFrame;
            // Fields are cleared before endUnannounced, so the tracking is gone even if that call
            // throws.
            unannounced = null;
            unannouncedFrame = -1;
            PoseHooks.endUnannounced(frame);
        }
    }
}
