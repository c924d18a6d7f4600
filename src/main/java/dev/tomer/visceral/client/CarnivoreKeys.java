/*
 * Holds all carnivore bite input as static state that the client advances once per tick. press()
 * arms the bite key, and tick() lets GrabInput.carnivoreV settle it as a tap bite or an opened
 * jaw; letGo() later closes a held jaw. Each step predicts the bite locally with
 * CarnivoreClient.guess and sends a CarnivoreKeyPacket whose action byte names the step. beam()
 * toggles the lean or fires a hold action, and tickLean keeps CarnivoreLean and the server in
 * step. While the jaw is open, a held corpse or a grabbed mob can be drawn or tossed into the
 * mouth. tickLiving follows such a body by entity id until it is released, lingers, or is handed
 * back to LivingGrab or CorpseDrag. clear() drops all of this state.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.BiteTargets;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.GrabStrength;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.CarnivoreKeyPacket;
import dev.tomer.visceral.size.BodySize;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client input for the carnivore form: the bite key (a tap bites, a hold opens the jaw and closes
 * it on release), the lean on the beam key, and drawing held bodies into the mouth.
 */
final class CarnivoreKeys {
    /** The bite key was pressed and is still being read as a tap or a hold. */
    private static boolean pending;
    /** The jaw is held open. */
    private static boolean holding;
    /** Ticks since the bite key was pressed. */
    private static int held;
    /** Ticks the jaw has been held open. */
    private static int holdTicks;
    /**
     * What the current press does to a grab already in hand. TO_MOUTH is acted on by takeOver
     * after a tap; the value is reset to KEEP after a tap and when the jaw opens.
     */
    private static GrabInput.Handover handover = GrabInput.Handover.KEEP;
    /** A tapped bite pulls the held corpse to the mouth until {@link #mouthUntil}. */
    private static boolean toMouth;
    /**
     * -1 means no pull window; tapPull compares the game time against this bound inclusively.
     */
    private static long mouthUntil = -1L;
    /** Length of the last tap bite in ticks. */
    private static int tapBite = JawMath.tapBiteTicks();
    /** No new jaw before this game time. */
    private static long readyAt;
    /** Game time until which the released hold's snap is still in flight. */
    private static long snapUntil = -1L;
    /** The living body drawn into the mouth, by entity id, or -1. */
    private static int drawnLiving = -1;
    /** The key that held the living body before it was drawn. */
    @Nullable
    private static KeyMapping drawKey;
    /** The grip offset on the drawn living body, in its own frame. */
    private static final Vector3d drawGrip = new Vector3d();
    /**
     * The region the draw was aimed at, sent again when the drawn body is tossed.
     */
    private static BodyRegion drawPart = BodyRegion.TORSO;
    /**
     * True when the body came in by a toss (action 6) rather than a draw (action 5); a tossed body
     * is not tossed again.
     */
    private static boolean livingTossed;
    /** When the drawn living body started lingering after the mouth let go, or -1. */
    private static long livingLingerAt = -1L;
    /**
     * The hold distance LivingGrab reported at the draw, reused when the body goes back to a grab;
     * 1.2 applies until the first draw.
     */
    private static double drawnFromHold = 1.2;
    /** When the living body was drawn, and when the last hold was released. */
    private static long drawnAt;
    /**
     * Read by tickLiving to measure how long a draw lasted before the jaw closed.
     */
    private static long letGoAt;
    /** A downed body drawn to the mouth, by entity id, or -1. */
    private static int bodyDrawn = -1;
    /**
     * Limits the too-heavy message to once per opened jaw; the flag is reset when the jaw opens.
     */
    private static boolean warnedHeavy;

    /** Toggle-lean on (tap the beam key). */
    private static boolean leanOn;
    /** Beam key down last tick. */
    private static boolean beamWas;
    /** The lean and toggle state the server last heard. */
    private static double leanSent;
    /**
     * The lean on/off flag last sent; a mismatch with the wanted state forces a send past the
     * throttle.
     */
    private static boolean onSent;

    private CarnivoreKeys() {}

    /**
     * The gate almost every entry point uses: the local player exists and is in the carnivore
     * form.
     */
    static boolean mine() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && MaterialForms.carnivore(me);
    }

    /** The bite key was pressed; returns whether the carnivore takes it. */
    static boolean press() {
        if (!mine()) return false;
        // A press while the jaw is open is taken but does not restart the tap or hold timing.
        if (holding) return true;
        pending = true;
        held = 0;
        CorpseDrag.stayHere();
        LivingGrab.stayHere();
        // Decides from the serum and the current grabs whether the bite keeps, drops or pulls what
        // is held.
        handover = GrabInput.serumHandover(
            GrabInput.Serum.CARNIVORE, CorpseDrag.isHolding(), LivingGrab.active(), ForeignGrab.active()
        );
        // The grab the press takes over from is dropped without telling anyone.
        if (handover == GrabInput.Handover.LET_GO) CorpseDrag.letGoQuietly();
        return true;
    }

    // ── BEAM / lean ─────────────────────────────────────────────────────
    // Holding the beam key sends a one-off action; tapping it toggles the lean.
    private static long leanSentAt = -100L;
    /** Minimum ticks between lean updates that are not endpoints. */
    static final int LEAN_EVERY = 2;
    /** The server hears the lean only on a change this big (plus endpoints). */
    static final double LEAN_TELL = Math.toRadians(0.5);
    /** Ticks the beam key has been down. */
    private static int beamTicks;
    /** The beam key's hold action has already fired this press. */
    private static boolean beamHeld;

    /**
     * Called every tick with the beam key's state. beamTicks counts the press so GrabInput.bPress
     * can report HOLD once (beamHeld blocks repeats) or TAP.
     */
    static void beam(boolean down) {
        // Outside the form the counters reset, so a press is not carried over; beamWas still
        // follows the key.
        if (!mine()) {
            beamTicks = 0;
            beamHeld = false;
            beamWas = down;
            return;
        }
        if (down) beamTicks++;
        GrabInput.BPress press =
            GrabInput.bPress(down, beamTicks, beamHeld);
        if (press == GrabInput.BPress.HOLD) {
            beamHeld = true;
            // Action 8 is the hold action; it carries no value.
            ClientNet.send(new CarnivoreKeyPacket((byte) 8, 0.0F));
        } else if (press == GrabInput.BPress.TAP) {
            leanOn = !leanOn;
            LocalPlayer me = Minecraft.getInstance().player;
            if (me != null) me.displayClientMessage(
                Component.translatable(leanOn ? "visceral.form.carnivore.lean_on" : "visceral.form.carnivore.lean_off"),
                true
            );
        }
        // Releasing the key ends the press, so the next press counts from zero again.
        if (!down) {
            beamTicks = 0;
            beamHeld = false;
        }
        beamWas = down;
    }

    /** Is the toggle-lean on for a carnivore? */
    static boolean leanOn() {
        return leanOn && mine();
    }

    /**
     * Drives the lean toward the aim goal each tick and tells the server when it changed enough,
     * at most every {@link #LEAN_EVERY} ticks unless it is an endpoint.
     */
    private static void tickLean(@Nullable LocalPlayer me) {
        if (me == null) return;
        // The lean is driven only while the toggle is on and the player is alive, on foot, and not
        // sleeping or gliding; otherwise the target falls to 0.
        boolean driving = leanOn && mine() && me.isAlive() && !me.isSpectator()
            && !me.isPassenger() && !me.isSleeping() && !me.isFallFlying();
        CarnivoreLean.setOn(me, driving);
        // While the own bite is coming the lean stays put; only the toggle is passed on.
        if (CarnivoreClient.ownBiteComing(me)) {
            if (driving != onSent) tellLean(leanSent, now(), driving);
            return;
        }
        double target = 0.0;
        // leanGoal returns x, y and z plus a fourth value passed to leanFor; a null goal leaves
        // the target at 0.
        double[] aimNow = driving ? CarnivoreAim.leanGoal(me) : null;
        Vector3d aimPoint = aimNow == null ? null : new Vector3d(aimNow[0], aimNow[1], aimNow[2]);
        if (aimPoint != null) {
            Vec3 eye = me.getEyePosition();
            target = CarnivoreLean.leanFor(
                new Vector3d(eye.x, eye.y, eye.z), me.getYRot(), BodySize.scale(me), aimPoint, aimNow[3]
            );
        }
        CarnivoreLean.setTarget(me, target);
        long now = now();
        // An endpoint is the lean returning to 0 after the server heard a nonzero value, or the on
        // flag changing. Endpoints skip both the 0.5 degree threshold and the two-tick spacing.
        boolean toggled = target == 0.0 && leanSent != 0.0 || driving != onSent;
        // Example: a 0.3 degree change is never sent; a 0.6 degree change only one tick after the
        // last send waits one more tick.
        if ((toggled || Math.abs(target - leanSent) >= LEAN_TELL)
            && (toggled || now - leanSentAt >= LEAN_EVERY)) {
            tellLean(target, now, driving);
        }
    }

    private static void tellLean(double target, long now, boolean on) {
        // Without a connection nothing is sent and the remembered values stay unchanged, so a
        // later tick still sees the difference and sends it.
        if (Minecraft.getInstance().getConnection() == null) return;
        ClientNet.send(CarnivoreKeyPacket.lean((float) target, on));
        leanSent = target;
        onSent = on;
        leanSentAt = now;
    }

    /** Make sure the server has the exact lean the bite is aimed with. */
    private static void leanBeforeBite(LocalPlayer me) {
        // Unlike tickLean, this sends any change above 1e-6 at once, so the server aims the bite
        // with the same lean the client predicted.
        double target = CarnivoreLean.target(me);
        boolean on = CarnivoreLean.leaning(me) && leanOn();
        if (Math.abs(target - leanSent) > 1e-6 || on != onSent) {
            tellLean(target, now(), on);
        }
    }

    /**
     * Order matters: the lean is updated before any bite is fired, so leanBeforeBite below sends
     * this tick's target.
     */
    static void tick(boolean down) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        tickLean(me);
        // A tap's pull window closed.
        if (toMouth && now() > mouthUntil) {
            toMouth = false;
            mouthUntil = -1L;
        }
        CarnivoreAim.tick();
        tickLiving(me);
        // The body drawn to the mouth is gone or no longer in it: let it go on the server too.
        if (bodyDrawn >= 0) {
            // Action 4 releases the body on the server, but only while the mouth still holds, the
            // body was not tossed in, and it is not the body resting in the mouth.
            Corpse c = CorpseDrag.heldCorpse();
            if (c == null || c.entity == null || c.entity.getId() != bodyDrawn || !CorpseDrag.inMouth()) {
                if (mouthHolds() && (c == null || !CorpseDrag.tossedIn()) && CorpseDrag.restedInMouth() != bodyDrawn)
                    ClientNet.send(new CarnivoreKeyPacket((byte) 4, 0.0F));
                bodyDrawn = -1;
            }
        }

        // Everything below runs only between a press and its resolution.
        if (!pending) return;
        held++;

        if (holding) {
            holdTicks++;
            // While the jaw is open, the key still down keeps drawing the grabbed body in; a
            // released key or a lost form closes the jaw.
            if (down && mine() && me != null) drawHeld(me);
            else letGo();
            return;
        }
        if (me == null || !mine()) {
            pending = false;
            return;
        }

        // 6 is passed as the tick threshold for telling a tap from a hold; any result other than
        // BITE or OPEN waits for a later tick.
        GrabInput.CarnivoreV v = GrabInput.carnivoreV(down, held, 6);
        if (v == GrabInput.CarnivoreV.BITE) {
            pending = false;
            // A tap before readyAt is dropped for good, because pending was already cleared.
            if (now() < readyAt) return;
            double bend = CarnivoreLean.target(me);
            int bite = CarnivoreLean.biteTicks(JawMath.Mode.TAP, bend);
            // Example: a bite of 8 ticks at time 100 blocks a new jaw until 112.
            readyAt = now() + bite + 4L;
            // The tap aims with a 70-degree angle and the bite length in ticks.
            BiteTargets.Target aim = CarnivoreAim.target(me, Math.toRadians(70.0), bite);
            leanBeforeBite(me);
            CarnivoreClient.guess(me, JawMath.Mode.TAP, 0.0, aim, CarnivoreLean.delay(JawMath.Mode.TAP, bend));
            tapBite = bite; // a tapped body is pulled to the mouth for this long
            // A lingering drawn body lingers until this bite is done.
            if (drawnLiving >= 0 && livingLingerAt >= 0L) livingLingerAt = now() + bite;
            // Action 0 is the tap bite, carrying the aim.
            ClientNet.send(CarnivoreAim.key((byte) 0, aim));
            takeOver();
        } else if (v == GrabInput.CarnivoreV.OPEN && now() >= readyAt) {
            holding = true;
            holdTicks = 0;
            // A lingering drawn body is taken back into the newly opened mouth.
            if (drawnLiving >= 0 && livingLingerAt >= 0L) {
                livingLingerAt = -1L;
                livingTossed = false;
                drawnAt = now();
            }
            warnedHeavy = false;
            handover = GrabInput.Handover.KEEP;
            leanBeforeBite(me);
            BiteTargets.Target aim =
                CarnivoreAim.target(me, Math.toRadians(70.0), 3.0);
            // A target counts only when it is not the body already held and the aim is showing;
            // otherwise action 1 is sent with no target.
            boolean there = aim != null && !aim.held() && CarnivoreAim.showing();
            CarnivoreClient.guess(me, JawMath.Mode.HOLD, 0.0, there ? aim : null, 0, there);
            ClientNet.send(there
                ? CarnivoreAim.key((byte) 1, aim)
                : new CarnivoreKeyPacket((byte) 1, 0.0F)
            );
            drawHeld(me);
        }
    }

    /** After a tap: a held corpse not yet in the mouth is pulled to it for the length of the bite. */
    private static void takeOver() {
        // Only a corpse held but not yet in the mouth is pulled; the pull lasts as long as the tap
        // bite.
        if (handover == GrabInput.Handover.TO_MOUTH
            && CorpseDrag.isHolding() && !CorpseDrag.inMouth()) {
            toMouth = true;
            mouthUntil = now() + tapBite;
        }
        handover = GrabInput.Handover.KEEP;
    }

    /** The held jaw is released: it closes at the angle it had reached. */
    private static void letGo() {
        LocalPlayer me = Minecraft.getInstance().player;
        // The jaw closes from the angle it had reached after holdTicks, not from fully open.
        double snappedAt = JawMath.holdAngle(holdTicks);
        letGoAt = now();
        double bend = me == null ? 0.0 : CarnivoreLean.target(me);
        int delay = CarnivoreLean.delay(JawMath.Mode.CLOSE, bend);
        if (me != null) leanBeforeBite(me);
        // Example: with a delay of 5 at time 200, a new jaw is allowed at 213, but the snap counts
        // as in flight until 219, so mouthHolds stays true past readyAt.
        readyAt = now() + delay + 4L + 4L;
        snapUntil = now() + delay + 4L + 10L;
        if (me != null) {
            // Target order: the held body unless the mouth is full, then the tracked own target
            // when no corpse is held (a live seize), then a fresh aim only while leaning.
            BiteTargets.Target live =
                mouthFull(me, snappedAt) ? null
                : CarnivoreAim.held(me);
            BiteTargets.Target tracked = CarnivoreClient.ownThere(me);
            boolean liveSeize =
                tracked != null && live == null && CorpseDrag.heldCorpse() == null;
            if (liveSeize) live = tracked;
            else if (live == null && !mouthFull(me, snappedAt) && bend > 1e-6) live = CarnivoreAim.target(me, snappedAt, 4.0);
            CarnivoreClient.guess(me, JawMath.Mode.CLOSE, snappedAt, live, delay, liveSeize);
        }
        // A live body in the mouth that is not a knocked-down one.
        boolean living = CorpseDrag.inMouth() && CorpseDrag.heldCorpse() != null
            && !CorpseDrag.heldCorpse().knockdown;
        BiteTargets.Target base =
            me != null && !living && !(bend <= 1e-6) && !mouthFull(me, snappedAt)
                ? CarnivoreAim.target(me, snappedAt, 4.0) : null;
        // Action 2 closes the jaw: with value 1.0 and no aim for a living body in the mouth,
        // otherwise with the base aim, or with none.
        ClientNet.send(
            living
                ? new CarnivoreKeyPacket((byte) 2, 1.0F)
                : CarnivoreAim.key((byte) 2, base)
        );
        // All press state is cleared, so the next press starts fresh.
        pending = false;
        holding = false;
        held = 0;
        holdTicks = 0;
    }

    /** Is the carnivore's jaw held open? */
    static boolean mouthOpen() {
        return holding && mine();
    }

    /** Does the mouth still hold what is in it - open, snapping, or the own bite not yet done? */
    static boolean mouthHolds() {
        // GrabInput.mouthKeeps decides from three inputs: the jaw is open, the snap window is not
        // yet over, and the own bite has finished.
        return mine() && GrabInput.mouthKeeps(
            holding, now() <= snapUntil, CarnivoreClient.ownBiteDone()
        );
    }

    /**
     * The mouth is full when a corpse is in it or the bite math finds anything inside the jaw at
     * this angle.
     */
    static boolean mouthFull(LocalPlayer me, double angle) {
        return CorpseDrag.inMouth() || CarnivoreBite.mouthHasAny(me, angle);
    }

    /** The living body drawn into the mouth, or -1. */
    static int drawnLivingId() {
        return drawnLiving;
    }

    /** Is a living body drawn into the mouth? */
    static boolean drawingLiving() {
        return drawnLiving >= 0;
    }

    /** While the jaw is held open, draws the held corpse or grabbed mob into the mouth. */
    private static void drawHeld(LocalPlayer me) {
        boolean body = CorpseDrag.isHolding();
        boolean mob = !body && LivingGrab.active() && !LivingGrab.goingDown();
        boolean drawn = body ? CorpseDrag.inMouth() : drawnLiving >= 0;
        // Any result other than DRAW returns with nothing changed.
        if (GrabInput.mouthMove(mouthOpen(), body || mob, drawn, false) != GrabInput.MouthMove.DRAW)
            return;
        BiteTargets.Target aim =
            CarnivoreAim.held(me);
        if (body) {
            Corpse c = CorpseDrag.heldCorpse();
            boolean alive = c != null && c.knockdown && c.entity != null && c.entity.isAlive();
            // drawToMouth runs for any held corpse. Only a knocked-down body still alive is sent
            // to the server as action 5 and remembered in bodyDrawn.
            if (CorpseDrag.drawToMouth() && alive && aim != null) {
                ClientNet.send(CarnivoreAim.key((byte) 5, aim));
                bodyDrawn = c.entity.getId();
            }
            return;
        }
        int id = LivingGrab.targetId();
        if (aim != null && me.level().getEntity(id) instanceof LivingEntity target) {
            // A grab ratio below 0.4 or a player target is never drawn in.
            if (LivingGrab.ratio() < 0.4 || target instanceof Player) {
                // Too heavy to draw in, or a player: warn once per hold.
                if (!warnedHeavy) {
                    warnedHeavy = true;
                    me.displayClientMessage(Component.translatable("visceral.form.carnivore.too_heavy"), true);
                }
                return;
            }
            handToMouth(me, target, aim, (byte) 5);
        }
    }

    /** Moves a grabbed living body from the hand to the mouth, remembering how it was held. */
    private static void handToMouth(LocalPlayer me, LivingEntity target, BiteTargets.Target aim, byte action) {
        // Copies the hand grip (zero when there is none), the key, and the hold distance before
        // LivingGrab.end clears them, so tickLiving can restore the grab later.
        Vector3d grip = LivingGrab.gripOffset();
        drawGrip.set(grip == null ? new Vector3d() : grip);
        drawKey = LivingGrab.heldKey();
        drawnFromHold = LivingGrab.holdsAt();
        livingLingerAt = -1L;
        drawPart = aim.region();
        drawnLiving = target.getId();
        drawnAt = now();
        // Only action 6 marks a toss; action 5 is a draw.
        livingTossed = action == 6;
        ClientNet.send(CarnivoreAim.key(action, aim));
        LivingGrab.end();
        CorpseDrag.latchUse();
    }

    /** Tosses the held corpse, grabbed mob, or drawn body into the open mouth; returns whether it was taken. */
    static boolean throwToMouth() {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null || !mouthOpen()) return false;
        // A body already tossed in counts as taken without sending anything again.
        if (CorpseDrag.tossedIn() || drawnLiving >= 0 && livingTossed) return true;
        boolean body = CorpseDrag.isHolding();
        boolean mob = !body && LivingGrab.active() && !LivingGrab.goingDown();
        boolean drawing = !body && !mob && drawnLiving >= 0;
        if (GrabInput.mouthMove(true, body || mob || drawing, true, true) != GrabInput.MouthMove.TOSS)
            return false;
        if (body) {
            BiteTargets.Target aim = CarnivoreAim.held(me);
            Corpse c = CorpseDrag.heldCorpse();
            boolean alive = c != null && c.knockdown && c.entity != null && c.entity.isAlive();
            // A failed toss aborts before anything is sent or swung.
            if (!CorpseDrag.tossToMouth()) return false;
            if (alive && aim != null) ClientNet.send(CarnivoreAim.key((byte) 6, aim));
        } else if (mob) {
            BiteTargets.Target aim = CarnivoreAim.held(me);
            if (aim == null || !(me.level().getEntity(LivingGrab.targetId()) instanceof LivingEntity target)
                || (LivingGrab.ratio() < 0.4 || target instanceof Player))
                return false;
            handToMouth(me, target, aim, (byte) 6);
        } else {
            if (!(me.level().getEntity(drawnLiving) instanceof LivingEntity target)) return false;
            livingTossed = true;
            // A drawn body is tossed from its remembered grip, converted to world space, with the
            // stored region.
            ClientNet.send(CarnivoreKeyPacket.aimed((byte) 6, drawnLiving, drawPart, gripWorld(target), true));
        }
        me.swing(InteractionHand.MAIN_HAND);
        FirstPersonGrab.thrown();
        return true;
    }

    /** The remembered grip on a drawn body, in world space. */
    private static Vector3d gripWorld(LivingEntity mob) {
        // The position is interpolated with the frame's partial tick, and the grip offset is
        // rotated by the mob's yaw into world axes.
        Vec3 at = mob.getPosition(RenderState.partialTick);
        double[] g = GrabStrength.toWorldFrame(drawGrip.x, drawGrip.y, drawGrip.z, LivingGrab.yawOf(mob));
        return new Vector3d(at.x + g[0], at.y + g[1], at.z + g[2]);
    }

    /**
     * Follows the living body drawn into the mouth: lets it go when its key is up, lets it linger
     * after the mouth releases it, and then hands it back to the grab (or as a corpse) if its key
     * is still down.
     */
    private static void tickLiving(@Nullable LocalPlayer me) {
        if (drawnLiving < 0) return;
        // A missing or dead body falls through to forgetLiving with no packet sent.
        LivingEntity mob = me != null && me.level().getEntity(drawnLiving) instanceof LivingEntity l
                && l.isAlive() ? l : null;
        boolean keyDown = drawKey != null && drawKey.isDown();
        if (mob != null && me != null) {
            // While the jaw is open, arrival counts from the draw until now; after letting go, it
            // counts until letGoAt, and max yields 0 if the draw came later. Example: drawn at
            // 100, let go at 104, drawTicks 6 gives 4, which is not arrived.
            boolean arrived = (holding ? now() : Math.max(drawnAt, letGoAt)) - drawnAt
                    >= JawMath.drawTicks(BodySize.scale(me));
            // With the key up, the body is released on the server by action 4 whenever
            // GrabInput.handKeeps allows it.
            if (!keyDown && GrabInput.handKeeps(true, livingTossed, arrived)) {
                ClientNet.send(new CarnivoreKeyPacket((byte) 4, 0.0F));
                forgetLiving();
                return;
            }
            // Nothing else happens while the mouth still holds the body.
            if (mouthHolds()) return;
            // The mouth let go: start the linger.
            if (livingLingerAt < 0L) {
                livingLingerAt = now();
                CarnivoreClient.clampOn(me, 1.5);
            }
            long lingered = now() - livingLingerAt;
            // A knocked-down body is taken up again as a corpse.
            Corpse floored = RagdollManager.get().corpseOf(mob);
            // A body that has become a knocked-down corpse goes straight back into CorpseDrag, but
            // only with the key down, an empty main hand, and no other corpse held.
            if (keyDown && floored != null && floored.knockdown && !CorpseDrag.isHolding()
                && CorpseDrag.canHold(me) && me.getMainHandItem().isEmpty()) {
                Vector3d grip = gripWorld(mob);
                KeyMapping keep = drawKey;
                forgetLiving();
                if (CorpseDrag.holdBody(floored, grip, drawnFromHold, keep))
                    CorpseDrag.lingerHere((30L - lingered) / 20.0);
                return;
            }
            // The linger lasts 30 ticks.
            if (lingered < 30L) return;
            // The linger is over: hand the body back to the grab if it can still be held.
            KeyMapping keep = drawKey;
            // The grab comes back only for a body that is neither downed nor a corpse, with its
            // key known and both hands free.
            boolean regen =
                GrabInput.handKeeps(true, livingTossed, arrived) && keep != null && !Knockdowns.isDowned(mob)
                    && RagdollManager.get().corpseOf(mob) == null
                    && !LivingGrab.active() && !CorpseDrag.isHolding()
                    && CorpseDrag.canHold(me) && me.getMainHandItem().isEmpty();
            // The grip is turned into a world point before forgetLiving drops the key.
            Vector3d reach = gripWorld(mob);
            forgetLiving();
            if (regen) LivingGrab.startNear(me, mob, new Vec3(reach.x, reach.y, reach.z), drawnFromHold, keep);
            return;
        }
        forgetLiving();
    }

    /**
     * Only the id, key, toss flag and linger are cleared; drawGrip, drawPart and drawnFromHold
     * keep their last values until the next draw overwrites them.
     */
    private static void forgetLiving() {
        drawnLiving = -1;
        drawKey = null;
        livingTossed = false;
        livingLingerAt = -1L;
    }

    /** Is a tapped bite pulling the held corpse to the mouth right now? */
    static boolean tapPull() {
        // The pull window is inclusive of mouthUntil and ends once the corpse is no longer held.
        return CorpseDrag.isHolding() && toMouth && now() <= mouthUntil && mine();
    }

    /** The local player's drawn jaw at {@code partial}, or null without a player. */
    @Nullable
    static JawMath.Jaw drawnJaw(float partial) {
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? null : JawSolids.drawn(me, partial, true);
    }

    /**
     * Returns 0 without a level, which readyAt, snapUntil and the linger timers are all compared
     * against.
     */
    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    /** Ends any held jaw and forgets all bite state. */
    static void clear() {
        // A jaw left open is closed on the server with action 2 and value 0, but only when there
        // is a connection to send on.
        if (holding && Minecraft.getInstance().getConnection() != null)
            ClientNet.send(new CarnivoreKeyPacket((byte) 2, 0.0F));
        pending = false;
        holding = false;
        held = 0;
        holdTicks = 0;
        handover = GrabInput.Handover.KEEP;
        toMouth = false;
        mouthUntil = -1L;
        // readyAt goes back to 0, so the next jaw is allowed at once.
        readyAt = 0L;
        snapUntil = -1L;
        warnedHeavy = false;
        bodyDrawn = -1;
        forgetLiving();
    }
}
