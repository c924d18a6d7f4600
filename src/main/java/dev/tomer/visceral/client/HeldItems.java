/*
 * Decides, each time a ragdoll corpse's hand item would be drawn, whether to hide it, and drops it
 * into the world when its hand is lost. skip reads the corpse being rendered from RenderState,
 * finds the hand's model part and bound body, and consults dust fading, hidden parts and disabled
 * bodies. It records dropped hands on the corpse so each drops once. anchor and apply turn a
 * part's rest-to-current transform into PoseStack steps for drawing the item.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.physics.RigidBody;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * What a hand holds when the arm is the ragdoll's: drawn with the hand, and dropped once the
 * hand is gone.
 */
public final class HeldItems {

    private HeldItems() {}

    /**
     * The model part a hand item is drawn on, or null. A HumanoidModel names its arms directly;
     * anything else is looked up by part name through {@link PoseModel}.
     */
    @Nullable
    static Object handPart(PoseModel info, Object model, HumanoidArm arm) {
        if (model instanceof HumanoidModel<?> h) {
            return arm == HumanoidArm.RIGHT ? h.rightArm : h.leftArm;
        }
        return handPartByName(info, arm);
    }

    /** The part bearing vanilla humanoid's arm name. */
    @Nullable
    static Object handPartByName(PoseModel info, HumanoidArm arm) {
        // A null here makes skip draw the item as usual.
        return info.partNamed(arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm");
    }

    /** The hand is gone when its part is hidden or its body is disabled. */
    static boolean handGone(boolean partHidden, boolean bodyGone) {
        return partHidden || bodyGone;
    }

    /** Drop at most once per hand, never on a knockdown, and only when something is held. */
    static boolean drops(boolean knockdown, boolean alreadyFell, boolean empty) {
        return !knockdown && !alreadyFell && !empty;
    }

    /**
     * Whether the hand item of a rendered corpse should not be drawn. When the hand is gone, the
     * item is dropped into the world once instead.
     */
    public static boolean skip(Object model, LivingEntity entity, ItemStack stack, HumanoidArm arm) {
        Corpse c = RenderState.corpse;
        // Outside corpse rendering, or for another entity, the item is drawn normally.
        if (RenderState.mode != RenderState.Mode.CORPSE || c == null || c.entity != entity) {
            return false;
        }
        // no held items at coarse detail levels
        if (c.lod >= 2) {
            // Hidden at this detail level without dropping anything.
            return true;
        }
        Rig rig = c.rig;
        if (rig == null) {
            return false;
        }
        Object hand = handPart(rig.info, model, arm);
        if (hand == null) {
            return false;
        }
        Rig.Binding binding = rig.bindings.get(hand);
        // Without a binding the body is null, so only the hidden-part set can mark the hand as
        // gone.
        RigidBody body = binding == null ? null : binding.body();
        // a dissolving corpse decides on its own whether the item is gone
        if (c.dust != null && DustFade.itemGone(c, arm, stack, hand, body)) {
            return true;
        }
        if (!handGone(c.hiddenParts.contains(hand), body != null && body.disabled)) {
            return false;
        }
        // drop the item from the hand's body, or from the middle of the entity without one
        if (drops(c.knockdown, c.handsEmptied.contains(arm), stack.isEmpty())) {
            // Recorded before the drop is spawned, so later frames see the hand already emptied.
            c.handsEmptied.add(arm);
            Vec3 at = body != null
                ? new Vec3(body.pos.x, body.pos.y, body.pos.z)
                : new Vec3(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
            double side = arm == HumanoidArm.RIGHT ? 1 : -1;
            // A small push: 0.08 upward and 0.02 along x and z, toward the arm's side.
            ClientFlings.drop(at, new Vec3(0.02 * side, 0.08, 0.02 * side), stack, c);
        }
        // A lost hand hides its item even on a knockdown or when nothing dropped.
        return true;
    }

    /**
     * The transform from the part's rest pose to its current pose, written into {@code dest}.
     * Null when the rest matrix cannot be inverted or the result is not finite.
     */
    @Nullable
    static Matrix4f anchor(PoseModel info, Object part, Matrix4f dest) {
        Matrix4f rest = info.modelMatrix(part, true, new Matrix4f());
        // A near-zero determinant means the rest matrix cannot be inverted reliably.
        if (Math.abs(rest.determinant()) < 1e-9f) {
            return null;
        }
        // Current matrix times inverse rest maps the rest pose onto the current one; invert
        // changes rest, a local copy.
        info.modelMatrix(part, false, dest).mul(rest.invert());
        return dest.isFinite() ? dest : null;
    }

    static void apply(PoseStack poseStack, Matrix4f m) {
        // apply the matrix as separate translation, rotation and scale
        Vector3f t = m.getTranslation(new Vector3f());
        Vector3f s = m.getScale(new Vector3f());
        poseStack.translate(t.x, t.y, t.z);
        poseStack.mulPose(PoseMath.rotationOf(m, new Quaternionf()));
        // Scaling is skipped when every axis is within 1e-4 of one.
        if (Math.abs(s.x - 1) > 1e-4f || Math.abs(s.y - 1) > 1e-4f || Math.abs(s.z - 1) > 1e-4f) {
            poseStack.scale(s.x, s.y, s.z);
        }
    }
}
