/*
 * Poses the third-person arms of players who grip something and keeps the local grip in step with
 * the server. tick sends the local Hold as a GrabArmPacket whenever it needs refreshing, and sends
 * a release when the grip ends; onPacket stores remote grips in per-player Arm state keyed by
 * entity id. thirdPerson takes a Hold from one of three sources: your own grab, a remote packet,
 * or a rope. It eases the drawn point and the pose amounts over time, then blends the model's arm
 * rotations toward angles from GrabHands. ARMS and the sent-state fields are static and shared by
 * all these calls, and clear resets them.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.net.GrabArmPacket;
import dev.tomer.visceral.tie.Ties;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Third-person arm poses for players who are gripping something. The local grip is sent to the
 * server; other players' grips arrive as packets, and the model arms are turned toward the grip
 * point before the model is rendered.
 */
final class GrabArms {

    /** A grip: which hands hold it, where it is, and how far a throw is charged. */
    record Hold(GrabHands.Hands hands, Vector3d grip, double charge) {}

    /**
     * Per-player pose state, created lazily by onPacket and thirdPerson and dropped by tick once
     * forgets says so.
     */
    private static final class Arm {
        /** The last grip point heard for this player. */
        final Vector3d at = new Vector3d();
        /** Where the hands are drawn; eases toward the grip. */
        final Vector3d drawn = new Vector3d();
        /** Which hands grip. */
        GrabHands.Hands hands = GrabHands.Hands.BOTH;
        /**
         * What the last packet said: true while holding, false after a release.
         */
        boolean holding;
        /**
         * Time of the last packet; for the local player thirdPerson refreshes it every draw
         * instead.
         */
        double heard;
        /** 0 hands down, 1 full grip. */
        double amount;
        /** -1 until the first draw. */
        double last = -1.0;
        /** Whether they are charging a throw, and since when. */
        boolean charging;
        /**
         * Set only when charging turns on, so holdOf can divide the time since then by
         * chargeSeconds.
         */
        double chargeFrom;
        /** 0 relaxed, 1 wound back. */
        double wind;
        /** When their hands last threw something, by {@link RenderState#now}. */
        double threwAt = -10.0;
    }

    /**
     * Keyed by entity id, as onPacket receives it and as thirdPerson reads it from Player.getId.
     */
    private static final Map<Integer, Arm> ARMS = new HashMap<>();
    /**
     * What the server was last told: whether we hold, where, when, and with which flags; tick
     * compares against these to decide when to resend.
     */
    private static boolean sentHolding;
    private static final Vector3d SENT = new Vector3d();
    private static double sentAt = -10.0;
    private static byte sentFlags;
    /** When our own hands last threw something, by {@link RenderState#now}. */
    private static double ownThrewAt = -10.0;

    private GrabArms() {}

    /** The hands a grip takes: as the hero pose says when serum-powered, otherwise both. */
    private static GrabHands.Hands grabbing() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && HeroSerum.powered(me) ? HeroPose.oneHand(me) : GrabHands.Hands.BOTH;
    }

    /** The local player's current grip, from whichever kind of grab is active. */
    @Nullable
    static Hold own() {
        // The grab sources are tried in order, and the first non-null grip wins, so a corpse drag
        // takes priority over the other two.
        Vector3d gripAt = CorpseDrag.gripAt();
        if (gripAt == null) gripAt = LivingGrab.gripAt();
        if (gripAt == null) gripAt = ForeignGrab.gripAt();
        return gripAt == null ? null
                : new Hold(grabbing(), gripAt,
                        ThrowCharge.charge(RenderState.now()));
    }

    /** Your own grip point, if any. */
    @Nullable
    static Vector3d ownGrip() {
        Hold hold = own();
        return hold == null ? null : hold.grip();
    }

    /** Your hands let go of something. */
    static void thrown(double now) {
        ownThrewAt = now;
    }

    /** Sends the local grip to the server when it changes, and forgets stale remote arms. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Clearing sentHolding makes the first grip after rejoining a modded server go out at
        // once.
        if (mc.player == null || !ClientNet.serverHasMod()) {
            sentHolding = false;
            return;
        }
        Hold own = own();
        double now = RenderState.now();
        // The threw bit stays set for THREW_FRESH seconds after thrown, so the flag change itself
        // triggers a send.
        boolean thrown = now - ownThrewAt < THREW_FRESH;
        byte flags = packed(own, thrown);
        // A grip is sent when it starts, when its flags change, or when it has moved over 0.2
        // blocks and the last send is more than 0.2 s old. It is also resent every second, which
        // keeps remote copies inside STALE. Example: a grip moves 0.3 blocks 0.1 s after a send
        // and nothing is sent; at 0.25 s it goes out.
        if (own != null && !sentHolding
                || own != null && (flags != sentFlags
                        || SENT.distanceSquared(own.grip()) > 0.2 * 0.2 && now - sentAt > 0.2
                        || now - sentAt > 1.0)) {
            sentHolding = true;
            SENT.set(own.grip());
            sentAt = now;
            sentFlags = flags;
            ClientNet.send(new GrabArmPacket(0,
                    true, (float) SENT.x, (float) SENT.y, (float) SENT.z, flags));
        } else if (own == null && sentHolding) {
            sentHolding = false;
            // With own null, packed yields only the threw bit, so a release just after a throw
            // still tells others to play the throw pulse.
            ClientNet.send(new GrabArmPacket(0, false, 0, 0, 0, flags));
        }
        // Drop arm state for players that went quiet and are gone or at rest.
        ClientLevel level = mc.level;
        ARMS.entrySet().removeIf(e -> forgets(e.getValue().holding, e.getValue().amount,
                now - e.getValue().heard,
                level != null && level.getEntity(e.getKey()) instanceof Player));
    }

    /** How long after a throw the threw bit keeps being sent. */
    private static final double THREW_FRESH = 0.25;

    /** Flag bit: winding up a throw. */
    private static final int CHARGING = 4;
    /** Flag bit: just threw something. */
    private static final int THREW = 8;

    /** Packs the hands, charging and threw bits into the wire flags. */
    static byte packed(@Nullable Hold hold, boolean threw) {
        // CHARGING and THREW are OR-ed onto whatever bits the hands report. Example: a held grip
        // with charge 0.4 right after a throw gives hands bits | 4 | 8.
        int out = threw ? THREW : 0;
        if (hold != null) out |= hold.hands().bits() | (hold.charge() > 0.0 ? CHARGING : 0);
        return (byte) out;
    }

    /** Seconds without a packet after which a remote grip counts as gone. */
    private static final double STALE = 1.5;
    /** How fast the drawn hands catch up with the grip, per second. */
    private static final double FOLLOW = 14.0;

    /** Whether a remote player's arm state can be forgotten. */
    static boolean forgets(boolean holding, double amount, double quiet, boolean present) {
        // Example: after 2 s of silence, a present player who is not holding and whose amount is 0
        // is forgotten, as is any absent player. A present player still marked holding is kept.
        return quiet > STALE && (!present || !holding && amount <= 0.001);
    }

    /**
     * Records a remote player's grip from a packet; a release keeps the last point and hands so
     * the arms can lower from there.
     */
    static void onPacket(int playerId, boolean holding, float x, float y, float z,
            byte flags) {
        Arm a = ARMS.computeIfAbsent(playerId, id -> new Arm());
        double now = RenderState.now();
        a.holding = holding;
        a.heard = now;
        if (holding) {
            // With the hands down, start drawing from the grip itself.
            a.at.set(x, y, z);
            // Hands change only on holding packets, so a release leaves the last hands in place
            // while the pose eases down.
            a.hands = GrabHands.Hands.ofBits(flags);
            if (a.amount <= 0.01) a.drawn.set(a.at);
        }
        boolean charging = holding && (flags & CHARGING) != 0;
        // chargeFrom is taken only on the rising edge, so repeated charging packets do not restart
        // the fill.
        if (charging && !a.charging) a.chargeFrom = now;
        a.charging = charging;
        // Restart the throw pulse only once the last one is over.
        if ((flags & THREW) != 0 && now - a.threwAt > 0.35) a.threwAt = now;
    }

    /** The wrists of a hands-tied mob this player is leading, if any. */
    @Nullable
    private static Vector3d leading(Player p) {
        // The first tied mob that is alive, in the same level and leashed to this player supplies
        // the point.
        for (Entity e : Ties.clientTied()) {
            if (e instanceof Mob mob && !mob.isRemoved() && mob.isAlive()
                    && mob.level() == p.level() && Ties.handsTied(mob)
                    && mob.getLeashHolder() == p) {
                Vec3 hands = ClientTies.wrists(mob, RenderState.partialTick);
                return new Vector3d(hands.x, hands.y, hands.z);
            }
        }
        return null;
    }

    /** A rope hold: a tether end, or the wrists of a led mob. */
    @Nullable
    private static Hold rope(Player p) {
        // A tether end is preferred; a led mob's wrists are used only when there is none.
        Vector3d end = ClientTethers.heldBy(p.getId());
        if (end == null) end = leading(p);
        if (end == null) return null;
        // The rope goes to a hand that exists and is free (see {@link GrabHands#ropeHand}).
        boolean mainRight = p.getMainArm() == HumanoidArm.RIGHT;
        // The arms the player still has after lost limbs decide whether each hand can take the
        // rope.
        GrabHands.Hands has = GrabHands.arms(Combat.lostLimbs(p));
        boolean mainThere = mainRight ? has.right() : has.left();
        boolean offThere = mainRight ? has.left() : has.right();
        // The main hand is free when it exists and is empty. The off hand counts as free when it
        // exists and is empty, or whenever the main arm is missing. Ropes never charge.
        return new Hold(GrabHands.ropeHand(mainRight,
                mainThere && p.getMainHandItem().isEmpty(),
                offThere && (p.getOffhandItem().isEmpty() || !mainThere)),
                end, 0.0);
    }

    /** What the hands are gripping: yours from your grab, theirs from the last packet, else a rope. */
    @Nullable
    private static Hold holdOf(Player p, @Nullable Arm a, double now) {
        // The local player always uses own() and ignores packet state; remote grips count only if
        // heard within STALE. Example: charging for 0.3 s unpowered gives 0.3 / 0.6 = 0.5, and
        // from 0.6 s on it stays at 1.
        Hold hold = p == Minecraft.getInstance().player ? own()
                : a != null && a.holding && now - a.heard < STALE
                ? new Hold(a.hands, a.at, a.charging
                        ? Math.min(1.0, (now - a.chargeFrom) / chargeSeconds(p)) : 0.0) : null;
        // A rope is only the fallback when no grab grip applies.
        return hold != null ? hold : rope(p);
    }

    /** Seconds a charge takes to fill; longer when serum-powered. */
    private static double chargeSeconds(Player p) {
        return HeroSerum.powered(p) ? 3.0 : 0.6;
    }

    /** Whether this player's arms get the grip pose. */
    static boolean shows(Player p) {
        if (!VisceralConfig.CLIENT.grabArmPose.get()) return false;
        // Your own first-person hands are not posed here.
        Minecraft mc = Minecraft.getInstance();
        if (p == mc.player && mc.options.getCameraType().isFirstPerson()) return false;
        Arm a = ARMS.get(p.getId());
        // Posing continues while the amount is still above 0.01 or a throw pulse is playing, so
        // the arms can ease down after a release.
        return a != null && (a.amount > 0.01 || GrabHands.throwPush(RenderState.now() - a.threwAt) > 0.0)
                || holdOf(p, a, RenderState.now()) != null;
    }

    /** Turns the model's arms toward the grip point, before the model is rendered. */
    static void thirdPerson(Player p, HumanoidModel<?> model, float partialTick) {
        if (!VisceralConfig.CLIENT.grabArmPose.get()) return;
        // Outside the level pass the model is left as is.
        if (!RenderState.inLevelPass) return;
        double now = RenderState.now();
        // State is created even for players never heard from, such as rope holders and the local
        // player, because the easing needs somewhere to live.
        Arm a = ARMS.computeIfAbsent(p.getId(), id -> new Arm());
        Hold hold = holdOf(p, a, now);
        // The first draw gets dt 0, and later gaps are capped at 0.1 s so a long pause cannot jump
        // the easing; frames 0.5 s apart count as 0.1.
        double dt = a.last < 0 ? 0 : Math.min(0.1, now - a.last);
        a.last = now;
        boolean mine = p == Minecraft.getInstance().player;
        if (hold != null) {
            a.hands = hold.hands();
            // The hero hold overrides the point. Otherwise remote grips ease with factor 1 -
            // exp(-14 dt), which closes about half the gap in a 0.05 s frame.
            if (HeroHold.holds(p)) {
                a.drawn.set(HeroHold.heldFist(p, partialTick));
            } else if (mine && own() != null || a.amount <= 0.01) {
                // Your own grip, or hands still down: draw at the grip directly.
                a.drawn.set(hold.grip());
            } else {
                // Ease toward the grip rather than jumping between packets.
                a.drawn.lerp(hold.grip(), 1 - Math.exp(-FOLLOW * dt));
            }
        }
        // The local player gets no packets, so heard is kept fresh here to stop tick from
        // forgetting this state; the own throw time is copied in.
        if (mine) {
            a.heard = now;
            a.threwAt = Math.max(a.threwAt, ownThrewAt);
        }
        double push = GrabHands.throwPush(now - a.threwAt);
        // An attack swing lowers the grip pose, unless a throw is playing.
        boolean swinging = p.getAttackAnim(partialTick) > 0 && push <= 0;
        // The pose goes on only while something is held and no plain attack swing is running.
        a.amount = GrabHands.ease(a.amount, hold != null && !swinging, dt);
        // The wind follows the eased charge, and falls back toward 0 without a hold.
        a.wind = GrabHands.windStep(a.wind, hold == null ? 0 : GetUpStages.ease(hold.charge()), dt);
        // The blend weight is the larger of the eased amount and the throw push, so a throw still
        // shows after the hands go down.
        double k = Math.max(GrabHands.eased(a.amount), push);
        if (k < 0.01) return;
        // Only arms the player still has.
        GrabHands.Hands hands = a.hands.and(GrabHands.arms(Combat.lostLimbs(p)));
        // Aim from the chest, in the body's yaw (or the flight pose's).
        boolean flight = HeroPose.shows(p);
        float yaw = (flight
                ? HeroPose.yaw(p, partialTick)
                : Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot)) * Mth.DEG_TO_RAD;
        // Horizontal unit vectors from the yaw; at yaw 0, fwd is (0, 0, 1) and left is (1, 0, 0).
        Vector3d fwd = new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vector3d left = new Vector3d(Mth.cos(yaw), 0, Mth.sin(yaw));
        Vec3 pos = p.getPosition(partialTick);
        Vector3d chest = flight
                ? HeroPose.chest(p, partialTick)
                : new Vector3d(pos.x, pos.y + p.getBbHeight() * 0.75, pos.z);
        // The offset is split into forward, up, and rightward parts (the negative of the dot with
        // left), with tilt correcting forward and up for body pitch.
        Vector3d d = new Vector3d(a.drawn).sub(chest);
        double[] aim = GrabHands.tilt(d.dot(fwd), d.y, bodyPitch(p, partialTick));
        float[][] r = GrabHands.thirdPerson(
                aim[0], aim[1], -d.dot(left), hands, HeroHold.holds(p) ? 0 : a.wind, push);
        float eased = (float) k;
        for (int i = 0; i < 2; i++) {
            // A null row means that arm is left to the model's own animation.
            if (r[i] == null) continue;
            boolean right = i == 0;
            ModelPart arm = right ? model.rightArm : model.leftArm;
            // Each angle moves from the model's current value toward the target by k; at k 0.5 the
            // arm sits halfway.
            arm.xRot = Mth.lerp(eased, arm.xRot, r[i][0]);
            arm.yRot = Mth.lerp(eased, arm.yRot, r[i][1]);
            arm.zRot = Mth.lerp(eased, arm.zRot, r[i][2]);
            // Sleeves are separate parts and must follow the arm.
            if (model instanceof PlayerModel pm) {
                (right ? pm.rightSleeve : pm.leftSleeve).copyFrom(arm);
            }
        }
    }

    /** They have something in hand, whatever kind it is. */
    static boolean holding(Player p) {
        return holdOf(p, ARMS.get(p.getId()), RenderState.now()) != null;
    }

    /** 0 relaxed to 1 wound back; 0 for anyone without arm state. */
    static double wind(Player p) {
        // The local player's wind comes straight from the current charge rather than from stored
        // Arm state.
        if (p == Minecraft.getInstance().player) return GetUpStages.ease(ThrowCharge.charge(RenderState.now()));
        Arm a = ARMS.get(p.getId());
        return a == null ? 0 : a.wind;
    }

    /** Body pitch in radians, from the flight pose or from swimming. */
    private static double bodyPitch(Player p, float partialTick) {
        if (HeroPose.shows(p)) return HeroPose.pitch(p, partialTick);
        float swim = p.getSwimAmount(partialTick);
        if (swim <= 0) return 0;
        // In water the view pitch is added to the 90 degrees. Example: swim 1 and xRot 30 give 120
        // degrees, about 2.09 rad.
        double full = p.isInWater() ? 90 + p.getXRot() : 90;
        return Math.toRadians(swim * full);
    }

    /** Arm pitch and yaw toward a point ahead, up and to the right, both clamped. */
    static float[] armAngles(double ahead, double up, double right) {
        // reach is the angle from straight down: a point below gives 0, level ahead gives about
        // 1.571. Pitch is clamped to 0.35..2.7 and negated, and yaw is clamped to ±0.9. Example:
        // ahead 1, up 0, right 0 gives pitch -1.571 and yaw 0.
        double dist = Math.sqrt(ahead * ahead + right * right);
        double reach = Math.atan2(dist, -up);
        double x = -Math.max(0.35, Math.min(2.7, reach));
        double y = ahead > 1.0e-6 || Math.abs(right) > 1.0e-6
                ? Math.atan2(right, Math.max(0.05, ahead)) : 0;
        return new float[] {(float) x, (float) Math.max(-0.9, Math.min(0.9, y))};
    }


    /**
     * Resetting sentHolding makes the next grip go out immediately, whatever SENT and sentFlags
     * still hold.
     */
    static void clear() {
        ARMS.clear();
        sentHolding = false;
        ownThrewAt = -10.0;
    }
}
