/*
 * Works out arm poses for bodies drawn crawling, and decides whether Epic Fight trails over them
 * are hidden. poseOf tries its sources in order: Epic Fight's own pose, then a sample of the
 * entity's humanoid model at the current swing, then vanilla's swing formula. holdsPosed,
 * animatedByLibrary and armPose decide whether any pose is needed, and armPose also supplies the
 * held-item poses the sample uses. Optional mods are reached by reflection, and the handles are
 * cached in static fields once found. Each path has a static off switch that is set on its first
 * failure and that nothing in this class clears.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.hit.EfCrawlArms;
import dev.tomer.visceral.platform.ModList;
import dev.tomer.visceral.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.UseAnim;

/**
 * Arm poses for bodies drawn crawling. Epic Fight's pose is used when it gives
 * one; otherwise the entity's humanoid model is sampled at the current swing,
 * and failing that vanilla's swing is computed directly. Each reflective or
 * sampling path switches itself off after its first failure.
 */
public final class CrawlSwings {

    /** Set once the model sampler has failed; sampling is then skipped. */
    private static volatile boolean sampleOff;

    /** Set once the player animation library is missing or failed to resolve. */
    private static volatile boolean palOff;
    @Nullable
    private static Method palAnimation, palActive;

    /** Set once Epic Fight's trail owner could not be resolved. */
    private static volatile boolean trailOff;
    @Nullable
    private static Field trailOwner;
    @Nullable
    private static Method patchOriginal;

    private CrawlSwings() {}

    /** The arm pose for this frame, or null when nothing is swinging, posed by a
        held item, or animated by a player animation library. */
    @Nullable
    static CrawlArms.Pose poseOf(LivingEntity entity, float partialTick) {
        // Epic Fight's pose wins outright, so none of the checks below run for entities it poses.
        var ef = EfCrawlArms.pose(entity, partialTick);
        if (ef != null) return ef;
        float attack = entity.getAttackAnim(partialTick);
        // getAttackAnim is 0 at rest, and both ends are excluded, so only values strictly inside
        // count, e.g. 0.5 mid-swing.
        boolean swinging = attack > 0.0F && attack < 1.0F;
        boolean posedHold = holdsPosed(entity);
        boolean animated = animatedByLibrary(entity);
        // A held-item pose or a library animation still needs a pose with no swing running, so any
        // one of the three is enough to continue.
        if (!swinging && !posedHold && !animated) return null;
        // Main arm RIGHT swinging the OFF_HAND gives LEFT here.
        boolean leftAttacks = attackArm(entity) == HumanoidArm.LEFT;
        var sampled = sample(entity, partialTick, attack);
        // Null means sampling is off, the renderer has no humanoid model, or an arm came out
        // non-finite.
        if (sampled != null) {
            // a player's plain swing moves only the attacking arm
            if (!animated && !posedHold && entity instanceof Player)
                return leftAttacks
                        ? new CrawlArms.Pose(null, sampled.left())
                        : new CrawlArms.Pose(sampled.right(), null);
            // Mobs, held-item poses and library animations keep both sampled arms.
            return sampled;
        }
        if (swinging) {
            // Pitch is interpolated the same way as in sample, then turned to radians for the
            // vanilla formula.
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) * Mth.DEG_TO_RAD;
            return CrawlArms.vanillaPose(attack, pitch, leftAttacks);
        }
        // A held-item pose or library animation with no sample has no fallback, so it yields null.
        return null;
    }

    /** Whether {@code entity} is a crippled, knocked-down body that is still valid. */
    public static boolean crawlsAsBody(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;
        var c = RagdollManager.get().corpseOf(living);
        // All four flags must agree; a crippled corpse that is not knocked down, or one marked
        // invalid, is not drawn crawling.
        return c != null && c.crippled && c.knockdown && !c.invalid;
    }

    /** Whether {@code trail} (an Epic Fight trail) belongs to a body drawn crawling.
        The private {@code owner} field is searched up the class hierarchy and
        resolved once. */
    public static boolean hidesTrail(Object trail) {
        if (trailOff) return false;
        try {
            // Runs on the first call only; afterwards the cached field is read straight away.
            if (trailOwner == null) {
                Field f = null;
                // The walk stops at the first class that declares owner, so a field in a subclass
                // shadows one further up.
                for (Class<?> c = trail.getClass(); c != null && f == null; c = c.getSuperclass())
                    try { f = c.getDeclaredField("owner"); } catch (NoSuchFieldException ignored) {}
                // A missing field turns the hook off for good without logging, and the trail is
                // drawn as usual.
                if (f == null) { trailOff = true; return false; }
                f.setAccessible(true);
                // getOriginal is resolved before trailOwner is set, so if that lookup fails
                // trailOwner stays null and the catch turns the hook off.
                patchOriginal = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch").getMethod("getOriginal");
                trailOwner = f;
            }
            var patch = trailOwner.get(trail);
            // owner holds an entity patch, and the entity from getOriginal decides through its
            // corpse state.
            return patch != null && crawlsAsBody((Entity) patchOriginal.invoke(patch));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure, including a cast of something that is not an entity, turns the hook
            // off; returning false keeps the trail visible.
            trailOff = true;
            LogOnce.warn("Epic Fight trails over crawling bodies (now drawn as Epic Fight draws them)", e);
            return false;
        }
    }

    /** The arm of the swinging hand. */
    private static HumanoidArm attackArm(LivingEntity entity) {
        HumanoidArm main = entity.getMainArm();
        // An off-hand swing uses the opposite of the main arm.
        return entity.swingingArm == InteractionHand.OFF_HAND ? main.getOpposite() : main;
    }

    /** Whether an item in use, or a player's held item, gives an arm a pose of
        its own (anything but eating, drinking, empty or plain holding). */
    private static boolean holdsPosed(LivingEntity entity) {
        if (entity.isUsingItem()) {
            var use = entity.getUseItem().getUseAnimation();
            // For example, drawing a bow counts and eating does not.
            if (use != UseAnim.NONE
                    && use != UseAnim.EAT && use != UseAnim.DRINK) return true;
        }
        // Players are also checked hand by hand through armPose, so a charged crossbow held still
        // counts even with nothing in use.
        if (entity instanceof Player p)
            for (var hand : InteractionHand.values()) {
                var pose = armPose(p, hand);
                if (pose != HumanoidModel.ArmPose.EMPTY && pose != HumanoidModel.ArmPose.ITEM) return true;
            }
        return false;
    }

    /** Whether the player animation library is playing an animation on this
        player. Looked up by name, since the library is optional. */
    static boolean animatedByLibrary(LivingEntity entity) {
        if (palOff || !(entity instanceof Player)) return false;
        try {
            if (palAnimation == null) {
                // A missing mod switches the check off once, without logging, so later calls
                // return at the first line.
                if (!ModList.get().isLoaded("playeranimator")) { palOff = true; return false; }
                var iface = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
                palAnimation = iface.getMethod("playerAnimator_getAnimation");
                palActive = Class.forName("dev.kosmx.playerAnim.core.impl.AnimationProcessor").getMethod("isActive");
            }
            // A player whose class lacks the interface just answers false, and this does not
            // switch the check off.
            if (!palAnimation.getDeclaringClass().isInstance(entity)) return false;
            var applier = palAnimation.invoke(entity);
            // Boolean.TRUE.equals treats a null or non-Boolean result as not active.
            return applier != null && Boolean.TRUE.equals(palActive.invoke(applier));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            palOff = true;
            LogOnce.warn("player animation library on crawling bodies (now off)", e);
            return false;
        }
    }

    /** Pose the entity's humanoid model with the swing at {@code attack} and read
        both arms. Every field changed on the model is put back afterwards. */
    @Nullable
    private static CrawlArms.Pose sample(LivingEntity entity, float partialTick, float attack) {
        if (sampleOff) return null;
        // The dispatcher's renderer is the one that draws this entity, so its model is shared with
        // normal drawing; this is why every change below is undone.
        var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> living) || !(living.getModel() instanceof HumanoidModel<?> model)) return null;
        var info = ModelInfo.of(model);
        var saved = info.saveState();
        // The plain fields are copied by hand because the try block overwrites them; info's saved
        // state is restored last in finally.
        float swingSaved = model.attackTime, swimSaved = model.swimAmount;
        boolean crouchSaved = model.crouching, ridingSaved = model.riding, babySaved = model.young;
        var rightSaved = model.rightArmPose;
        var leftSaved = model.leftArmPose;
        try {
            // A raw reference lets the wildcard-typed model take this entity in prepareMobModel
            // and setupAnim.
            HumanoidModel raw = model;
            // A zero limb swing keeps walking out of the arms, so only the swing and held-item
            // poses show.
            raw.prepareMobModel(entity, 0.0F, 0.0F, partialTick);
            model.attackTime = attack;
            // no swimming, crouching or riding; the entity's own age
            model.swimAmount = 0.0F;
            model.crouching = false;
            model.riding = false;
            model.young = entity.isBaby();
            // arm poses from the held items, as a player renderer would set them
            if (entity instanceof Player p) {
                var main = armPose(p, InteractionHand.MAIN_HAND);
                var off = armPose(p, InteractionHand.OFF_HAND);
                // with a two-handed main item the off arm only holds or is empty
                if (main.isTwoHanded()) off = p.getOffhandItem().isEmpty()
                        ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
                boolean rightMain = p.getMainArm() == HumanoidArm.RIGHT;
                model.rightArmPose = rightMain ? main : off;
                model.leftArmPose = rightMain ? off : main;
            }
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            // ageInTicks includes partialTick so idle motion matches this frame; head yaw is zero,
            // and head pitch is the interpolated pitch in degrees.
            raw.setupAnim(entity, 0.0F, 0.0F, entity.tickCount + partialTick, 0.0F, pitch);
            boolean yUp = info.yUp();
            var right = CrawlArms.fromModelAngles(model.rightArm.xRot, model.rightArm.yRot, model.rightArm.zRot, yUp);
            var left = CrawlArms.fromModelAngles(model.leftArm.xRot, model.leftArm.yRot, model.leftArm.zRot, yUp);
            // a non-finite arm falls back to vanilla's swing
            return right.isFinite() && left.isFinite() ? new CrawlArms.Pose(right, left) : null;
        } catch (RuntimeException | LinkageError e) {
            sampleOff = true;
            LogOnce.warn("arm poses on crawling bodies (now vanilla's swing only)", e);
            return null;
        } finally {
            // finally runs on success, on a null result and on failure, so these fields always go
            // back to their saved values.
            model.attackTime = swingSaved;
            model.swimAmount = swimSaved;
            model.crouching = crouchSaved;
            model.riding = ridingSaved;
            model.young = babySaved;
            model.rightArmPose = rightSaved;
            model.leftArmPose = leftSaved;
            info.restoreState(saved);
        }
    }

    /** The arm pose a player's hand shows for its held item. */
    static HumanoidModel.ArmPose armPose(Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return HumanoidModel.ArmPose.EMPTY;
        // Use poses apply only to the hand actually in use with ticks remaining; the other hand
        // goes on to the checks that follow.
        if (player.getUsedItemHand() == hand && player.getUseItemRemainingTicks() > 0) {
            switch (stack.getUseAnimation()) {
                case BLOCK -> { return HumanoidModel.ArmPose.BLOCK; }
                case BOW -> { return HumanoidModel.ArmPose.BOW_AND_ARROW; }
                case SPEAR -> { return HumanoidModel.ArmPose.THROW_SPEAR; }
                case CROSSBOW -> { return HumanoidModel.ArmPose.CROSSBOW_CHARGE; }
                case SPYGLASS -> { return HumanoidModel.ArmPose.SPYGLASS; }
                case TOOT_HORN -> { return HumanoidModel.ArmPose.TOOT_HORN; }
                case BRUSH -> { return HumanoidModel.ArmPose.BRUSH; }
                default -> {} // other uses fall through to the platform's pose
            }
        } else if (!player.swinging && stack.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(stack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        // The platform hook may give a pose for other items; null falls back to the plain ITEM
        // pose.
        var custom = Platform.client().armPose(player, hand, stack);
        return custom != null ? custom : HumanoidModel.ArmPose.ITEM;
    }

}
