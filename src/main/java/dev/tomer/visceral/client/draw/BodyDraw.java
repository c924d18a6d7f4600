/*
 * Links each rendered entity to a reusable DrawContext and passes draw-time events on to the pose
 * hooks, the layer anchors and the texture handlers. context hands out the entity's single context
 * and resets it on every request. attach stores that context in a render state so later stages can
 * read it back with of, and newFrame empties every slot attach filled. begin and end bracket a
 * dispatcher call on a stack, so nested renders see the innermost context through current; end
 * must receive the same context that its begin took.
 */
package dev.tomer.visceral.client.draw;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.client.HeroPose;
import dev.tomer.visceral.client.LayerAnchors;
import dev.tomer.visceral.client.LegLossGait;
import dev.tomer.visceral.client.LostLimbs;
import dev.tomer.visceral.client.MobTextures;
import dev.tomer.visceral.client.PoseHooks;
import dev.tomer.visceral.client.Safe;
import dev.tomer.visceral.client.StatueTextures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Carries the body being drawn to the code that draws it.
 *
 * <p><b>The buffer slot</b> ({@link VisceralStateExt}): {@link #attach} puts an
 * entity's context into a render state, and {@link #of} reads it back.</p>
 *
 * <p><b>The render stack</b> ({@link #begin}, {@link #end} and {@link #current}):
 * the contexts of the renders currently open, innermost on top, since drawing can
 * be re-entrant.</p>
 */
public final class BodyDraw {
    /** One reusable context per entity, held weakly. */
    private static final Map<LivingEntity, DrawContext> CONTEXTS = EntityMaps.weakIdentity();

    /**
     * Used as a stack: push, peek and pop all work on the head.
     */
    private static final java.util.ArrayDeque<DrawContext> OPEN = new java.util.ArrayDeque<>();

    private BodyDraw() {
    }

    // Buffer slot

    /** The context for an entity, created on first use and reset on every call. */
    public static DrawContext context(LivingEntity entity) {
        // The same object comes back for an entity every time, so calling this again resets a
        // context that may already sit in some state's slot, clearing posed and recapturing the
        // render mode.
        DrawContext ctx = CONTEXTS.computeIfAbsent(entity, DrawContext::new);
        ctx.reset();
        return ctx;
    }

    /** The context carried by a render state, or null if nothing was put in the slot. */
    @Nullable
    public static DrawContext of(@Nullable Object state) {
        return state instanceof VisceralStateExt ext ? ext.visceral$ctx() : null;
    }

    // States given a context since the last frame, emptied by newFrame
    private static final List<VisceralStateExt> ATTACHED = new ArrayList<>();

    /**
     * Put the entity's context in the state's slot, or empty it when the entity
     * is null. Filled slots are remembered, up to a bound, so {@link #newFrame}
     * can empty them.
     */
    public static void attach(Object state, @Nullable LivingEntity entity) {
        if (state instanceof VisceralStateExt ext) {
            // A null entity empties the slot and is not recorded.
            ext.visceral$setCtx(entity == null ? null : context(entity));
            // The list stops growing at 4096 entries; states attached beyond that keep their
            // context until they are attached again.
            if (entity != null && ATTACHED.size() < 4096) ATTACHED.add(ext);
        }
    }

    /** A fresh frame: empty the filled slots and drop any renders left open. */
    public static void newFrame() {
        for (VisceralStateExt ext : ATTACHED) ext.visceral$setCtx(null);
        ATTACHED.clear();
        // Clearing the stack discards contexts from begin calls that never reached end.
        OPEN.clear();
    }

    // Render stack

    /** The innermost open render, or null between entities. */
    @Nullable
    public static DrawContext current() {
        return OPEN.peek();
    }

    /**
     * Open one around a dispatcher call and tell the pose hooks which entity is
     * drawing. A stack grown past 64 is taken as stranded and cleared.
     */
    public static void begin(@Nullable DrawContext ctx) {
        if (OPEN.size() > 64) OPEN.clear();
        // A null context is not pushed, yet the hooks are still told that a render began, with a
        // null entity.
        if (ctx != null) OPEN.push(ctx);
        dev.tomer.visceral.client.PoseHooks.beginEntityRender(ctx == null ? null : ctx.entity);
    }

    /** Close what {@link #begin} opened, whatever the draw threw. */
    public static void end(@Nullable DrawContext ctx) {
        try {
            dev.tomer.visceral.client.PoseHooks.endEntityRender();
        } finally {
            // The pop sits in finally, so a throwing endEntityRender still closes the render. It
            // pops only when ctx is on top, so a mismatched or null end leaves the stack alone.
            if (ctx != null && OPEN.peek() == ctx) OPEN.pop();
        }
    }

    // Poses

    /**
     * The whole-body transforms for a body about to draw: crawling, the leg-loss
     * gait, the jelly scale, then the hero pose. Each works on the stack the one
     * before it left, so the order matters.
     */
    public static void rotations(LivingEntity entity, EntityModel<?> model, PoseStack poseStack, float partialTick) {
        LostLimbs.crawlRotation(entity, poseStack);
        LegLossGait.bodyRotation(entity, model, poseStack, partialTick);
        dev.tomer.visceral.client.Jelly.applyScale(entity, poseStack);
        HeroPose.bodyRotation(entity, poseStack, partialTick);
    }

    /**
     * After {@code setupAnim}: hands the posed model to the pose hooks and marks
     * the context as posed.
     */
    public static void posed(DrawContext ctx, EntityModel<?> model, PoseStack poseStack) {
        PoseHooks.afterSetupAnim(ctx.entity, model, poseStack);
        // The flag stays true until the context is next reset.
        ctx.posed = true;
    }

    // Drawing

    /**
     * Marks the start ({@code drawing}) or end of the base body pass; once it
     * ends, the layer anchors begin on the given pose stack.
     */
    public static void baseDraw(boolean drawing, @Nullable PoseStack after) {
        PoseHooks.baseDraw(drawing);
        if (!drawing && after != null) {
            Safe.run("layers on a posed body", () -> LayerAnchors.layersBegin(after));
        }
    }

    /** Notes the start of the layers for the layer anchors. */
    public static void layerStarts() {
        LayerAnchors.layerStarts();
    }

    /** Splits a packed ARGB colour and passes the layer's model draw to the pose hooks. */
    public static void layerModel(EntityModel<?> model, VertexConsumer buffer, int light, int overlay, int argb) {
        float r = ((argb >> 16) & 0xFF) / 255.0F;
        float g = ((argb >> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        // Alpha uses an unsigned shift because a signed one would go negative for alpha 0x80 and
        // up. For example, 0x80FF4000 gives r 1.0, g about 0.251, b 0 and a about 0.502.
        float a = (argb >>> 24) / 255.0F;
        PoseHooks.beforeModelDraw(model, buffer, light, overlay, r, g, b, a);
    }

    /** The same with the colour already split into four floats. */
    public static void layerModel(EntityModel<?> model, VertexConsumer buffer, int light, int overlay,
                                  float r, float g, float b, float a) {
        PoseHooks.beforeModelDraw(model, buffer, light, overlay, r, g, b, a);
    }

    /** An ARGB colour run through the corpse tint, alpha kept. */
    public static int tint(int argb) {
        float r = PoseHooks.corpseTint(((argb >> 16) & 0xFF) / 255.0F, 0);
        float g = PoseHooks.corpseTint(((argb >> 8) & 0xFF) / 255.0F, 1);
        float b = PoseHooks.corpseTint((argb & 0xFF) / 255.0F, 2);
        // Channels 0, 1 and 2 are red, green and blue. Each tinted float is scaled back to 0..255
        // by rounding and repacked under the untouched alpha byte.
        return (argb & 0xFF000000)
                | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }

    /** One channel through the same tint. */
    public static float tint(float value, int channel) {
        return PoseHooks.corpseTint(value, channel);
    }

    // Texture

    /**
     * Notes the render type the renderer asked for, then lets the statue textures
     * replace it. Either failure is logged once; on a statue failure the original
     * type is kept.
     */
    public static RenderType texture(Object renderer, RenderType type) {
        try {
            // Noting the render type and replacing it for statues are tried separately, so a
            // failure in the first never stops the second.
            MobTextures.noteBaseDraw(renderer, type);
        } catch (RuntimeException e) {
            LogOnce.warn("noting a mob's texture", e);
        }
        try {
            // LinkageError is caught here too, so a missing class in the statue path falls back to
            // the original type instead of ending the draw.
            return StatueTextures.baseDraw(type);
        } catch (RuntimeException | LinkageError e) {
            LogOnce.warn("drawing a body of iron, diamond or stone as a statue", e);
            return type;
        }
    }
}
