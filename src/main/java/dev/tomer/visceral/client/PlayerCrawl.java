/*
 * Drives a crawling player's arms and first-person view from the walk animation. cycle turns
 * walkAnimation position and speed into a stroke phase and a 0..1 move. arm turns those into reach
 * and lift, which feed handOffset for first-person hands, armRotation for third-person rotations,
 * and headBob for the camera. Third person eases in and out through a per-player weight kept in
 * BLEND, advanced on each call by the frame time. It prefers an arm direction from CrawlSwings
 * when one is given. First person cancels both hand events and draws both arms itself on the main
 * hand's event.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.EfCrawlArms;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.event.RenderHandEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3d;

/**
 * First and third person arm rendering for a crawling player: the arms paddle along the floor on
 * the walk cycle instead of swinging as if standing.
 *
 * The swing is the walk cycle re-read as a crawl stroke. Two counter-phased hands (offset by half a
 * stroke) alternate like legs.
 */
public final class PlayerCrawl {
    /** How fast the arm stroke runs relative to the walk cycle. */
    static final double CYCLE_RATE = 1.2;
    /** Walk animation speed that reads as a full-speed crawl. */
    static final double FULL_SPEED = 0.25;
    /** Seconds to blend the arms fully in or out when the crawl toggles. */
    static final double BLEND_SECONDS = 0.5;

    private PlayerCrawl() {}

    /** {@code [reach, lift]}: both in 0..1. {@code phase} is the walk cycle's travelled angle, per
     * arm; {@code move} is 0..1 ground motion. At rest both hands sit at half reach with no lift. */
    static double[] arm(double phase, double move) {
        // Example, move 1: phase 0 gives reach 0.5 and lift 1; phase π/2 gives reach 1 and lift 0;
        // phase π gives reach 0.5 and lift 0. A negative cosine is clamped, so lift happens on
        // only half of each stroke.
        double m = Math.max(0, Math.min(1, move));
        double reach = 0.5 + 0.5 * Math.sin(phase) * m;
        double lift = Math.max(0, Math.cos(phase)) * m;
        return new double[]{reach, lift};
    }

    /** First person: how far in, how high, how far forward, and how far to roll the hand, from a
     * crawl arm. {@code z} runs from 0.05 at no reach to -0.23 at full reach. */
    static float[] handOffset(double reach, double lift) {
        double r = Math.max(0, Math.min(1, reach));
        double l = Math.max(0, Math.min(1, lift));
        // Example: reach 1, lift 0 gives {0.1, 0, -0.23, -8}; reach 0, lift 0 gives {0, -0.04,
        // 0.05, 0}.
        return new float[]{(float) (0.1 * r),
                           (float) (0.07 * l - 0.04 * (1 - r)),
                           (float) (0.05 - 0.28 * r),
                           (float) (-8 * r + 6 * l)};
    }

    /** The player's walk cycle, scaled by {@link #CYCLE_RATE}, as a crawl stroke: {@code [phase,
     * move]}. */
    static double[] cycle(Player p, float partialTick) {
        double phase = p.walkAnimation.position(partialTick) * CYCLE_RATE;
        // move is speed over FULL_SPEED, capped at 1, so a speed of 0.125 reads as half a crawl.
        // It is not floored here; arm and headBob clamp it to 0..1.
        double move = Math.min(1, p.walkAnimation.speed(partialTick) / FULL_SPEED);
        return new double[]{phase, move};
    }

    /** Animating the crawl at all: a crawling player who is not downed and whose hitbox is under a
     * block tall. */
    static boolean crawls(Player p) {
        return Knockdowns.crawlingPlayer(p) && !Knockdowns.isDowned(p) && p.getBbHeight() < 1f;
    }

    /** Per player blend state: {@code [weight, last frame time]}. */
    private static final Map<Player, double[]> BLEND = EntityKeys.weakMap();

    /** One blend step: {@code w} after {@code dt} seconds toward crawling or standing, clamped to 0..1. */
    static double blendStep(double w, boolean on, double dt) {
        // Full travel takes BLEND_SECONDS; e.g. dt 0.1 gives a step of 0.2, taking w from 0.5 to
        // 0.7 when on. A negative dt counts as no time.
        double step = Math.max(0, dt) / BLEND_SECONDS;
        return Math.max(0, Math.min(1, w + (on ? step : -step)));
    }

    /** Ease for the blend: {@code 3t² − 2t³}, null slope at 0 and at 1, so it settles rather than
     * simply stopping. */
    static double ease(double t) {
        double c = Math.max(0, Math.min(1, t));
        // Example: t 0.25 eases to 0.15625, and t 0.5 stays 0.5.
        return c * c * (3 - 2 * c);
    }

    /** Shortest-arc angle lerp: at {@code t} of the turn from {@code from} to {@code to}, taking the
     * difference wrapped to -π..π so a limb never spins the long way round. */
    static float rotLerpRad(float from, float to, double t) {
        // IEEEremainder wraps the difference into -π..π; e.g. from 3.0 to -3.0, the raw -6.0
        // becomes about 0.283, so the limb turns the short way across π. At t 1 the result equals
        // to only modulo 2π.
        double d = Math.IEEEremainder(to - from, 2 * Math.PI);
        return (float) (from + d * t);
    }

    private static double weight(Player p, boolean on) {
        // b[1] holds the frame time of this player's last blend step, so each call measures its
        // own gap.
        double now = RenderState.frameTime;
        double[] b = BLEND.get(p);
        if (b == null) {
            if (!on) return 0; // never crawling: there is nothing to ease out of
            // first sighting: start fully blended if the player is already mostly in the swim pose
            b = new double[]{p.getSwimAmount(1f) >= 0.5f ? 1 : 0, now};
            BLEND.put(p, b);
        }
        // clamped so a long gap between frames does not jump the blend in one step
        b[0] = blendStep(b[0], on, Math.min(0.25, now - b[1]));
        b[1] = now;
        if (!on && b[0] <= 0) BLEND.remove(p); // fully stood again: forget them
        // The stored weight stays linear; only the returned value is eased, so the curve is
        // applied once per read.
        return ease(b[0]);
    }

    /** Third person: lay the arms flat so they paddle horizontally. */
    static void thirdPerson(Player p, HumanoidModel<?> model, float partialTick) {
        double w = weight(p, crawls(p));
        if (w <= 0) return;
        // Copied before any rotation is overwritten, so a partial blend can lerp from them.
        float[] right = {model.rightArm.xRot, model.rightArm.yRot, model.rightArm.zRot};
        float[] left = {model.leftArm.xRot, model.leftArm.yRot, model.leftArm.zRot};
        double[] c = cycle(p, partialTick);
        // an animated arm direction is laid prone when one exists; otherwise the walk cycle covers,
        // with the left arm half a stroke behind
        CrawlArms.Pose posed = CrawlSwings.poseOf(p, partialTick);
        // When setProne finds no direction it returns false and the stroke fills in, so each arm
        // is chosen on its own.
        if (posed == null || !setProne(model.rightArm, posed.right()))
            pose(model.rightArm, c[0], c[1], 1);
        if (posed == null || !setProne(model.leftArm, posed.left()))
            pose(model.leftArm, c[0] + Math.PI, c[1], -1);
        if (w < 1) { // easing: blend from the pose the model came in with so it lerps in, not snaps
            blendArm(model.rightArm, right, w);
            blendArm(model.leftArm, left, w);
        }
        // Sleeves copy the arms after blending so the overlay follows the final pose.
        if (model instanceof PlayerModel pm) {
            pm.rightSleeve.copyFrom(pm.rightArm);
            pm.leftSleeve.copyFrom(pm.leftArm);
        }
        // The head gets the same eased weight, so it blends on the same curve as the arms.
        CrawlHead.proneHead(p, model, partialTick, (float) w);
    }

    /** Lerp a limb from its incoming pose to its crawled pose by {@code w}. */
    private static void blendArm(ModelPart arm, float[] was, double w) {
        arm.xRot = rotLerpRad(was[0], arm.xRot, w);
        arm.yRot = rotLerpRad(was[1], arm.yRot, w);
        arm.zRot = rotLerpRad(was[2], arm.zRot, w);
    }

    /** Set one arm from a standing direction turned prone. Null means no animation has this limb, and
     * the walk cycle answers. */
    private static boolean setProne(ModelPart arm, @Nullable Vector3d standing) {
        if (standing == null) return false;
        float[] r = CrawlArms.proneAngles(standing);
        arm.xRot = r[0];
        arm.yRot = r[1];
        arm.zRot = r[2];
        return true;
    }

    /** One arm laid flat: {@code side} is +1 right, -1 left, mirroring the lean about the body's
     * centre line. */
    private static void pose(ModelPart arm, double phase, double move, int side) {
        float[] r = armRotation(phase, move);
        arm.xRot = r[0];
        // yRot is zeroed and the lean mirrored through side, so the left arm's zRot is the
        // negation of the right's.
        arm.yRot = 0;
        arm.zRot = side * r[1];
    }

    /** The arm's rotations for one phase: [xRot, lean], the lean being the right arm's zRot. */
    static float[] armRotation(double phase, double move) {
        double[] a = arm(phase, move);
        // Example, reach 0.5 and lift 0: x = 0.25 - π ≈ -2.89 and z = -(0.15 + 0.65) = -0.8. Full
        // lift takes x to about -3.44; full reach takes z to -0.15.
        double x = 0.25 - Math.PI - 0.55 * a[1]; // raised over the head, further with lift
        double z = -(0.15 + 1.3 * (1 - a[0]));   // leaning out more the less the arm reaches
        return new float[]{(float) x, (float) z};
    }

    /** First person: replaces the vanilla hands with the crawl paddle, unless scoping, using an item,
     * another hand renderer has taken over, or a library animates the hands. Both hand events are
     * cancelled and both arms are drawn on the main hand's. */
    static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !crawls(p)) return;
        // Returning before cancelling leaves the default hand rendering in place for these cases.
        if (p.isScoping() || OtherHands.takenOver()) return;
        if (p.isUsingItem() || handsAnimated(p, event.getPartialTick())) return;
        // Cancelled for both hands before the hand check, so the off hand's event draws nothing of
        // its own.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return; // both arms are drawn on the main hand's event
        OtherHands.drawing(RenderState.frame);
        EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(p);
        // Both events are already cancelled, so with any other renderer no hand is drawn this
        // frame.
        if (!(renderer instanceof PlayerRenderer playerRenderer)) return;
        double[] c = cycle(p, event.getPartialTick());
        int lost = Combat.lostLimbs(p); // a lost arm draws no hand
        // The swinging hand maps to a side: MAIN_HAND is the main arm, otherwise the opposite one.
        HumanoidArm swingArm = p.swingingArm == InteractionHand.MAIN_HAND ? p.getMainArm() : p.getMainArm().getOpposite();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        for (HumanoidArm arm : HumanoidArm.values()) {
            boolean right = arm == HumanoidArm.RIGHT;
            BodyRegion region = right ? BodyRegion.RIGHT_ARM : BodyRegion.LEFT_ARM;
            // lost is a bitmask over body regions; a set bit for this arm's region skips it.
            if ((lost & region.bit()) != 0) continue;
            // the two hands counter-phase half a stroke
            double[] a = arm(c[0] + (right ? 0 : Math.PI), c[1]);
            // f mirrors every x translation and sideways rotation for the left arm.
            float f = right ? 1 : -1;
            float[] o = handOffset(a[0], a[1]);
            ItemStack held = arm == p.getMainArm() ? p.getMainHandItem() : p.getOffhandItem();
            // Only the arm that swung gets the attack progress. Its square root, root, drives the
            // sideways and vertical terms below, while swing itself drives the forward one.
            float swing = arm == swingArm ? p.getAttackAnim(event.getPartialTick()) : 0f;
            float root = Mth.sqrt(swing);
            // Each arm's transforms are pushed and popped so they do not carry over to the other
            // arm.
            ps.pushPose();
            if (held.isEmpty()) {
                // bare arm: vanilla-style arm transform with the crawl offsets and swing folded in
                ps.translate(f * (0.64f - o[0] - 0.3f * Mth.sin(root * (float) Math.PI)),
                        -0.6f + o[1] + 0.4f * Mth.sin(root * ((float) Math.PI * 2)),
                        -0.72f + o[2] - 0.4f * Mth.sin(swing * (float) Math.PI));
                ps.mulPose(Axis.YP.rotationDegrees(f * 45));
                ps.mulPose(Axis.YP.rotationDegrees(f * Mth.sin(root * (float) Math.PI) * 70));
                ps.mulPose(Axis.ZP.rotationDegrees(f * Mth.sin(swing * swing * (float) Math.PI) * -20));
                ps.mulPose(Axis.ZP.rotationDegrees(f * o[3]));
                ps.translate(f * -1, 3.6f, 3.5f);
                ps.mulPose(Axis.ZP.rotationDegrees(f * 120));
                ps.mulPose(Axis.XP.rotationDegrees(200));
                ps.mulPose(Axis.YP.rotationDegrees(f * -135));
                ps.translate(f * 5.6f, 0, 0);
                OtherHands.ownArm(() -> Gfx.playerHand(playerRenderer, ps, buffers, light, p, right));
            } else {
                ps.translate(f * -0.4f * Mth.sin(root * (float) Math.PI),
                        0.2f * Mth.sin(root * ((float) Math.PI * 2)),
                        -0.2f * Mth.sin(swing * (float) Math.PI));
                // The swing offset above is applied first, then the crawl position and roll from
                // handOffset.
                ps.translate(f * (0.56f - o[0]), -0.52f + o[1], -0.72f + o[2]);
                ps.mulPose(Axis.ZP.rotationDegrees(f * o[3]));
                // the attack rotation only while swinging
                if (swing > 0) {
                    float s1 = Mth.sin(swing * swing * (float) Math.PI);
                    ps.mulPose(Axis.YP.rotationDegrees(f * (45 + s1 * -20)));
                    ps.mulPose(Axis.ZP.rotationDegrees(f * Mth.sin(root * (float) Math.PI) * -20));
                    ps.mulPose(Axis.XP.rotationDegrees(Mth.sin(root * (float) Math.PI) * -80));
                    ps.mulPose(Axis.YP.rotationDegrees(f * -45));
                }
                // The !right argument marks the left hand for the item renderer.
                mc.getEntityRenderDispatcher().getItemInHandRenderer()
                        .renderItem(p, held,
                                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                                !right, ps, buffers, light);
            }
            ps.popPose();
        }
    }

    /** Whether a library is supplying the player's arm animation. */
    private static boolean handsAnimated(Player p, float partialTick) {
        return EfCrawlArms.pose(p, partialTick) != null || CrawlSwings.animatedByLibrary(p);
    }

    /** First person camera bob while crawling, when bobbing is enabled: adds {@link #headBob} to the
     * camera's roll and pitch. */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // No bob in third person, when not crawling, or when Comfort.bobbing() is off; the angles
        // are added on top of what the event already holds.
        if (p == null || !mc.options.getCameraType().isFirstPerson() || !crawls(p) || !Comfort.bobbing()) return;
        double[] c = cycle(p, (float) event.getPartialTick());
        float[] bob = headBob(c[0], c[1]);
        event.setRoll(event.getRoll() + bob[0]);
        event.setPitch(event.getPitch() + bob[1]);
    }

    /** The view bob while crawling: {@code [roll, pitch]} degrees, on the same cycle that paddles the
     * hands; the pitch runs at twice the roll's rate. */
    static float[] headBob(double phase, double move) {
        double m = Math.max(0, Math.min(1, move));
        // Example, move 1: phase π/2 gives roll 0.6 and pitch 0, since the pitch's doubled phase
        // lands on π.
        return new float[]{(float) (Math.sin(phase) * 0.6 * m),
                (float) (Math.sin(2 * phase) * 0.25 * m)};
    }

}
