/*
 * Reads Epic Fight's live pose for a living entity and returns unit directions of both arms, from
 * each arm joint to its hand (or elbow) joint, in a basis built from the rig's bind pose. All Epic
 * Fight access goes through an Api record resolved by reflection on first use, after loaded() has
 * checked once whether the mod is present. Any exception during load or read sets off, which
 * disables the feature for the rest of the session. pose is the only entry point; read walks from
 * the entity patch through the client animator, its base layer, the animation player and the
 * playing animation, returning null at the first gap.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.CrawlArms;
import dev.tomer.visceral.platform.ModList;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Reads both arms' directions from an Epic Fight action animation for crawling bodies, in a basis
 *  taken from the rig's bind pose. */
public final class EfCrawlArms {

    /** Set on the first failed read so a broken surface costs the effect once. */
    private static volatile boolean off;

    private EfCrawlArms() {}

    /** The resolved reflection surface, resolved once; failure is cached as {@code off}. */
    private record Api(MethodHandle getEntityPatch, Class<?> livingPatch, Method getAnimator,
                       Method getArmature, Method getPose, Field baseLayer,
                       Class<?> serverAnimator, Class<?> actionAnimation,
                       Method hasJoint, Method searchJoint, Method getToOrigin,
                       Method boundTransform, Field[] elements) {

        /**
         * Resolves every class, method and field at once, so a missing member fails the load as a
         * whole rather than during a later read. OpenMatrix4f's public m-column-row fields are
         * stored at index c * 4 + r, which is column-major order.
         */
        static Api load() throws ReflectiveOperationException {
            Class<?> patch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            Class<?> animator = Class.forName("yesman.epicfight.api.animation.Animator");
            Class<?> clientAnimator = Class.forName("yesman.epicfight.api.client.animation.ClientAnimator");
            Class<?> armature = Class.forName("yesman.epicfight.api.model.Armature");
            Class<?> pose = Class.forName("yesman.epicfight.api.animation.Pose");
            Class<?> joint = Class.forName("yesman.epicfight.api.animation.Joint");
            Class<?> matrix = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f");
            Field[] elements = new Field[16];
            for (int c = 0; c < 4; c++)
                for (int r = 0; r < 4; r++) elements[c * 4 + r] = matrix.getField("m" + c + r);
            MethodHandle getEntityPatch = EfCaps.findStatic(EfCaps.CAPABILITIES, "getEntityPatch",
                    "yesman.epicfight.world.capabilities.entitypatch.EntityPatch",
                    Entity.class, Class.class);
            // Arguments follow the record's component order, which read relies on by name.
            return new Api(getEntityPatch, patch,
                    patch.getMethod("getAnimator"), patch.getMethod("getArmature"),
                    animator.getMethod("getPose", float.class), clientAnimator.getField("baseLayer"),
                    Class.forName("yesman.epicfight.api.animation.ServerAnimator"),
                    Class.forName("yesman.epicfight.api.animation.types.ActionAnimation"),
                    armature.getMethod("hasJoint", String.class),
                    armature.getMethod("searchJointByName", String.class),
                    joint.getMethod("getToOrigin"),
                    armature.getMethod("getBoundTransformFor", pose, joint), elements);
        }
    }

    /**
     * Stays null until pose first runs with the mod present, and is kept after a successful load.
     */
    @Nullable
    private static Api api;
    /**
     * Null until the first check; after that it holds the cached answer.
     */
    @Nullable
    private static Boolean loaded;

    /**
     * A null ModList counts as not loaded, and that false is cached too, so later calls never ask
     * again.
     */
    private static boolean loaded() {
        Boolean l = loaded;
        if (l == null) {
            var mods = ModList.get();
            l = mods != null && mods.isLoaded("epicfight");
            loaded = l;
        }
        return l;
    }

    /** Both arms' directions in this entity's bind-pose basis during an Epic Fight action animation,
     *  or null outside one or when the read fails. */
    @Nullable
    public static CrawlArms.Pose pose(LivingEntity entity, float partialTick) {
        if (off || !loaded()) return null;
        try {
            // Loading inside the try means a missing class or member also sets off, not just a
            // failed read.
            if (api == null) api = Api.load();
            return read(api, entity, partialTick);
        } catch (Throwable t) {
            off = true;
            LogOnce.warn("Epic Fight swings on crawling bodies (now off)", t);
            return null;
        }
    }

    @Nullable
    private static CrawlArms.Pose read(Api api, LivingEntity entity, float partialTick)
            throws ReflectiveOperationException {
        Object patch = EfCaps.call(api.getEntityPatch, entity, api.livingPatch);
        if (patch == null) return null;
        Object animator = api.getAnimator.invoke(patch);
        // Only client-side animators are read: a ServerAnimator, or any animator that is not an
        // instance of the class declaring baseLayer, yields null.
        if (animator == null || api.serverAnimator.isInstance(animator)
                || !api.baseLayer.getDeclaringClass().isInstance(animator)) return null;

        Object layer = api.baseLayer.get(animator);
        Object player = layer == null ? null
                : layer.getClass().getField("animationPlayer").get(layer);
        Object playing = player == null ? null
                : player.getClass().getMethod("getAnimation").invoke(player);
        // The player may return a Supplier wrapping the animation; it is unwrapped so the
        // ActionAnimation check sees the animation itself.
        Object animation = playing instanceof Supplier<?> s ? s.get() : playing;
        // Any other animation type yields null, so a result exists only while an ActionAnimation
        // plays.
        if (animation == null || !api.actionAnimation.isInstance(animation)) return null;

        Object armature = api.getArmature.invoke(patch);
        // The pose is sampled at partialTick, so it follows the frame being rendered rather than
        // the last tick.
        Object pose = api.getPose.invoke(animator, partialTick);
        if (armature == null || pose == null) return null;
        Object armR = joint(api, armature, "Arm_R");
        Object armL = joint(api, armature, "Arm_L");
        // Hands fall back to elbows, and below the root falls back to the torso, because rigs name
        // their joints differently; any joint still missing yields null.
        Object handR = joint(api, armature, "Hand_R", "Elbow_R");
        Object handL = joint(api, armature, "Hand_L", "Elbow_L");
        Object head = joint(api, armature, "Head");
        Object root = joint(api, armature, "Root", "Torso");
        if (armR == null || armL == null || handR == null || handL == null
                || head == null || root == null) return null;

        // Basis from the bind pose: right across the shoulders, up from the root to the head.
        Vector3d right = bind(api, armR).sub(bind(api, armL));
        Vector3d up = bind(api, head).sub(bind(api, root));
        // If the shoulders or the head and root share a bind position, the basis has no direction
        // and the read gives up.
        if (right.lengthSquared() < 1e-8 || up.lengthSquared() < 1e-8) return null;

        // The arm vector is the hand's posed position minus the arm joint's posed position, both
        // in model space, then expressed in the bind-pose basis.
        Vector3d r = CrawlArms.inBasis(posed(api, armature, pose, handR)
                .sub(posed(api, armature, pose, armR)), right, up);
        Vector3d l = CrawlArms.inBasis(posed(api, armature, pose, handL)
                .sub(posed(api, armature, pose, armL)), right, up);
        // Non-finite or zero-length arm vectors reject the whole pose rather than being
        // normalized.
        if (!r.isFinite() || !l.isFinite() || r.lengthSquared() < 1e-8 || l.lengthSquared() < 1e-8)
            return null;
        return new CrawlArms.Pose(r.normalize(), l.normalize());
    }

    /** The first of {@code names} the rig has, since rigs name joints differently. */
    @Nullable
    private static Object joint(Api api, Object armature, String... names) throws ReflectiveOperationException {
        for (String n : names) {
            // Boolean.TRUE.equals treats a null or non-Boolean return as "no such joint".
            if (Boolean.TRUE.equals(api.hasJoint.invoke(armature, n)))
                return api.searchJoint.invoke(armature, n);
        }
        return null;
    }

    /** A joint's bind position in model space, from the inverse bind matrix. */
    private static Vector3d bind(Api api, Object joint) throws ReflectiveOperationException {
        // getToOrigin maps model space into the joint's frame, so its inverse is the bind
        // transform, and its translation is the joint's bind position.
        Matrix4f m = matrix(api, api.getToOrigin.invoke(joint)).invert();
        Vector3f t = m.getTranslation(new Vector3f());
        return new Vector3d(t.x, t.y, t.z);
    }

    /** A joint's position under the live pose, model space. */
    private static Vector3d posed(Api api, Object armature, Object pose, Object joint)
            throws ReflectiveOperationException {
        Matrix4f m = matrix(api, api.boundTransform.invoke(armature, pose, joint));
        Vector3f t = m.getTranslation(new Vector3f());
        return new Vector3d(t.x, t.y, t.z);
    }

    private static Matrix4f matrix(Api api, Object openMatrix) throws IllegalAccessException {
        float[] e = new float[16];
        // Each of the 16 elements is a separate reflective field read on every call.
        for (int i = 0; i < 16; i++) e[i] = api.elements[i].getFloat(openMatrix);
        return new Matrix4f().set(e); // column-major, so m-column-row lands as written
    }
}
