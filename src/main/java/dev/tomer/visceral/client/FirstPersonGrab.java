/*
 * Replaces the vanilla first-person hand pass with posed arms while the local player grabs, holds
 * a fist out, claps, or has just thrown. onRenderHand steps shared static state once per rendered
 * frame, then takes the strongest of the eased hold weight, the throw push and the clap as the
 * pose envelope. When that envelope is visible it cancels the vanilla pass and draws each held
 * item lowered out of view, plus each posed arm. step eases the aim towards the grip point, the
 * strain, the lagging sway and the throw wind-up, all scaled by the frame's time step.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.event.RenderHandEvent;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The local player's arms in first person while grabbing, holding a fist out,
 * clapping, or just after a throw.
 *
 * <p>The math lives in {@link GrabHands}; this is the render hook and the
 * per-frame state: the eased pose envelope, the aim towards the grip point,
 * the sway that lags behind it, the strain of the load, and the throw's
 * wind-up.
 */
final class FirstPersonGrab {
    private FirstPersonGrab() {}
    private static double weight; // 0..1 eased — holding or fist out
    /**
     * Negative until the first step, which therefore uses a zero time step.
     */
    private static double last = -1; // time of the last step
    private static long drawnFrame = -1; // the frame the state last stepped on
    private static double aimX, aimY; // lean towards the grip point
    private static double lagX, lagY; // the aim's lagging follow, for sway
    private static double strain;  // 0..1 eased — how hard we're pulling
    private static double wind;    // 0..1 eased — how far back the throw is cocked
    /** When the hands last let go. */
    private static double thrownAt = -10;
    private static GrabHands.Hands hands = GrabHands.Hands.BOTH; // which arms the pose uses
    private static double shown; // the envelope of the last drawn frame
    private static long shownFrame = -1; // the frame that envelope is from

    /** Whether the envelope was visible on one of the last two frames. */
    static boolean showing() { return shown > 0.01 && RenderState.frame - shownFrame <= 2; }
    /** The hands let go — start the throw's motion. */
    static void thrown() { thrownAt = RenderState.now(); GrabArms.thrown(thrownAt); }

    /** Draws the arms at the camera in place of the vanilla hand pass. The state
     *  steps once per frame; the vanilla pass is cancelled on every hand pass,
     *  but the arms are drawn only on the first.
     *
     *  <p>A bare-handed main-hand swing with no hold, throw push or clap is left
     *  to vanilla and resets the envelope. */
    static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer p = mc.player;
        if (p == null || OtherHands.takenOver()) return; // not ours to draw
        double now = RenderState.now();
        // A scaled player's hands move on stretched time.
        double slow = GiantHands.handTime(GiantHands.scale(p));
        GrabArms.Hold hold = GrabArms.own();
        boolean grabbing = hold != null;
        // The fist and the clap are only considered when not grabbing.
        boolean threating = !grabbing && HeroPose.fistOut(p);
        double clap = grabbing ? 0.0 : HeroPose.clapNow(p);
        // One world frame can have several first-person hand passes; step the state
        // only on the first.
        boolean firstPass = drawnFrame != RenderState.frame;
        // Without this guard, the eases would advance once per hand pass and run faster than real
        // time.
        if (firstPass) {
            drawnFrame = RenderState.frame;
            // The gap is capped at 0.1 before scaling, so a hitch cannot jump the eases. For
            // example, a 0.5 stall with slow 2 becomes 0.1 / 2 = 0.05.
            double dt = last < 0 ? 0 : Math.min(0.1, now - last) / slow;
            last = now;
            weight = GrabHands.ease(weight, grabbing || threating, dt);
            step(mc, dt, now); // aim, sway, strain, throw-wind
        }
        // The throw's push rides the arms after the hands let go.
        double release = GrabHands.throwPush((now - thrownAt) / slow);
        // The strongest of the three wins, so the pose stays up while any one is active. For
        // example, an eased weight of 0.3 with a push of 0.7 and no clap gives k = 0.7.
        double k = Math.max(Math.max(GrabHands.eased(weight), release), clap);
        // Recorded before any early return, so showing reflects the envelope even on frames where
        // nothing is drawn.
        shown = k; shownFrame = RenderState.frame;
        // When none of the three applies, the previous hands value is kept, so a fading pose keeps
        // its arms.
        if (grabbing) hands = hold.hands();
        else if (clap > 0) hands = GrabHands.Hands.BOTH;
        else if (threating) hands = HeroPose.oneHand(p);
        // Arms whose limbs are lost are removed from the pose through the lost-limb bits.
        GrabHands.Hands arms = hands.and(GrabHands.arms(Combat.lostLimbs(p)));
        // A disabled setting, a faint envelope, scoping, or no remaining arm all leave the vanilla
        // pass alone.
        if (event.isCanceled() || !(Boolean) VisceralConfig.CLIENT.grabArmPose.get()
                || k < 0.01 || p.isScoping() || !arms.any()) return;
        // A bare-handed main-hand swing: let vanilla draw it.
        if (!grabbing && clap <= 0 && release <= 0 && event.getHand() == InteractionHand.MAIN_HAND
                && event.getSwingProgress() > 0) {
            // Zeroing weight and shown drops the pose at once instead of easing it out.
            weight = 0; shown = 0; return;
        }
        // Cancelled on every pass, so no later pass draws vanilla hands under the posed arms.
        event.setCanceled(true);
        if (!firstPass) return; // cancelled again, but drawn only once per frame
        OtherHands.drawing(RenderState.frame);
        // Without a PlayerRenderer, nothing is drawn, even though the vanilla pass has already
        // been cancelled.
        if (!(mc.getEntityRenderDispatcher().getRenderer(p)
                instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer renderer)) return;
        // The hands tremble under strain, unless reduced motion is on.
        double tremble = GrabHands.tremble(strain, VisceralConfig.CLIENT.reducedMotion.get());
        double sx = GrabHands.sway(aimX, lagX, strain);
        double sy = GrabHands.sway(aimY, lagY, strain);
        // Equip progress is read only from a main-hand event; on any other event nothing is
        // lowered by it.
        float eq = event.getHand() == InteractionHand.MAIN_HAND ? event.getEquipProgress() : 0.0f;
        HumanoidArm mainArm = p.getMainArm();
        var ps = event.getPoseStack();
        var buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        // Each arm: its held item, lowered as the pose rises, then the arm itself
        // if the pose uses that arm.
        for (int i = 0; i < 2; i++) {
            boolean right = i == 0;
            HumanoidArm arm = right ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            boolean isMain = arm == mainArm;
            ItemStack held = isMain ? p.getMainHandItem() : p.getOffhandItem();
            float s = right ? 1 : -1;
            if (!held.isEmpty()) {
                // The item drops out of view while its arm is posed.
                float lift = right ? (arms.right() ? 1f : 0f) : (arms.left() ? 1f : 0f);
                // The drop reaches its full 0.6 once k is 0.6; for example, k = 0.3 gives 0.6
                // times eased(0.5).
                lift *= (float) (0.6 * GrabHands.eased(Math.min(1.0, k / 0.6)));
                ps.pushPose();
                ps.translate(s * 0.56f, -0.52f - (isMain ? eq : 0f) * 0.6f - lift, -0.72f);
                mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(p, held,
                        right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                        !right, ps, buffers, light);
                ps.popPose();
            }
            if (!(right ? arms.right() : arms.left())) continue;
            boolean rests = isMain && held.isEmpty();
            // An empty main hand stays at full height; any other arm starts 0.6 low and rises into
            // view as k eases to 1.
            float rise = rests ? 0f : (float) (0.6 * (1 - GrabHands.eased(k)));
            float[] o = GrabHands.firstPerson(right, arms, k, aimX, aimY, sx, sy, wind, release, strain);
            double t = now / slow + i * 2.3; // a small stagger de-syncs the hands
            // Two sines per axis at unrelated rates give an irregular jitter, scaled by tremble,
            // which is computed with the reduced-motion setting.
            float jx = (float) (tremble * Math.sin(t * 41.0) * Math.sin(t * 13.7));
            float jy = (float) (tremble * Math.sin(t * 37.0 + 1.3) * Math.cos(t * 17.1));
            o[0] += jx;
            o[1] += jy - (isMain ? eq : 0f) * 0.6f - rise;
            ps.pushPose();
            // The adapter passes the PoseStack's translate and rotate to GrabHands as plain
            // callbacks.
            GrabHands.placeArm(new GrabHands.Pose() {
                public void translate(double x, double y, double z) { ps.translate(x, y, z); }
                public void rotate(org.joml.Quaternionf q) { ps.mulPose(q); }
            }, right, o);
            // The arm is drawn inside OtherHands.ownArm, so that hook sees the draw as the local
            // player's own arm.
            OtherHands.ownArm(() -> Gfx.playerHand(renderer, ps, buffers, light, p, right));
            ps.popPose();
        }
    }

    /** Once per frame: the aim towards the grip point, the strain, the sway lag
     *  and the throw's wind-up. */
    private static void step(Minecraft mc, double dt, double now) {
        Vector3d them = GrabArms.ownGrip();
        double wantX = 0, wantY = 0;
        if (them != null) {
            Camera cam = mc.gameRenderer.getMainCamera();
            Vector3d toThem = new Vector3d(them).sub(cam.getPosition().x, cam.getPosition().y, cam.getPosition().z);
            // Near-zero vectors are skipped, so normalize never divides by zero and the aim target
            // stays at 0.
            if (toThem.lengthSquared() > 1e-6) {
                toThem.normalize();
                Vector3f left = cam.getLeftVector();
                Vector3f up = cam.getUpVector();
                // The negated dot with the left vector gives how far right the grip lies; it is
                // halved and clamped to ±0.2, and the vertical to ±0.15. For example, a grip
                // straight to the right gives 0.5, clamped to 0.2.
                wantX = Math.max(-0.2, Math.min(0.2,
                        -(toThem.x * left.x() + toThem.y * left.y() + toThem.z * left.z()) * 0.5));
                wantY = Math.max(-0.15, Math.min(0.15,
                        (toThem.x * up.x() + toThem.y * up.y() + toThem.z * up.z()) * 0.5));
            }
        }
        // The blend factor is capped at 1, so a long step lands on the target instead of
        // overshooting; for example, dt = 0.05 moves the aim 40% of the way.
        double k = Math.min(1, dt * 8);
        aimX += (wantX - aimX) * k;
        aimY += (wantY - aimY) * k;
        double lift = GripIndicator.load();
        // A dash strains the arms too.
        double pull = Math.max(Math.max(0, lift), HeroFlight.dash() * 0.6);
        strain = GrabHands.follow(strain, pull, 6.0, dt);
        // The sway's rate depends on the strain.
        double rate = GrabHands.swayRate(strain);
        // The lag chases the eased aim, not the raw target, and the sway is computed from the gap
        // between them.
        lagX = GrabHands.follow(lagX, aimX, rate, dt);
        lagY = GrabHands.follow(lagY, aimY, rate, dt);
        // The throw's wind-up follows the eased throw charge.
        double want = GetUpStages.ease(ThrowCharge.charge(now));
        wind = GrabHands.windStep(wind, want, dt);
    }
}
