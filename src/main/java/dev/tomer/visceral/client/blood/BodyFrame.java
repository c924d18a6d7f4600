/*
 * Builds the matrix that carries a living body's drawn model units into its own frame, so blood
 * can be painted where the body is. Rendering calls began with the entity and the pose before its
 * model, then drawn with the pose after it. drawn turns the difference into a frame, kept per
 * entity in a weak map, and a scale factor, kept per kind of body. of later returns that frame,
 * else an analytic frame at the kind's factor, else one at a factor estimated from height. began
 * must precede drawn for the same entity, and clear drops everything.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.blood.SkinBlood;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.platform.Dims;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The body's transform, for painting blood on a body in the world.
 *
 * <p>The frame is read from the pose matrices the renderer used to draw the
 * body when they are known; otherwise it is built from a scale factor
 * {@code k}, either the one last read for the body's kind or an estimate from
 * its standing height.
 */
public final class BodyFrame {

    /** Units a body's feet stand above its model origin, at a factor of 1. */
    public static final float FEET = 1.501f;

    // The entity whose pose matrix was last noted by began.
    @Nullable
    private static Object preOf;

    private BodyFrame() {}

    /**
     * The matrix from drawn body units to the body at a factor, built from the
     * factor alone. A factor that is not finite or too small counts as 1.
     */
    public static Matrix4f analytic(float k) {
        // The negated test also turns NaN into 1.
        float s = k > 0.001f && Float.isFinite(k) ? k : 1f;
        // JOML post-multiplies, so a point is scaled first and then raised by FEET. At k = 2,
        // drawn point (1, 0.5, 0) becomes (0.5, -0.25 + 1.501 = 1.251, 0).
        return new Matrix4f()
                         // model origin -> feet at the origin.
            .translate(0f, FEET, 0f)
                         // units -> blocks (+y down -> up), divided by the factor.
            .scale(1f / s, -1f / s, 1f / s);
    }

    /**
     * The drawn matrix from the renderer's two matrices, or {@code null} when it is
     * not usable. {@code pre} is the pose before the model was drawn; {@code drawn}
     * is after the model's own poses. The body transform is the difference, turned
     * back by the body's yaw and render offset.
     */
    @Nullable
    public static Matrix4f fromPoses(Matrix4f pre, Matrix4f drawn, float yawDeg, float offX, float offY, float offZ) {
        // Undoing pre from drawn leaves only what the renderer applied between began and the
        // model's own drawing.
        Matrix4f local = new Matrix4f(pre).invert().mul(drawn);
        float k = scaleOf(local);
        // Unusable: not finite, degenerate or absurdly scaled.
        if (!local.isFinite() || !(k > 0.001f) || k > 100f) {
            return null;
        }

        // Applied to a point, the mirror acts first, then the yaw rotation, then the offset
        // subtraction.
        Matrix4f bodyToWorld = new Matrix4f()
                                   // back from the render offset.
            .translate(-offX, -offY, -offZ)
                                   // undo the body's yaw.
            .rotateY((float) Math.toRadians(180f - yawDeg))
                                   // and mirror x.
            .scale(-1f, 1f, 1f);
        // invert() works in place, so local is consumed here. Inverting a near-singular matrix can
        // still give non-finite values, hence the check that follows.
        Matrix4f frame = local.invert().mul(bodyToWorld);
        return frame.isFinite() ? frame : null;
    }

    /** How much the pose matrix scales: the X axis' length in the linear part. */
    public static float scaleOf(Matrix4f m) {
        // Only the first column is read, so translation is ignored. For a uniformly scaled pose
        // this equals the scale factor.
        return new Vector3f(m.m00(), m.m01(), m.m02()).length();
    }

    /** k from the standing height and the model's top, clamped to 0.1..20. Only the fallback. */
    public static float estimate(float standingHeight, float top) {
        // Model y grows downward, so FEET - top is the model's height in units. With top = -0.499,
        // tall = 2.0, and a standing height of 1.8 gives k = 0.9.
        float tall = FEET - top;
        // The negated form also sends NaN heights to the factor 1.
        if (!(tall > 0.05f && standingHeight > 0.05f)) {
            return 1f;
        }
        return Math.max(0.1f, Math.min(20f, standingHeight / tall));
    }

    // ---- the mixin's side -------------------------------------------------

    // The pose matrix noted by began, before the body's model was drawn.
    private static final Matrix4f PRE = new Matrix4f();

    /**
     * Weak keys let a body's frame go once nothing else holds the entity. SCALES uses string keys,
     * so it is only emptied by clear.
     */
    private static final Map<Object, Matrix4f> FRAMES =
            new WeakHashMap<>();
    private static final Map<Object, Float> SCALES = new HashMap<>();

    /** Notes the entity about to be drawn and the pose matrix before its model. */
    public static void began(Object entity, Matrix4f pose) {
        preOf = entity;
        // The values are copied, so the caller may go on changing its pose.
        PRE.set(pose);
    }

    /**
     * The body's frame from the poses just drawn, if they belong to this entity,
     * the render mode is normal and the body is standing; it and its kind's scale
     * are remembered. Otherwise {@code null}, and
     * {@link #of(LivingEntity, SkinPaint.TexelMap)} falls back on a scale.
     */
    @Nullable
    static Matrix4f drawn(LivingEntity entity, Matrix4f drawn, float partialTick) {
        // The identity test ties the noted pre pose to this exact entity. Any other entity, or a
        // non-normal render mode, gets no frame.
        if (preOf != entity || RenderState.mode != RenderState.Mode.NORMAL) {
            return null;
        }
        // A dying or laid-down body is not read, so its last standing frame stays in FRAMES for of
        // to use.
        if (dying(entity) || SkinBlood.laidDown(entity)) {
            return null;
        }

        // rotLerp interpolates across the wrap at ±180°, giving the yaw the body is drawn at this
        // frame.
        float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        Vec3 off = Vec3.ZERO;
        // If the renderer cannot be found or its offset throws, a zero offset is used and the
        // frame is still built.
        try {
            var dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            EntityRenderer<? super LivingEntity> r =
                dispatcher.getRenderer(entity);
            off = r == null ? off : r.getRenderOffset(entity, partialTick);
        } catch (RuntimeException e) {
            off = Vec3.ZERO;
        }

        Matrix4f f = fromPoses(PRE, drawn, yaw, (float) off.x, (float) off.y, (float) off.z);
        if (f != null) {
            FRAMES.put(entity, f);
            // The same difference fromPoses accepted, so k is here within 0.001..100.
            float k = scaleOf(new Matrix4f(PRE).invert().mul(drawn));
            // The last drawn body of a kind sets the factor for every body of that kind.
            SCALES.put(kind(entity), k);
        }
        return f;
    }

    /** Dead or in the middle of dying. */
    static boolean dying(LivingEntity e) {
        return !e.isAlive()
            || e.deathTime > 0
            || e.getPose() == Pose.DYING;
    }

    /**
     * The width and height to scale a body's plane by: what the entity is now, or,
     * once it is dead or laid down, the size it has standing.
     */
    static float[] size(LivingEntity e) {
        // A body counts as dead here when it is dying or laid down.
        boolean dead = dying(e) || SkinBlood.laidDown(e);
        float sw = e.getBbWidth(), sh = e.getBbHeight();
        if (dead) {
            try {
                EntityDimensions d =
                    e.getDimensions(Pose.STANDING);
                sw = Dims.width(d);
                sh = Dims.height(d);
            } catch (RuntimeException ignored) {
                // keep what it is now; nothing better is known
            }
        }
        // The current box size is passed as well, so the overload can fall back on it when the
        // standing size is not usable.
        return size(dead, e.getBbWidth(), e.getBbHeight(), sw, sh);
    }

    /** The standing size for a dead body when it is sane, else the current size. */
    public static float[] size(boolean dead, float width, float height, float standingWidth, float standingHeight) {
        // Testing the sum catches NaN or infinity in either value. A dead body standing 0.6 by 1.8
        // gets {0.6, 1.8}. A living body always gets its current size.
        if (dead && standingWidth > 0.01f && standingHeight > 0.01f
                && Float.isFinite(standingWidth + standingHeight)) {
            return new float[] { standingWidth, standingHeight };
        }
        return new float[] { width, height };
    }

    // Scales are kept per kind of body (entity type, baby or not), not per instance.
    private static Object kind(LivingEntity e) {
        // A baby zombie's key, for example, is the type's text with "#young" appended.
        return e.getType().toString() + (e.isBaby() ? "#young" : "");
    }

    /** The body's frame: as last drawn, else at its kind's scale, else at a scale estimated from its height. */
    static Matrix4f of(LivingEntity entity, SkinPaint.TexelMap map) {
        Matrix4f f = FRAMES.get(entity);
        if (f != null) {
            return f;
        }
        // Consulted only when this entity has never produced a drawn frame.
        Float k = SCALES.get(kind(entity));
        if (k == null) {
            float tall;
            // Falls back on the current box height if the standing dimensions throw.
            try { tall = Dims.height(entity.getDimensions(Pose.STANDING)); }
            catch (RuntimeException e) { tall = entity.getBbHeight(); }
            k = estimate(tall, map.top);
        }
        return analytic(k);
    }

    /** Where a body's blood is placed, in words, for the report. */
    static String how(LivingEntity entity) {
        // Checks the same order of fallbacks that of uses.
        return FRAMES.containsKey(entity) ? "as drawn"
             : SCALES.containsKey(kind(entity)) ? "its kind's scale" : "scale estimated";
    }

    static void clear() {
        FRAMES.clear();
        SCALES.clear();
        // Clearing preOf makes drawn return null until began is called again.
        preOf = null;
    }
}
