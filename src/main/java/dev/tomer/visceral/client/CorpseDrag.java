/*
 * Keeps the client's hold on one ragdoll corpse at a time. Input ticks pick a body along the view
 * ray and pin a local point of it to a world target. Each frame, a damped spring moves that target
 * in front of the eyes, or along the jaw when the mouth keys pull. The hold ends in a plain
 * release, a throw, a push or a drop into the mouth. All state is static and shared: held and grip
 * are set together in hold and cleared together in letGo or coLetGo, and most members return early
 * when either is null. When another player holds the same server-kept body, coHeld switches from
 * local simulation to sending rate-limited grip packets. tickInput handles the latch and throw
 * clicks every tick, update runs every frame, and span and stepped bracket the physics steps.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.GrabStrength;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.net.CoGripPacket;
import dev.tomer.visceral.net.GrabMobPacket;
import dev.tomer.visceral.physics.HandShare;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Gear;
import dev.tomer.visceral.platform.ModList;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;
import dev.tomer.visceral.tether.BodyTether;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Client-side picking, grabbing, dragging and throwing of ragdoll corpses. */
final class CorpseDrag {

    /**
     * The corpse being dragged; always set and cleared together with grip, and null whenever
     * nothing is held.
     */
    @Nullable private static Corpse held;
    /**
     * Pin tying a local point of one rigid body to a world target; update moves grip.world each
     * frame, and the pin is only in the ragdoll's pin list while not coHeld.
     */
    @Nullable private static Pin grip;
    /**
     * Hold distance out along the view, taken from the pick's ray distance through
     * GrabMath.holdDistance and multiplied each frame by the throw charge wind-up.
     */
    private static double distance;

    // Where the grip sat relative to the head when it left the mouth, kept in head space so it moves with the head.
    private static double lipAt = -1;
    /**
     * Head-space offset along right, up and forward from the hinge, filled by toLip; only read
     * while lipAt is zero or more, since -1 marks no linger.
     */
    private static final Vector3d lip = new Vector3d();
    /**
     * Whether the previous frame had a mouth goal; when it goes from true to false, update anchors
     * a linger at the body's current end.
     */
    private static boolean wasAtMouth;
    /** How long a body stays calmed after being near or in the mouth. */
    static final double MOUTH_CALM_SECONDS = 1.5;
    /**
     * Copy of lip taken when a draw starts, so the draw path begins at a point that moves with the
     * head; null when no linger was running at that moment.
     */
    @Nullable private static Vector3d drawnFrom;

    /** Keep the held body lingering at its current spot, with {@code left} seconds of the linger still to run. */
    static void lingerHere(double left) {
        // Player is read first because every guard below needs it alongside held and grip.
        LocalPlayer player = Minecraft.getInstance().player;
        if (held == null || grip == null || player == null) return;
        // Anchors the current grip target rather than the body end, so the linger starts where the
        // hand goal already is.
        toLip(player, player.getEyePosition(RenderState.partialTick), grip.world);
        // toLip stamped lipAt with now, and this line backdates it. Example: left 0.5 gives now
        // minus 1.0, so the linger is treated as one second in. Any left of 1.5 or more gives no
        // backdating.
        lipAt = RenderState.now() - Math.max(0, MOUTH_CALM_SECONDS - left);
    }

    /** Re-anchor a running linger at where the grip's body end is now. */
    static void stayHere() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only acts while a linger is running; with lipAt at -1 there is no anchor to move.
        if (held == null || grip == null || player == null || lipAt < 0) return;
        // Uses the grip's end on the body, not the target, so the anchor matches where the body
        // actually sagged to.
        toLip(player, player.getEyePosition(RenderState.partialTick), grip.end(new Vector3d()));
    }

    /** Store where {@code at} sits in the head right now, so the move carries it along. */
    private static void toLip(LocalPlayer player, Vec3 eye, Vector3d at) {
        var head = JawSolids.head(player, RenderState.partialTick);
        // JawMath.local expresses the world point in the head's axes and returns the three
        // coordinates as an array.
        double[] l = JawMath.local(head, at.x, at.y, at.z);
        lip.set(l[0], l[1], l[2]);
        // Starts or restarts the linger clock that update's GrabMath.lingerShare measures from.
        lipAt = RenderState.now();
        CarnivoreClient.clampOn(player, 1.5);
    }

    /** World point of a head-space spot. */
    private static Vector3d fromHead(LocalPlayer player, Vector3d l, float partial) {
        // Inverse of toLip: hinge plus l.x along right, l.y along up and l.z along forward. For
        // example, l of (0, 0, 0.3) lands 0.3 ahead of the hinge, wherever the head now points.
        var head = JawSolids.head(player, partial);
        return new Vector3d(head.hinge())
                .fma(l.x, head.right()).fma(l.y, head.up()).fma(l.z, head.forward());
    }
    /**
     * Time of the last hold refresh packet for a downed body; hold resets it to -1 so the first
     * frame sends at once.
     */
    private static double lastHold = -1;
    /** How fast the grip moved since last frame, and the smoothed hand velocity from it. */
    private static final Vector3d gripVel = new Vector3d(), handVel = new Vector3d();
    /**
     * Time of the previous frame update; the gap to now becomes dt, clamped to the range 0.001 to
     * 0.1.
     */
    private static double lastTime = -1;
    /** The item held when the grab began; switching away from it drops the body. */
    @Nullable private static Item heldWith;
    /**
     * The key that made this grab, checked alongside the item. Empty-handed is the common
     * case and the item never tells two empty keys apart.
     */
    @Nullable private static KeyMapping heldKey;
    /** Where in the mouth the held body is headed: 0 for nowhere, or DRAWN or TOSSED. */
    private static int mouth;
    /**
     * DRAWN follows the jaw's draw timing, and TOSSED follows a fixed TOSS_SECONDS arc from
     * mouthFrom.
     */
    static final int DRAWN = 1, TOSSED = 2;

    /**
     * Zeroes both hand velocities so a following letGo computes its release kick without any hand
     * motion.
     */
    private static void stillHand() {
        gripVel.zero();
        handVel.zero();
    }
    /**
     * Grip target at the moment a draw or toss began; the toss path in mouthGoal starts here.
     */
    private static final Vector3d mouthFrom = new Vector3d();
    /**
     * Time the current draw or toss began; mouthArrived and mouthGoal measure elapsed time from
     * it.
     */
    private static double mouthSince;
    /**
     * Running upward offset that makes up for sag while the grip is firm at the mouth or lip; it
     * is reset to 0 on any other frame.
     */
    private static double mouthLift;

    /** Timing of a toss into the mouth. */
    static final double TOSS_SECONDS = 0.4, TOSS_ARC = 0.35;

    /** Padding on each body's box when picking, and how near a missing ray may pass to still pick. */
    static final double PAD = 0.12, NEAR_RADIUS = 0.3;

    /** Whether the grab key must come up before another grab is allowed. */
    private static final GrabInput.Latch LATCH = new GrabInput.Latch();
    /** A body we let go is not grabbed straight back while the key is still held. */
    private static final GrabInput.Thrown THROWN = new GrabInput.Thrown();

    // ---------- co-held with another player ----------

    /**
     * The grip is on a body the server keeps and another player holds too: the server moves it,
     * and we only send where our grip wants it.
     */
    private static boolean coHeld;
    /**
     * Starting far in the past makes the first grip packet go out without waiting for CO_EVERY.
     */
    private static double coSentAt = -10;
    /** Grip updates are sent at most 15 times a second. */
    private static final double CO_EVERY = 1.0 / 15;
    /** The throw velocity sent with the let-go. */
    private static final Vector3d coThrow = new Vector3d();
    /** Scratch vector for where the grip's body end currently is. */
    private static final Vector3d coPoint = new Vector3d();

    /**
     * Static-only holder; never instantiated.
     */
    private CorpseDrag() {}

    // ---------- empty hand ----------

    /** Whether the Epic Fight attack key was looked up yet. */
    private static boolean efKeyTried;

    /** Epic Fight's attack key, or null when it is absent. */
    @Nullable private static KeyMapping efKey;

    /** Stiffness the held body is driven with while held, before any slack is added to it. */
    private static double firmCompliance;

    /**
     * Free to grab with: an empty hand, or an item with no use animation, no use duration, not
     * edible and not a block. Such an item only frees the hand while sneaking or when it is a tool.
     */
    static boolean handFree(ItemStack stack, boolean sneaking) {
        // An empty hand is always free, sneaking or not.
        if (stack.isEmpty()) return true;
        // Any item with a use animation, a use duration, food or a block never frees the hand,
        // even while sneaking.
        if (stack.getUseAnimation() != UseAnim.NONE
                || Stacks.useDuration(stack, Minecraft.getInstance().player) > 0
                || Stacks.edible(stack)
                || stack.getItem() instanceof BlockItem) return false;
        Item item = stack.getItem();
        // The remaining plain items free the hand only while sneaking, or at any time when Gear
        // calls them a tool.
        return sneaking || Gear.isTool(item);
    }

    /** Whether the player can hold a body: alive, not spectating, not downed, not dying and not surging. */
    static boolean canHold(LocalPlayer player) {
        // Checked both when grabbing and on every frame of a hold, so becoming downed, dying or
        // surging drops the body.
        return player.isAlive() && !player.isSpectator() && !Knockdowns.isDowned(player)
                && !Dying.isDying(player) && !HeroSerum.surging(player);
    }

    // ---------- input ----------

    static void tickInput() {
        // Runs every tick, whether or not anything is held.
        Minecraft mc = Minecraft.getInstance();
        // Always advanced, even while nothing is held, so the latch sees every key change.
        LATCH.tick(grabKeyDown(mc));
        // With no corpse, living grab, foreign grab or living draw, there is nothing to throw, so
        // any pending charge is dropped.
        if (held == null && !LivingGrab.active() && !ForeignGrab.active() && !CarnivoreKeys.drawingLiving()) {
            ThrowCharge.cancel();
            return;
        }
        // Attack clicks, and Epic Fight's attack key, throw whatever is held.
        boolean clicked = false;
        while (mc.options.keyAttack.consumeClick()) clicked = true;
        KeyMapping ef = efAttackKey();
        // The optional mod's attack key is drained the same way, when efAttackKey found one.
        if (ef != null) while (ef.consumeClick()) clicked = true;
        if (clicked) {
            // While throwToMouth is on, the clicks are swallowed without throwing anything.
            if (!CarnivoreKeys.throwToMouth()) {
                // With charging enabled, a click only starts the charge, and the block below
                // resolves it. Otherwise a held corpse is thrown at once, then a foreign grab
                // clicked, then a living grab tossed.
                if (held != null && ThrowCharge.enabled()) ThrowCharge.begin(RenderState.now());
                else if (held != null) toss();
                else if (ForeignGrab.active()) ForeignGrab.click();
                else LivingGrab.toss();
            }
            // Marks both keys up, so the press that threw is not also seen as a held attack.
            mc.options.keyAttack.setDown(false);
            if (ef != null) ef.setDown(false);
        }
        // A running throw charge is polled every tick and throws once released.
        if (held != null && ThrowCharge.charging()) {
            // wound is the charge gathered so far; poll returns a negative value while the key is
            // still held and the power once it is released.
            double wound = ThrowCharge.charge(RenderState.now());
            double power = ThrowCharge.poll(RenderState.now(), ThrowCharge.attackHeld(mc, ef));
            // A hero's own bound body throws with the wound-up charge instead of the polled power.
            if (power >= 0) toss(HeroHold.ownBound() ? wound : power);
        } else if (ForeignGrab.active() && ThrowCharge.charging()) {
            double power = ThrowCharge.poll(RenderState.now(), ThrowCharge.attackHeld(mc, ef));
            if (power >= 0) ForeignGrab.toss(power);
        }
    }

    /** Epic Fight's attack key, looked up once by reflection; null when the mod is absent or the lookup fails. */
    @Nullable
    static KeyMapping efAttackKey() {
        // efKeyTried is set before the lookup, so a missing mod or a failed lookup is never
        // retried.
        if (!efKeyTried) {
            efKeyTried = true;
            // ModList.get() is checked for null before asking whether the mod id is loaded.
            if (ModList.get() != null && ModList.get().isLoaded("epicfight")) {
                try {
                    // Reads the public static field ATTACK reflectively, so nothing here links
                    // against the mod's classes.
                    Object k = Class.forName("yesman.epicfight.client.input.EpicFightKeyMappings")
                            .getField("ATTACK").get(null);
                    // A field that holds anything other than a KeyMapping counts as absent.
                    efKey = k instanceof KeyMapping km ? km : null;
                } catch (Throwable t) {
                    LogOnce.warn("Epic Fight attack key for throwing bodies (now off)", t);
                    efKey = null;
                }
            }
        }
        return efKey;
    }

    /** Whether either grab key is held, directly or through the throw-charge gesture. */
    private static boolean grabKeyDown(Minecraft mc) {
        // Either binding counts, so a grab made with one key stays latched until both are up.
        return down(mc, BodyKeys.drag()) || down(mc, BodyKeys.grab());
    }

    private static boolean down(Minecraft mc, KeyMapping key) {
        // ThrowCharge.held can report the key as down even when isDown() does not.
        return key.isDown() || ThrowCharge.held(mc, key);
    }

    /** Whether a body was just let go and may not be grabbed back yet. */
    static boolean justThrown(int id) {
        // THROWN pairs the entity id with a time, so the block lapses on its own.
        return THROWN.blocks(id, RenderState.now());
    }

    /** Marks a body as just let go, so {@link #justThrown} blocks it. */
    static void noteThrown(int id) {
        THROWN.note(id, RenderState.now());
    }
    /**
     * Spring position that trails the wanted point each frame; the grip target then follows this
     * point, not the goal directly.
     */
    private static final Vector3d softGrip = new Vector3d();
    /**
     * Velocity of that spring; it is also blended into the gripped body's velocity early in a
     * hold.
     */
    private static final Vector3d softVel = new Vector3d();

    static void toss() {
        // A full-strength throw, as used by a single click with no charge.
        toss(1);
    }

    /** Throw the held body along the view, scaled by {@code fraction} of a full throw. */
    static void toss(double fraction) {
        Minecraft mc = Minecraft.getInstance();
        // With nothing to throw, the call becomes a plain release, so the state is still cleared.
        if (held == null || grip == null || mc.player == null) { release(); return; }

        // A hero's bound body is launched by the hero hold itself.
        if (HeroHold.ownBound()) {
            // HeroHold.launch moves the body itself, and letGo's heroThrown branch then only
            // unpins it and skips the release kick.
            HeroHold.launch(held, fraction);
            stillHand();
            mc.player.swing(InteractionHand.MAIN_HAND);
            FirstPersonGrab.thrown();
            letGo(true, true);
            return;
        }

        Vec3 look = mc.player.getViewVector(1);
        // Adds 0.25 upward before normalising, so throws arc up. Example: a level look of (1, 0,
        // 0) becomes about (0.970, 0.243, 0), roughly 14 degrees up.
        Vector3d dir = new Vector3d(look.x, look.y + 0.25, look.z).normalize();
        // Speed comes from how heavy the body feels to this hand and the holder's scale. fraction
        // is clamped to the range 0.1 to 1, so a charge of 0.05 still throws at 10 percent.
        double speed = GrabMath.tossSpeed(GrabMath.felt(heldMass(), carry()), handScale())
                * Math.max(0.1, Math.min(1.0, fraction));
        // Volume is 0.25 plus 0.05 per unit of speed, capped at 1, and pitch is 0.8 plus up to
        // 0.4. At speed 10 that gives volume 0.75 and pitch 1.05.
        Sounds.play(grip.world, "grab.throw", (float) Math.min(1.0, 0.25 + speed * 0.05),
                (float) (0.8 + Math.min(0.4, speed * 0.025)));

        if (coHeld) {
            // The server moves the body, so the throw velocity is sent with the let-go.
            coThrow.set(dir).mul(speed);
            mc.player.swing(InteractionHand.MAIN_HAND);
            FirstPersonGrab.thrown();
            letGo(true);
            return;
        }

        // Throw only the grabbed island; loose pieces keep their own velocity.
        boolean[] piece = held.ragdoll.island(grip.body);
        for (RigidBody b : held.ragdoll.bodies) {
            // Disabled bodies are skipped; each body in the island gains speed times the
            // direction.
            if (!b.disabled && Ragdoll.in(piece, b)) b.vel.fma(speed, dir);
        }
        // The gripped body gets an extra half, so it leaves at 1.5 times the island's added speed
        // and leads the throw.
        grip.body.vel.fma(speed * 0.5, dir);
        // Zeroes hand velocity so letGo's release kick adds nothing on top of the throw.
        stillHand();
        held.startFlight(RenderState.now());
        // Takes the later of the existing fast-flight end and the one this speed calls for, so an
        // earlier long window is never shortened.
        held.fastFlightUntil = Math.max(held.fastFlightUntil,
                GrabThrows.fastUntil(speed, RenderState.now()));
        mc.player.swing(InteractionHand.MAIN_HAND);
        FirstPersonGrab.thrown();
        letGo(true);
    }

    /** The holder's body scale. */
    static double handScale() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Scale of the local player, which may have a size set.
        return BodySize.scale(player);
    }

    /** The holder's reach now, so picking tracks the body that is there. */
    static double handReach() {
        // Recomputed on each call, so a change in size during a hold changes the reach at once.
        return SizeMath.handReach(handScale());
    }

    /**
     * Starts far in the past so the first push is never throttled.
     */
    private static double pushAskedAt = -10;

    /** Minimum seconds between two push requests. */
    private static final double PUSH_ASK_GAP = 0.5;

    /** Ask the server to push the held or grabbed body away. */
    static void push() {
        Minecraft mc = Minecraft.getInstance();
        double now = RenderState.now();
        // The held corpse wins; otherwise the living grab's target is used, and a negative id
        // means nothing to push.
        int id = held != null ? held.entity.getId() : LivingGrab.targetId();
        // Pushing needs the server mod and is throttled to once per PUSH_ASK_GAP. Example: asking
        // at 3.0 and again at 3.3 drops the second request.
        if (mc.player == null || id < 0 || !ClientNet.serverHasMod()
                || now - pushAskedAt < PUSH_ASK_GAP) return;
        pushAskedAt = now;
        // Action code 5 with a zero vector; the server answers through pushed with the velocity to
        // apply.
        ClientNet.send(new GrabMobPacket(id, (byte) 5, 0, 0, 0));
    }

    /** The server confirmed a push with velocity {@code v}: apply it to the held island and let go. */
    static void pushed(int id, Vector3d v) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The shove applies only if the same corpse is still held and not hero-bound; otherwise
        // the living grab gets a chance to take it.
        if (held != null && held.entity.getId() == id && grip != null && !HeroHold.bound(held)) {
            // Same shape as the throw above: the grabbed island takes the shove, loose parts do not.
            boolean[] piece = held.ragdoll.island(grip.body);
            for (RigidBody b : held.ragdoll.bodies) {
                // The server's velocity is added whole to every enabled body in the island, with
                // no extra share for the gripped part.
                if (!b.disabled && Ragdoll.in(piece, b)) b.vel.add(v);
            }
            stillHand();
            held.startFlight(RenderState.now());
            mc.player.swing(InteractionHand.MAIN_HAND);
            FirstPersonGrab.thrown();
            letGo(true);
        } else if (LivingGrab.pushed(id)) {
            mc.player.swing(InteractionHand.MAIN_HAND);
            FirstPersonGrab.thrown();
        }
    }

    // ---------- picking ----------

    record Pick(Corpse corpse, RigidBody body, double t, Vector3d local) {
        /**
         * Recomputed from the body's current pose, so it follows the body after the pick.
         */
        Vector3d world() {
            return body.localToWorld(local, new Vector3d());
        }
    }

    /** Nearest body a ray hits among the corpses that pass the filter. */
    @Nullable
    static Pick pick(Vector3d origin, Vector3d dir, double limit, Predicate<Corpse> allowed) {
        // Allows the near-miss fallback and leaves out corpses already held.
        return pick(origin, dir, limit, allowed, true);
    }

    /**
     * @param nearFallback whether a ray that hits nothing may still pick the body it passes closest to
     */
    @Nullable
    static Pick pick(Vector3d origin, Vector3d dir, double limit, Predicate<Corpse> allowed, boolean nearFallback) {
        // Leaves out corpses someone already holds.
        return pick(origin, dir, limit, allowed, nearFallback, false);
    }

    /**
     * @param withHeld whether corpses that are already held may be picked
     */
    @Nullable
    static Pick pick(Vector3d origin, Vector3d dir, double limit, Predicate<Corpse> allowed,
            boolean nearFallback, boolean withHeld) {
        Corpse best = null;
        RigidBody bestBody = null;
        // Starting at limit means only entries closer than the limit can win.
        double bestT = limit;
        // A miss can still mean "you are standing next to it", so remember the closest-approach
        // fallback too, and only use it if nothing was hit directly.
        Corpse near = null;
        RigidBody nearBody = null;
        // Starting at NEAR_RADIUS means the fallback only takes bodies the ray passes within 0.3
        // of.
        double nearDist = NEAR_RADIUS;
        double nearT = 0;
        for (Corpse c : RagdollManager.get().corpses()) {
            // Skips invalid corpses, held ones unless withHeld allows them, and those the caller's
            // filter rejects.
            if (c.invalid || (c.held && !withHeld) || !allowed.test(c)) continue;
            for (RigidBody b : c.ragdoll.bodies) {
                if (b.disabled) continue;
                // Skip bodies well beyond the ray's reach before the box test.
                if (b.pos.distanceSquared(origin) > (limit + 2) * (limit + 2)) continue;
                // The box is padded so bodies are a little easier to hit.
                double t = PickMath.enter(origin, dir, b.pos, b.rot, b.halfExtents, PAD);
                if (t >= 0 && t < bestT) {
                    bestT = t;
                    best = c;
                    bestBody = b;
                }
                // The fallback is only tracked until the first direct hit, after which it can no
                // longer be used.
                if (best == null && nearFallback) {
                    // n[0] is how close the ray passes to the body and n[1] is the ray distance at
                    // that point.
                    double[] n = PickMath.nearest(origin, dir, limit, b.pos, b.rot, b.halfExtents);
                    if (n[0] < nearDist) {
                        nearDist = n[0];
                        nearT = n[1];
                        near = c;
                        nearBody = b;
                    }
                }
            }
        }
        // With no direct hit, the closest near miss is used, including its ray distance as t.
        if (best == null) {
            if (near == null) return null;
            best = near;
            bestBody = nearBody;
            bestT = nearT;
        }
        // Grip the body at the point where the ray entered it, so it is carried by the part you hit.
        Vector3d local = PickMath.clampInto(
                bestBody.worldToLocal(new Vector3d(origin).fma(bestT, dir), new Vector3d()), bestBody.halfExtents);
        // local was clamped into the body's unpadded box, since the padding or a near miss can put
        // the ray point outside it.
        return new Pick(best, bestBody, bestT, local);
    }

    /** Whether a grab may take a body someone already holds: only while not sneaking. */
    static boolean grabsHeld(boolean sneaking) {
        // Sneaking keeps grabs off bodies someone already holds.
        return !sneaking;
    }

    /** Whether the grab key must come up before a grab is allowed again. */
    static boolean waitingForUseUp() {
        // Reports the same latch state tryGrab checks.
        return LATCH.blocksGrab();
    }

    /**
     * Try to grab the corpse under the crosshair, falling back to a mob grab. Returns whether the
     * grab was taken.
     *
     * @param byKey whether the grab came from the grab key, which skips the free-hand check
     */
    static boolean tryGrab(boolean byKey) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A hero reaches for bodies without picking.
        if (player != null && HeroSerum.active(player)) {
            return HeroReach.take(player, BodyKeys.drag())
                    || ForeignGrab.tryGrab(true, BodyKeys.drag());
        }
        // A living entity under the crosshair blocks a corpse behind it, unless it is itself a
        // downed body or one of our tethers.
        boolean atDowned = mc.hitResult instanceof EntityHitResult ehr
                && (ehr.getEntity() instanceof LivingEntity le
                        && RagdollManager.get().corpseOf(le) != null
                        || ehr.getEntity() instanceof BodyTether);
        // Any entity under the crosshair counts as in the way unless it is a downed corpse's
        // entity or a tether.
        boolean entityInWay = mc.hitResult != null
                && mc.hitResult.getType() == HitResult.Type.ENTITY
                && !atDowned;
        // The corpse-dragging setting, a player and canHold are all required; past this point the
        // grab needs a free hand or the key, no current hold and no latch.
        if (!VisceralConfig.CLIENT.corpseDragging.get() || player == null || !canHold(player)) return false;

        // A grab that did not come from the key needs a free hand.
        if (!byKey && !handFree(player.getMainHandItem(), player.isShiftKeyDown())) return false;
        // One hand, one body.
        if (held != null || ForeignGrab.active() || LATCH.blocksGrab()) return false;

        // The eye position without partial tick, matching the vanilla crosshair target used for
        // blockDist.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        double reach = Reach.block(player);
        // Distance to the targeted block, or the full block reach when no block is targeted.
        double blockDist = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
                ? mc.hitResult.getLocation().distanceTo(eye) : reach;
        Vector3d origin = new Vector3d(eye.x, eye.y, eye.z);
        Vector3d dir = new Vector3d(look.x, look.y, look.z);
        // PAD lets a body lying against the block face still be hit. Example: reach 4.5 and a
        // block at 2.0 give a limit of 2.12.
        double limit = Math.min(reach, blockDist + PAD);
        // Rejects bodies just thrown. A downed player may be picked only by someone else, and only
        // while the server allows dragging players. Sneaking also leaves out bodies already held.
        Pick p = pick(origin, dir, limit,
                c -> !justThrown(c.entity.getId()) && (!c.knockdown || !(c.entity instanceof Player)
                        // Downed players may only be dragged by others, and only when the server allows it.
                        || c.entity != player && BodyStream.mayDragPlayers()),
                true, grabsHeld(player.isShiftKeyDown()));
        // Falls back to a mob grab when nothing was picked, or when the entity under the crosshair
        // is no farther than the picked body. entityInWay already guarantees hitResult is not
        // null.
        if (p == null || entityInWay && p.t() >= mc.hitResult.getLocation().distanceTo(eye)) {
            // No corpse on offer: try a mob grab instead.
            return ForeignGrab.tryGrab(byKey, BodyKeys.drag());
        }
        // The pick's ray distance becomes the starting hold distance, and the main-hand item and
        // drag key are recorded for the release checks.
        hold(p.corpse(), p.body(), p.local(), p.t(), player.getMainHandItem().getItem(), BodyKeys.drag());
        ClientHints.used();
        return true;
    }

    /** Grab a body the hero reached for. */
    static void heroTake(Corpse c, RigidBody body, Vector3d local, double t, KeyMapping key) {
        // Same as a picked grab, but the body, point and key come from the hero's reach.
        hold(c, body, local, t, Minecraft.getInstance().player.getMainHandItem().getItem(), key);
    }

    // The grip's positions at the last two frames, so physics steps between them can interpolate it.
    private static final Vector3d spanFrom = new Vector3d(), spanTo = new Vector3d();
    /**
     * Frame times that match spanFrom and spanTo.
     */
    private static double spanFromTime, spanToTime;
    /**
     * False until a hold has had a frame to record both ends, and always false while co-held.
     */
    private static boolean spanning;

    /** Place the grip where it was at time {@code at} between the last two frames. */
    static void span(double at) {
        // Sets the grip target to its interpolated position at time at, so each physics sub-step
        // sees the hand move smoothly between frames.
        if (spanning && held != null && grip != null && !coHeld) {
            GrabMath.spanAt(spanFrom, spanFromTime, spanTo, spanToTime, at, grip.world);
        }
    }

    /** After the physics steps, leave the grip at its latest frame position. */
    static void stepped() {
        if (spanning && held != null && grip != null && !coHeld) {
            // Restores the newest frame position after the sub-steps have run.
            grip.world.set(spanTo);
        }
    }

    private static void hold(Corpse c, RigidBody body, Vector3d local, double t, Item with, KeyMapping key) {
        // World position of the grabbed point, which becomes the pin's first target.
        Vector3d at = body.localToWorld(local, new Vector3d());
        // Cleared so the first frame starts a new span instead of interpolating from the previous
        // hold.
        spanning = false;
        heldWith = with;
        heldKey = key;
        mouth = 0;
        mouthLift = 0;
        // Remember the bodies' motion so a quick click can undo the grab.
        motionBefore = new double[c.ragdoll.bodies.size() * 6];
        for (int k = 0; k < c.ragdoll.bodies.size(); k++) {
            RigidBody b = c.ragdoll.bodies.get(k);
            int i = k * 6;
            motionBefore[i] = b.vel.x;
            motionBefore[i + 1] = b.vel.y;
            motionBefore[i + 2] = b.vel.z;
            motionBefore[i + 3] = b.angVel.x;
            motionBefore[i + 4] = b.angVel.y;
            motionBefore[i + 5] = b.angVel.z;
        }
        // Stamps the start of the hold, which the click window in letGo and the stiffness ramp in
        // update both measure from.
        heldAt = RenderState.now();
        Pin pin = new Pin(body, local, new Vector3d(at));
        // The pin never tears, however far the body lags behind the hand.
        pin.tearDistance = Double.MAX_VALUE;
        // Heavier islands follow the hand more softly.
        double lifted = c.ragdoll.islandMass(body);
        // The island mass is floored at 1 before working out compliance, so a tiny island does not
        // get an extreme value.
        pin.compliance = GrabMath.compliance(Math.max(1, lifted), carry());
        // Decided once here and rechecked every frame in update.
        coHeld = sharesWith(c);
        coSentAt = -10;
        coThrow.zero();
        // A co-held body is moved by the server, so nothing is pinned locally.
        if (!coHeld) c.ragdoll.addPin(pin);
        // Louder for heavier islands: volume is 0.3 plus 0.001 per unit of mass, capped at 0.7, so
        // mass 200 gives 0.5. Pitch varies randomly from 0.9 to 1.1.
        Sounds.play(at, "grab.grab", (float) Math.min(0.7, 0.3 + lifted * 0.001),
                0.9f + (float) Math.random() * 0.2f);
        // held and grip are assigned only after the pin exists.
        held = c;
        grip = pin;
        stillHand();
        BodyStream.handled(c);
        if (!coHeld) HeroHold.predict(c);
        BodyStream.claim(c);
        lastTime = RenderState.now();
        // Baseline stiffness; update recomputes it every frame with the combined carry of every
        // holder.
        firmCompliance = pin.compliance;
        softGrip.set(at);
        softVel.zero();
        // Forces the first hold refresh for a downed body on the first frame.
        lastHold = -1;
        distance = GrabMath.holdDistance(t, handReach());
        // Any linger or mouth state from the previous hold is dropped.
        lipAt = -1;
        wasAtMouth = false;
        // A downed body starts its rise here; skipped while co-held.
        if (c.knockdown && !coHeld) c.startFlight(lastTime);
    }

    /**
     * Whether the server keeps this body and it is held elsewhere too, so we co-hold it instead
     * of simulating it ourselves.
     */
    private static boolean sharesWith(Corpse c) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Co-holding needs the server mod, a server-kept body that someone else also holds, and a
        // player who is not a hero.
        return ClientNet.serverHasMod() && c.serverKeeps()
                && BodyStream.heldElsewhere(c) && player != null && !HeroSerum.active(player);
    }

    /** The body moves here again: take over simulating it from where the grip's end is now. */
    private static void becomeLocal() {
        double now = RenderState.now();
        // Takes over from where the body actually is, since the target was only being sent while
        // co-held.
        Vector3d at = grip.end(new Vector3d());
        grip.world.set(at); // no catching up from where a body was when we stopped watching it
        // The pin may have been marked broken elsewhere; it is revived because it is used again.
        grip.broken = false;
        softGrip.set(at);
        softVel.zero();
        stillHand();
        heldAt = now;
        lastTime = now;
        coHeld = false;
        // The contains check keeps the same pin from being added twice.
        if (!held.ragdoll.pins.contains(grip)) held.ragdoll.addPin(grip);
        // A downed body restarts its flight from now.
        if (held.knockdown) held.startFlight(now);
    }

    /** Someone else now holds the body too: stop pinning it locally and send our grip instead. */
    private static void becomeCo() {
        // Unpins locally; the same pin object stays as grip, so its local point is still sent.
        held.ragdoll.pins.remove(grip);
        coHeld = true;
        // Resetting the send time makes the first grip packet go out on the next frame.
        coSentAt = -10;
    }

    /** Send where the grip is, at most once every {@link #CO_EVERY} seconds. */
    private static void sendCoGrip(double now) {
        // CO_EVERY is about 0.067 s. Example: after a send at 2.00, a frame at 2.05 is skipped and
        // one at 2.07 sends.
        if (now - coSentAt < CO_EVERY) return;
        if (held == null || grip == null) return;
        // The part is named by its index in the bodies list, which is -1 if the body is no longer
        // listed.
        int part = held.ragdoll.bodies.indexOf(grip.body);
        // A non-finite target is never sent.
        if (part < 0 || !grip.world.isFinite()) return;
        coSentAt = now;
        // Positions are narrowed to float for the packet.
        ClientNet.send(CoGripPacket.grip(held.entity.getId(), part,
                (float) grip.local.x, (float) grip.local.y, (float) grip.local.z,
                (float) grip.world.x, (float) grip.world.y, (float) grip.world.z));
    }

    /** Whether we simulate this held body ourselves. */
    static boolean simulates(Corpse c) {
        // False while co-held, even for the held corpse, because the server moves it then.
        return held == c && !coHeld;
    }

    /** Combined carry of our hand and any other players holding the same body. */
    static double together() {
        // A holder count of zero stands for the others' carry when nothing is held.
        return HandShare.together(carry(), held == null ? 0 : CoGrips.othersCarry(held.entity.getId()));
    }

    /**
     * Grab the part of {@code c} nearest to {@code near}, if nothing is held yet. Returns whether
     * the grab was made.
     *
     * @param distance the hold distance to start from
     */
    static boolean holdBody(Corpse c, Vector3d near, double distance, @Nullable KeyMapping key) {
        // Does nothing while a body is already held or the corpse is invalid.
        if (held != null || c.invalid) return false;
        RigidBody best = null;
        double bestD = Double.MAX_VALUE;
        for (RigidBody b : c.ragdoll.bodies) {
            // Nearness is measured to body centres, not boxes; disabled bodies are skipped.
            if (!b.disabled && b.pos.distanceSquared(near) < bestD) {
                bestD = b.pos.distanceSquared(near);
                best = b;
            }
        }
        // A corpse with every body disabled cannot be grabbed.
        if (best == null) return false;
        // The near point is expressed in the chosen body's frame and clamped into its box.
        Vector3d local = PickMath.clampInto(best.worldToLocal(near, new Vector3d()), best.halfExtents);
        // The given distance stands in for the pick distance in hold.
        hold(c, best, local, distance, Minecraft.getInstance().player.getMainHandItem().getItem(), key);
        return true;
    }

    /** The corpse we hold, or null. */
    @Nullable
    static Corpse heldCorpse() {
        return held;
    }

    /** Re-anchor the grip on a body of the heaviest island near it, after its own part was lost. */
    private static boolean regrip() {
        if (held == null || grip == null) return false;
        Vector3d at = grip.world;
        // GrabMath.nearestOfMost chooses from the bodies around the old target, weighing each by
        // its island's mass.
        RigidBody body = GrabMath.nearestOfMost(held.ragdoll.bodies, at, b -> held.ragdoll.islandMass(b));
        if (body == null) return false;
        // The old pin is removed before the new one goes in. The new pin keeps the same world
        // target and compliance, so the hand goal does not jump.
        held.ragdoll.pins.remove(grip);
        Vector3d local = PickMath.clampInto(body.worldToLocal(at, new Vector3d()), body.halfExtents);
        Pin pin = new Pin(body, local, new Vector3d(at));
        pin.tearDistance = Double.MAX_VALUE;
        pin.compliance = grip.compliance;
        // Pinned only when simulated locally, as in hold.
        if (!coHeld) held.ragdoll.addPin(pin);
        grip = pin;
        return true;
    }

    /** Whether the held body may be drawn or tossed to the mouth. */
    private static boolean mouthMay() {
        // Mouth moves need a local simulation and a body not bound by a hero.
        return held != null && grip != null && !coHeld && !HeroHold.bound(held);
    }

    /** Start drawing the held body into the mouth. */
    static boolean drawToMouth() {
        // A draw cannot restart while any draw or toss is under way.
        if (!mouthMay() || mouth != 0) return false;
        // Moves a running linger to the body's actual end, so the draw starts where the body is.
        stayHere();
        // The draw starts from the lingering lip point, if there is one.
        drawnFrom = lipAt >= 0 ? new Vector3d(lip) : null;
        // A draw has no fixed duration; mouthArrived times it by the jaw's draw ticks.
        mouth = DRAWN;
        // Re-armed per pull.
        drawCut = false;
        // The grip target here is the start point mouthGoal's toss path uses.
        mouthFrom.set(grip.world);
        mouthSince = RenderState.now();
        return true;
    }

    /** Toss the held body into the mouth. */
    static boolean tossToMouth() {
        // A toss may take over a running draw, but not another toss.
        if (!mouthMay() || mouth == TOSSED) return false;
        mouth = TOSSED;
        mouthFrom.set(grip.world);
        mouthSince = RenderState.now();
        // A toss to the mouth replaces any throw being charged.
        ThrowCharge.cancel();
        return true;
    }

    /** Entity id of the body last released into the mouth, or -1. */
    private static int restedInMouth = -1;

    /** Whether this draw was cut short by the mouth closing before it arrived. */
    private static boolean drawCut;

    static final double GRIP_CLEARANCE = 0.1;
    private static final double RELEASE_SPIN = 0.5;

    /** Entity id of the body last released into the mouth, or -1. */
    static int restedInMouth() {
        // Returns the id recorded by releaseToMouth, or -1 until one is.
        return restedInMouth;
    }

    /** A toss arrives after {@link #TOSS_SECONDS}; a draw after its draw ticks, unless the mouth closed first. */
    private static boolean mouthArrived(double now) {
        // A toss arrives once TOSS_SECONDS, 0.4 s, has passed since it began.
        if (mouth == TOSSED) return now - mouthSince >= TOSS_SECONDS;
        // Elapsed seconds times 20 gives ticks. Example: with drawTicks 10, a draw arrives 0.5 s
        // in.
        boolean in = mouth == DRAWN && !drawCut
                && (now - mouthSince) * 20 >= JawMath.drawTicks(handScale());
        // The mouth closing before arrival sets drawCut, and this draw then never arrives even if
        // the mouth reopens; drawToMouth clears it for the next pull.
        if (mouth == DRAWN && !in && !CarnivoreKeys.mouthOpen()) drawCut = true;
        return in;
    }

    /** Whether the held body is small enough to fit the drawn jaw. */
    private static boolean fitsMouth() {
        var jaw = CarnivoreKeys.drawnJaw(RenderState.partialTick);
        // False with nothing held, no entity or no drawn jaw; otherwise the entity's box width and
        // height are tested against the jaw.
        return held != null && held.entity != null && jaw != null
                && JawMath.fitsInMouth(jaw, held.entity.getBbWidth(), held.entity.getBbHeight());
    }

    /** Let the held body go into the mouth, calmed so it settles there. */
    static void releaseToMouth() {
        if (held == null) return;
        Corpse c = held;
        // A corpse with no entity records -1.
        restedInMouth = c.entity == null ? -1 : c.entity.getId();
        // Drop the hand's motion and slow the body, so it settles instead of skittering.
        handVel.zero();
        // With both hand velocities zero, letGo's release kick carries no hand motion.
        gripVel.zero();
        for (RigidBody b : c.ragdoll.bodies) {
            // Linear and angular velocity are cut to a quarter so the body settles in the mouth.
            b.vel.mul(0.25);
            b.angVel.mul(0.25);
        }
        // As a plain release this still runs letGo's release-kick branch, with the slowed island
        // velocity.
        letGo(false);
        // Set after letGo, since the corpse object is kept in c after held is cleared.
        c.mouthCalmUntil = RenderState.now() + MOUTH_CALM_SECONDS;
    }

    /** Whether the held body is on its way to the mouth rather than at the hand. */
    static boolean inMouth() {
        // True for either a draw or a toss.
        return held != null && mouth != 0;
    }

    /** Whether the held body is on its way in from a throw. */
    static boolean tossedIn() {
        // True only for a toss, not a draw.
        return held != null && mouth == TOSSED;
    }

    /** Where the held body should be, climbing the jaw when its key pulls; null to follow the hand. */
    @Nullable
    private static Vector3d mouthGoal(double now, float partial, Vector3d hand) {
        // Null when GrabInput says there is no pull to the mouth, so the hand goal stands.
        if (grip == null || !GrabInput.pullsToMouth(mouth != 0, CarnivoreKeys.mouthHolds(),
                CarnivoreKeys.tapPull())) return null;
        // Null when no jaw is drawn, which also leaves the hand goal.
        var jaw = CarnivoreKeys.drawnJaw(partial);
        if (jaw == null) return null;
        // Where the grabbed part rests in the mouth.
        RigidBody b = grip.body;
        // The body's local axes turned into world directions for JawMath.restCentre.
        Vector3d[] axes = {
                b.rot.transform(new Vector3d(1, 0, 0)),
                b.rot.transform(new Vector3d(0, 1, 0)),
                b.rot.transform(new Vector3d(0, 0, 1))};
        // The rest centre plus the rotated grip offset gives where the grip point must be for the
        // part's centre to rest there.
        Vector3d rest = JawMath.restCentre(jaw, axes,
                new double[] {b.halfExtents.x, b.halfExtents.y, b.halfExtents.z})
                .add(b.rot.transform(new Vector3d(grip.local)));
        // The largest half-extent is passed as both size values to entryPath.
        double size = Math.max(b.halfExtents.x, Math.max(b.halfExtents.y, b.halfExtents.z));
        if (mouth == DRAWN) {
            // Duration of the draw in ticks for the holder's scale.
            double ticks = JawMath.drawTicks(handScale());
            // The draw runs from the lip point it started at, carried with the head, or from the hand.
            var player = Minecraft.getInstance().player;
            // With a lip anchor captured, the draw starts from that head-carried point instead of
            // the hand goal.
            if (drawnFrom != null && player != null)
                hand = fromHead(player, drawnFrom, partial);
            // drawShare turns elapsed ticks into progress along the path into the jaw.
            return JawMath.entryPath(jaw, hand, rest, size, size,
                    JawMath.drawShare((now - mouthSince) * 20, ticks));
        }
        // A pull with no draw or toss running goes straight to rest.
        if (mouth != TOSSED) return rest;
        // Share of the toss time used; from 1 on, the body sits at rest.
        double s = (now - mouthSince) / TOSS_SECONDS;
        if (s >= 1) return rest;
        // Example: s of 0.25 gives 0.15625, and s of 0.5 gives 0.5, so the path starts slowly and
        // slows again at the end.
        double e = s * s * (3 - 2 * s); // smoothstep: eases in, settles on the mouth
        // The toss path runs from mouthFrom, not the current hand goal.
        return JawMath.entryPath(jaw, mouthFrom, rest, size, size, e);
    }

    /** Grab the main body of a corpse handed to us, if nothing is held yet. */
    static void snatched(Corpse c) {
        if (held != null || c.invalid) return;
        // Grips the main body at its centre, since local is zero, with a hold distance of 1.2
        // times the reach.
        hold(c, c.mainBody(), new Vector3d(), 1.2 * handReach(),
                Minecraft.getInstance().player.getMainHandItem().getItem(), BodyKeys.grab());
    }

    /** The grip on {@code c} if it is the held corpse, else null. */
    @Nullable
    static Pin gripOn(Corpse c) {
        // Lets other code reach the pin only for the held corpse.
        return held == c ? grip : null;
    }

    /** The hero already holds this body: drop our own pull so it is not solved into his hand too. */
    static void heroTook(Corpse c) {
        // Only unpins; held and grip stay set, and update takes the hero-bound path from then on.
        if (held == c && grip != null) c.ragdoll.pins.remove(grip);
    }

    /** Feed the current grab key state to the release latch. */
    static void latchUse() {
        // Called on its own when the key state must reach the latch outside tickInput.
        LATCH.released(grabKeyDown(Minecraft.getInstance()));
    }

    // ---------- frame update ----------

    static void update() {
        // The other grab kinds get their frame whether or not a corpse is held.
        LivingGrab.update();
        ForeignGrab.frame();
        CoGrips.frame();
        if (held == null || grip == null) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Called for its side effect of setting drawCut when the mouth closes early; the result is
        // ignored here.
        if (mouth != 0) mouthArrived(RenderState.now());
        // The mouth key coming up ends the draw or toss wherever it has reached.
        if (mouth != 0 && !CarnivoreKeys.mouthHolds()) mouth = 0;

        // Keep the body calm while it is at or near the mouth.
        if (mouth != 0 || lipAt >= 0) held.mouthCalmUntil = RenderState.now() + MOUTH_CALM_SECONDS;

        // The key that made the grab must still be down; the other grab key does not count.
        boolean wantHeld = heldKey != null && heldKey.isDown();
        // Any failed condition releases the body. A hero-bound body is exempt from the item check,
        // since the hold did not come from the hand.
        if (player == null || held.invalid || !RagdollManager.get().corpses().contains(held)
                || !wantHeld || (player.getMainHandItem().getItem() != heldWith && !HeroHold.bound(held))
                || !canHold(player)) {
            release();
            return;
        }
        // A lost part strands the grip: grab what is still there instead of dropping the body.
        if (grip.broken || grip.body.disabled) {
            // When no body is left to regrip, the hold ends.
            if (!regrip()) {
                release();
                return;
            }
        }
        // Reported every frame before the co-hold checks.
        BodyStream.handled(held);
        // Switches to local simulation when the body moves here again, or to co-holding when
        // someone else joins the hold.
        if (coHeld && BodyStream.movesHere(held)) {
            becomeLocal();
        } else if (!coHeld && !HeroHold.bound(held) && sharesWith(held)) {
            becomeCo();
        }
        // The hand path runs unless the body is hero-bound or an active hero rebinds it this
        // frame.
        if (!HeroHold.bound(held) && !(HeroSerum.active(player) && HeroHold.rebind(held))) {
            // Held in front of the eyes, out along the view.
            Vec3 eye = player.getEyePosition(RenderState.partialTick).add(0, JawSolids.eased(player, RenderState.partialTick), 0);
            // The eye used above is raised by JawSolids.eased at the same partial tick.
            Vec3 look = player.getViewVector(RenderState.partialTick);
            double lifted = heldMass();
            double together = together();
            // felt uses the combined carry of every holder, not this hand alone.
            double mass = GrabMath.felt(lifted, together);
            // Stiffness is recomputed each frame, so holders joining or leaving change it at once.
            firmCompliance = GrabMath.compliance(Math.max(1, lifted), carry(), together);
            // The throw charge wind-up scales the hold distance.
            double out = distance * ThrowCharge.windUp(RenderState.now());
            Vector3d want = new Vector3d(eye.x + look.x * out, eye.y + look.y * out, eye.z + look.z * out);
            // A non-null mouth goal overrides the hand goal and ends any linger.
            Vector3d atMouth = mouthGoal(RenderState.now(), RenderState.partialTick, want);
            boolean atLip = false;
            if (atMouth != null) {
                want.set(atMouth);
                lipAt = -1;
            } else {
                // Leaving the mouth starts a linger at the lip.
                if (wasAtMouth) toLip(player, eye, grip.end(new Vector3d()));
                // With a linger running, the goal is eased from the lip towards the hand goal.
                if (lipAt >= 0) {
                    // Ease over from the lip to the held spot, in head space so the head's own
                    // move along the way cannot drift the far end off the mouth.
                    Vector3d from = fromHead(player, lip, RenderState.partialTick);
                    // lingerShare turns time since the linger began, the gap and the reach into a
                    // share: 1 or more ends the linger, and 0 or less leaves the body at the lip.
                    double back = GrabMath.lingerShare(RenderState.now() - lipAt, from.distance(want),
                                    handReach());
                    if (back >= 1) {
                        lipAt = -1;
                    } else {
                        // lerp changes from in place, and that result becomes the goal.
                        want.set(from.lerp(want, back));
                        // Only a body still exactly at the lip counts as firm.
                        atLip = back <= 0;
                    }
                }
            }
            // Recorded after the linger check, so a mouth goal ending this frame starts the linger
            // on the next one.
            wasAtMouth = atMouth != null;
            // Never pull the grabbed body into a wall: stop at the first solid block along the view.
            BlockHitResult wall = player.level().clip(new ClipContext(
                    eye, new Vec3(want.x, want.y, want.z),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // The goal is pulled back along the view to 0.1 short of the wall, but never nearer
            // than 0.3. A wall at 1.0 gives 0.9, and a wall at 0.2 gives 0.3.
            if (wall.getType() == HitResult.Type.BLOCK) {
                Vec3 at = wall.getLocation();
                double reach = Math.max(0.3, at.distanceTo(eye) - 0.1);
                want.set(eye.x + look.x * reach, eye.y + look.y * reach, eye.z + look.z * reach);
            }
            double now = RenderState.now();
            // A long frame gap is clamped to 0.1 s, so a 0.5 s hitch moves the spring as if 0.1 s
            // had passed.
            double dt = Math.max(0.001, Math.min(0.1, now - lastTime));
            lastTime = now;
            // Firm means the body is at the mouth or sitting at the lip.
            boolean firm = atMouth != null || atLip;
            if (firm && !coHeld) {
                // Where the pinned point actually is, which sag puts below the goal.
                Vector3d got = grip.end(new Vector3d());
                // Lift the goal to make up for how far the body sags below it.
                mouthLift = JawMath.sagLift(mouthLift, want.y, got.y, dt,
                        0.234375 * Math.max(0.001, handScale()));
                // The lift rate scales with the holder's size, floored at 0.001.
                want.y += mouthLift;
            } else {
                mouthLift = 0;
            }
            double since = now - heldAt;
            // ramp measures how far the hold has come since heldAt, and it softens the hold in its
            // first moments.
            double ramp = GrabMath.holdRamp(since);
            // heft shifts the goal vertically by mass and time held.
            want.y += GrabMath.heft(since, mass);
            // A soft spring follows the goal, and the grip follows the spring; stiffness ramps up
            // over the first moments of the hold.
            GrabMath.smoothDamp(softGrip, softVel, want, GrabMath.lagOmega(mass) * ramp, dt);
            // Mouth and lip use 0.3 of the compliance, a stiffer pin. Dividing by ramp loosens the
            // pin early on: a ramp of 0.5 doubles the compliance.
            grip.compliance = (mouth == 0 && !atLip ? firmCompliance : firmCompliance * 0.3) / ramp;
            // Early in the hold, the gripped body's velocity is blended towards the spring's by
            // 0.25 times the remaining ramp.
            if (ramp < 1 && !coHeld) grip.body.vel.lerp(softVel, 0.25 * (1 - ramp));
            else if (!coHeld && !firm && mouth == 0) grip.body.vel.lerp(softVel, 1 - Math.exp(-6 * dt));
            // follow gives the step from the current target towards the spring point, limited by
            // mass, dt and reach.
            Vector3d step = GrabMath.follow(new Vector3d(softGrip).sub(grip.world), mass, dt, handReach());
            // When firm, the spring is skipped. The step goes straight to the goal, at most 0.8
            // per frame, or 0.8 times the scale for larger holders.
            if (firm) {
                // At the mouth or lip the grip goes straight to the goal, limited per frame.
                softGrip.set(want);
                softVel.zero();
                step.set(want).sub(grip.world);
                double most = 0.8 * Math.max(1, handScale());
                if (step.length() > most) step.normalize(most);
            }
            // Grip velocity is the step over dt, before the step is applied.
            gripVel.set(step).div(dt);
            // The smoothed hand velocity is what a later release or co-held let-go uses.
            GrabMath.smoothHand(handVel, gripVel, dt);
            // Fast flight stays on while the hand moves fast.
            if (!coHeld) held.fastFlightUntil = GrabThrows.heldFastUntil(
                    held.fastFlightUntil, handVel.length(), now);
            // A downed body the server ordered to stand is let go instead of being held.
            if (held.knockdown && held.entity.isAlive() && held.upOrdered) {
                // The body was ordered up: let go, and keep holding it as a living grab if the key
                // is still down and the hand is empty.
                LivingEntity rising = held.entity;
                // Copied before release clears the hold state.
                KeyMapping key = heldKey;
                Vector3d at = new Vector3d(grip.world);
                release();
                // The living grab takes over only if the same key is still down, the body lives,
                // no living grab runs and the hand is empty.
                if (key != null && key.isDown() && rising.isAlive() && !LivingGrab.active()
                        && player.getMainHandItem().isEmpty()) {
                    LivingGrab.start(player, rising, new Vec3(at.x, at.y, at.z), key);
                }
                return;
            } else if (held.knockdown && held.entity.isAlive()) {
                // Records the downed body as in hand now; the server refresh below is sent at most
                // every 0.4 s.
                held.inHand(now);
                // Rate-limit the hold refresh to the server.
                if (now - lastHold > 0.4) {
                    lastHold = now;
                    // Action code 2 is the hold refresh for a downed body.
                    ClientNet.send(new GrabMobPacket(
                            held.entity.getId(), (byte) 2, 0, 0, 0));
                }
            }
            // The step is applied after the checks, so a body released above keeps its last
            // target.
            grip.world.add(step);
            // The previous newest frame becomes the oldest; on the first frame both ends are this
            // position.
            if (spanning) {
                spanFrom.set(spanTo);
                spanFromTime = spanToTime;
            } else {
                spanFrom.set(grip.world);
                spanFromTime = now;
            }
            spanTo.set(grip.world);
            spanToTime = now;
            // Spanning stays off while co-held, so span and stepped never move a target the server
            // owns.
            spanning = !coHeld;
            if (!coHeld && CarnivoreKeys.mine() && firm) {
                // GrabMath.calm runs only while the mouth control is ours and the grip is firm.
                GrabMath.calm(held.ragdoll.bodies, handVel, dt);
            }
            held.ragdoll.wake();
            // Grip packets go out only while co-held. A shared hold then releases once the grip
            // end strays farther from the target than GrabMath.slips allows for the reach.
            if (coHeld) sendCoGrip(now);
            // A shared hold lets go once the grip stretches too far from the body.
            if ((coHeld || CoGrips.others(held.entity.getId()) > 0
                    || CoGrips.pulled(held))
                    && GrabMath.slips(grip.end(coPoint).distance(grip.world), handReach())) release();
            return;
        }
        // A hero's bound body: hold the grip at its scruff.
        Vector3d at = HeroHold.scruff(held);
        // The scruff position replaces the hand path, so there is nothing to span.
        spanning = false;
        // A null scruff leaves the target where it was.
        if (at != null) grip.world.set(at);
        // The hero hold moves the body, so any hand velocity is dropped.
        stillHand();
        double time = RenderState.now();
        lastTime = time;
        // The same stand-up and refresh rules as the hand path, but with no living-grab handover.
        if (held.knockdown && held.entity.isAlive() && held.upOrdered) {
            release();
        } else if (held.knockdown && held.entity.isAlive() && time - lastHold > 0.4) {
            lastHold = time;
            ClientNet.send(new GrabMobPacket(
                    held.entity.getId(), (byte) 2, 0, 0, 0));
        }
    }

    static boolean isHolding() {
        // True for a corpse only; living and foreign grabs are not counted.
        return held != null;
    }

    /** Whether this exact corpse is the one being dragged. */
    static boolean holds(Corpse c) {
        return held == c;
    }

    /** The dragged body's entity id, or -1 holding nothing. */
    static int heldId() {
        // The entity id, valid only while held is set.
        return held == null ? -1 : held.entity.getId();
    }

    /** What the held body feels like in carry units, or -1 holding nothing. */
    static double heldFelt() {
        // Uses the combined carry of every holder, the same as walkFactor.
        return held == null ? -1 : GrabMath.felt(heldMass(), together());
    }

    /**
     * Where the grip is: for a co-held body the grip's actual end on the body. Null holding nothing.
     */
    @Nullable
    static Vector3d gripAt() {
        // Returns the shared coPoint scratch vector, which the next call overwrites.
        if (grip != null && coHeld) return grip.end(coPoint);
        // Returns the live pin target, not a copy.
        return grip == null ? null : grip.world;
    }

    /** Movement scale the held body imposes (heavier = slower); 1 when not dragging. */
    static float walkFactor() {
        // With no corpse held, a foreign grab's factor applies.
        if (held == null) return ForeignGrab.walkFactor();
        // A hero's bound body does not slow him.
        if (HeroHold.ownBound()) return 1;
        // Uses the combined carry of every holder, so help from others lessens the slowdown.
        return (float) GrabMath.walkFactor(GrabMath.felt(heldMass(), together()));
    }

    /** Held corpse's mass: just the grabbed island while gripping one, else the whole body. */
    private static double heldMass() {
        if (held == null) return 0;
        // While gripping, only the gripped island counts, so a torn-off limb weighs less than the
        // whole body.
        return grip == null ? held.ragdoll.totalMass() : held.ragdoll.islandMass(grip.body);
    }

    /** Mass this hand can move on its own. */
    static double carry() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // With a player, the carry comes entirely from MobGrabs.bodyCarry.
            return MobGrabs.bodyCarry(player);
        }
        // Without a player, fall back to the configured strength.
        int strength = player == null ? 0 : MobGrabs.strength(player);
        // Otherwise the configured carry strength, floored at 0.1, is scaled by strength, hand
        // size and the plain-hand share.
        double scale = BodySize.scale(player);
        return Math.max(0.1, VisceralConfig.CLIENT.carryStrength.get())
                * GrabStrength.carryScale(strength) * BodySize.handFactor(player)
                * GrabStrength.plainShare(strength, player != null && HeroSerum.active(player), scale,
                        VisceralConfig.setting(VisceralConfig.COMMON.plainHandStrength));
    }

    /** Velocity of just the bodies in the piece we hold. */
    private static Vector3d pieceVelocity(boolean[] piece) {
        // Mass-weighted average velocity of the island.
        Vector3d sum = new Vector3d();
        double mass = 0;
        if (held == null) return sum;
        for (RigidBody b : held.ragdoll.bodies) {
            if (b.disabled || !Ragdoll.in(piece, b)) continue;
            sum.fma(b.mass, b.vel);
            mass += b.mass;
        }
        // An island with no mass returns a zero vector.
        return mass > 0 ? sum.div(mass) : sum;
    }

    /** When the current grab began, to spot an accidental key tap. -1 outside a grab. */
    private static double heldAt = -1;

    /** The bodies' velocities when the grab began, restored if the grab was only a click. */
    private static double[] motionBefore = new double[0];

    static void release() {
        // A plain release, not a throw.
        letGo(false);
    }

    /** Drop anything held: a corpse, a living grab or a foreign grab. */
    static void letGoQuietly() {
        // Each grab kind is released only if active, so it is safe to call at any time.
        if (held != null) release();
        if (LivingGrab.active()) LivingGrab.end();
        if (ForeignGrab.active()) ForeignGrab.release();
    }

    private static void letGo(boolean thrown) {
        // A throw or plain release, not a hero's throw.
        letGo(thrown, false);
    }

    /** Let go of the held body, as a throw, a hero's throw or a plain release. */
    private static void letGo(boolean thrown, boolean heroThrown) {
        // Every let-go cancels a pending throw charge.
        ThrowCharge.cancel();
        if (held != null) {
            BodyStream.handled(held);
            // record the held input phase so a throw cannot re-grab before key-up
            LATCH.released(grabKeyDown(Minecraft.getInstance()));
            // Only throws start the short re-grab block.
            if (thrown) THROWN.note(held.entity.getId(), RenderState.now());
            // The release sound plays only for plain releases.
            if (!thrown && grip != null) {
                Sounds.play(grip.world, "grab.release", 0.4f, 0.9f + (float) Math.random() * 0.2f);
            }
        }
        if (coHeld && held != null && grip != null) {
            // A co-held body skips the local branches; coLetGo clears the state itself.
            coLetGo(thrown);
            return;
        }
        coHeld = false;
        // For a hero-bound body, the hero hold does the release and no click check applies.
        boolean fisted = held != null && HeroHold.bound(held);
        if (fisted) {
            HeroHold.letGo(held);
            stillHand();
        }
        // Letting go within the click window undoes the grab.
        boolean click = !thrown && !fisted && GrabInput.isClick(RenderState.now() - heldAt);
        if (grip != null) {
            // Marked broken, so code still holding this pin sees it is dead.
            grip.broken = true;
            // A let-go within the click window unpins and restores the motion saved in hold, as if
            // the grab never happened.
            if (held != null && click) {
                held.ragdoll.pins.remove(grip);
                List<RigidBody> bodies = held.ragdoll.bodies;
                // Skip the restore if the body count changed since the grab.
                if (motionBefore.length == bodies.size() * 6) {
                    // Restored only when the body count still matches what was saved.
                    for (int k = 0; k < bodies.size(); k++) {
                        int i = k * 6;
                        bodies.get(k).vel.set(motionBefore[i], motionBefore[i + 1], motionBefore[i + 2]);
                        bodies.get(k).angVel.set(motionBefore[i + 3], motionBefore[i + 4], motionBefore[i + 5]);
                    }
                }
                held.ragdoll.wake();
                BodyStream.released(held);
            } else if (held != null && heroThrown) {
                // After a hero's throw, the body is only unpinned; HeroHold.launch already set its
                // velocity.
                held.ragdoll.pins.remove(grip);
                held.ragdoll.wake();
                BodyStream.released(held);
                held.handMoved = true;
                held.handReleasedAt = RenderState.now();
                held.lootReported = false;
            } else if (held != null) {
                // A plain release hands the hand's motion on to the held island, capped at the throw speed.
                double cap = GrabMath.tossSpeed(GrabMath.felt(heldMass(), carry()), handScale());
                // releaseShare splits the kick between the gripped body's mass and the island's.
                double share = GrabMath.releaseShare(grip.body.mass, heldMass());
                boolean[] piece = held.ragdoll.island(grip.body);
                // releaseKick combines the island's velocity and the hand's, capped at the throw
                // speed.
                Vector3d kick = GrabMath.releaseKick(pieceVelocity(piece), handVel, share, cap);
                for (RigidBody b : held.ragdoll.bodies) {
                    if (b.disabled || !Ragdoll.in(piece, b)) continue;
                    b.vel.add(kick);
                    // Spin is halved on every body that got the kick.
                    b.angVel.mul(0.5);
                }
                // Keep fast flight going while the released body still moves fast.
                double flies = pieceVelocity(piece).length();
                double now = RenderState.now();
                // Uses the island's speed after the kick, keeping any later end already set.
                held.fastFlightUntil = Math.max(held.fastFlightUntil,
                        GrabThrows.fastUntil(flies, now));
                held.startFlight(now);
                held.ragdoll.pins.remove(grip);
                held.ragdoll.wake();
                BodyStream.released(held);
                // Marks the body as moved by hand at this time and clears its loot report.
                held.handMoved = true;
                held.handReleasedAt = RenderState.now();
                held.lootReported = false;
            }
        }
        // heldKey and heldAt are left as they are; hold sets them again.
        held = null;
        grip = null;
        heldWith = null;
        mouth = 0;
        mouthLift = 0;
    }

    /**
     * Let go of a co-held body. The server moves it, so we only send the velocity to give it:
     * the throw, or for a slow release the hand's motion.
     */
    private static void coLetGo(boolean thrown) {
        // Stays zero for a quick click, so the body is simply let go.
        Vector3d v = new Vector3d();
        if (thrown) {
            // A throw sends the velocity toss stored in coThrow.
            v.set(coThrow);
        } else if (!GrabInput.isClick(RenderState.now() - heldAt)) {
            // Fling with the hand's motion, capped at the throw speed and shared by the grabbed part's mass.
            Vector3d fling = new Vector3d(handVel).mul(0.8);
            // 0.8 of the hand velocity is capped at the throw speed, then scaled by the mass
            // share. Example: hand speed 10 gives 8, capped at 6, and a share of 0.5 sends 3.
            double cap = GrabMath.tossSpeed(GrabMath.felt(heldMass(), carry()), handScale());
            if (fling.length() > cap) fling.normalize(cap);
            v.set(fling).mul(GrabMath.releaseShare(grip.body.mass, heldMass()));
        }
        // A non-finite velocity is replaced by zero before sending.
        if (!v.isFinite()) v.zero();
        // The server gets the let-go with this velocity; nothing is applied locally.
        ClientNet.send(CoGripPacket.letGo(held.entity.getId(), (float) v.x, (float) v.y, (float) v.z));
        BodyStream.released(held);
        held = null;
        grip = null;
        heldWith = null;
        mouth = 0;
        mouthLift = 0;
        // The same fields are cleared as in letGo, plus the co-hold state and the hand velocity.
        coHeld = false;
        coThrow.zero();
        stillHand();
    }

}
