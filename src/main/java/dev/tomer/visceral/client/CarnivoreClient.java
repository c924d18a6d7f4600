/*
 * Keeps a client copy of each player's jaw swing, fed by server state packets (onState) or local
 * guesses (guess), and answers the model's questions about angle, lunge and turn from it against
 * the level's game-time clock. Bite packets (onBite) bleed and carve the living bodies they name,
 * bite gel corpses, loose slimes, sacs and touched rigged corpses, and park bites whose corpse has
 * not appeared yet. Each client tick (tick) eases leans, moves the local player's lunge, keeps
 * them on another jaw's floor, places carried bodies, prunes idle views, steers and measures
 * contact, then resolves parked bites, swallows gibs and reports carved volume. All state is
 * static, and clear wipes it whenever the level is gone.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.BiteAim;
import dev.tomer.visceral.chem.BiteBlood;
import dev.tomer.visceral.chem.BiteMath;
import dev.tomer.visceral.chem.BiteTargets;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.CorpseBite;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.net.CarnivoreKeyPacket;
import dev.tomer.visceral.net.CarnivorePacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The client mirror of every player's jaws, built from the server's state and bite packets (or from a local guess
 * before they arrive) and read by the model mixins.
 */
public final class CarnivoreClient {

    /**
     * One player's jaws as drawn: the swing's mode, when it began and how open it started, plus the steering, lunge
     * and carry state derived from it.
     */
    static final class JawView {
        JawMath.Mode mode = JawMath.Mode.IDLE;
        /**
         * Game tick the swing began; a delayed guess can put it in the future, so swing ages read
         * negative until it arrives.
         */
        long start;
        /**
         * In radians; onState clamps server values to 0..π and turns non-finite ones into 0.
         */
        double from;                  // the open angle it swung from
        /** Id of the body held in the jaws, or -1. */
        int held = -1;
        /** True while this is a local guess; {@link #onState} clears it. */
        boolean guessed;
        /** The lunge applied to the local player, keyed on {@link #start}: a new swing is a new lunge. */
        long lungeOf = Long.MIN_VALUE;
        /**
         * Share of the lunge already moved, as returned by JawMath.bodyLungeShare; reset to 0
         * whenever lungeOf no longer matches start.
         */
        double lungeDone;
        /** The lunge's length, computed once per swing. -1 = not yet. */
        double lungeLength = -1;
        /**
         * Horizontal lunge direction built from the x and z parts that CarnivoreBite.lungeFor
         * returns; its y is always 0.
         */
        Vector3d lungeWay = new Vector3d();
        /** What the swing is aimed at, if anything. */
        @Nullable
        BiteTargets.Target aim;
        /** Yaw and pitch offsets steering the jaws toward the aim, and the head's reach share. */
        double dyaw;
        double dpitch;
        /**
         * Scales forward lunges fully; backward lunges use it only up to 1. A value of 1 leaves
         * the lunge unchanged.
         */
        double head = 1;
        /** Whether the swing goes onto prey rather than at nothing. */
        boolean there;
        /** The swing start the last state packet reported. MIN_VALUE until one arrives. */
        long serverStart = Long.MIN_VALUE;
        /** Set once the bite packet for this swing has arrived. */
        boolean bitten;
        /** Bodies carried in the mouth, by id, with their jaw-local offsets. */
        final Map<Integer, double[]> carry = new HashMap<>();
        /** The angle at which the snapping jaws touch something; 0 if nothing. */
        double contact;
    }

    /** Jaw views keyed by player entity id. */
    private static final Map<Integer, JawView> JAWS = new HashMap<>();

    /** The jaw angle held open by {@link #clampOn}, and when that hold starts fading. */
    private static double clampAngle;
    private static double clampUntil = -1;
    /**
     * Seconds on RenderState.now()'s clock. The fade is linear, so 0.2 s past clampUntil leaves
     * half of clampAngle.
     */
    static final double CLAMP_FADE = 0.40;

    /** Holds the local player's jaws at their current angle for {@code seconds}, then fades them over {@link #CLAMP_FADE}. */
    static void clampOn(Entity me, double seconds) {
        JawView v = JAWS.get(me.getId());
        double now = clamp(me);
        // Holds the larger of what is still being clamped and the contact angle; the swing clock's
        // own angle is not read here.
        clampAngle = Math.max(now, v == null ? 0 : v.contact);
        // Nothing held, nothing to hold.
        clampUntil = clampAngle > 0 ? RenderState.now() + seconds : -1;
    }

    private static double clamp(Entity e) {
        // Only the local player is ever clamped; any other entity gets 0, so angle falls back to
        // its swing clock.
        if (clampUntil < 0 || e != Minecraft.getInstance().player) return 0;
        // Negative during the hold, and Math.max(0, past) keeps the full angle until clampUntil.
        // Example: clampAngle 1.0 and past 0.1 give 1.0 × (1 − 0.25) = 0.75.
        double past = RenderState.now() - clampUntil;
        // Reading the clamp after the fade ends switches the hold off, which tick's removeIf also
        // checks before dropping our jaw.
        if (past >= CLAMP_FADE) {
            clampUntil = -1;
            return 0;
        }
        return clampAngle * (1 - Math.max(0, past) / CLAMP_FADE);
    }

    /** The local player's stored amount, capacity and size flag, as sent by the server. */
    static double ownStored;
    /**
     * Default capacity, restored by clear.
     */
    static double ownMost = 3;
    static boolean ownBig;

    /** The lean the server reports for other players. */
    private static final Map<Integer, Double> LEANS = new HashMap<>();

    /** A bite on a living body whose corpse has not appeared yet; resolved in {@link #tick} or dropped after {@code until}. */
    record Waiting(LivingEntity entity, JawMath.Jaw jaw, boolean whole, long until, int biter) {}

    /**
     * Filled by onBite when a named body's flag bit 1 is clear; drained by tick.
     */
    private static final List<Waiting> WAITING = new ArrayList<>();

    /** A landed bite's jaw, which swallows loose gibs inside it until {@code until}. */
    record Eating(JawMath.Jaw jaw, long until) {}
    /**
     * Ticks a landed bite keeps swallowing gibs; tick drops an Eating once game time passes its
     * until.
     */
    static final int SNAP_WAIT = 10;

    private static final List<Eating> EATING = new ArrayList<>();

    /** Volume carved from the dead since {@link #tellAt} was set; reported to the server in one packet. */
    private static double ateDead;
    /**
     * Game tick at which ateDead is sent; -1 while nothing is pending.
     */
    private static long tellAt = -1;

    /** Clear everything. */
    static void clear() {
        JAWS.clear();
        ownStored = 0;
        ownMost = 3;
        ownBig = false;
        LEANS.clear();
        WAITING.clear();
        EATING.clear();
        ateDead = 0;
        tellAt = -1;
        // Also drops the mouth floor and the clamp, so a level change leaves no hold behind.
        inMouth = null;
        clampUntil = -1;
        CarnivoreView.clear();
        HeadBlood.clear();
    }

    private CarnivoreClient() {
    }

    private static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level the clock reads 0; tick clears all state in that case.
        return level == null ? 0 : level.getGameTime();
    }

    private static double ticks(JawView v, float partial) {
        // Swing age in ticks plus the render partial; negative while a delayed guess has not
        // started.
        return now() - v.start + partial;
    }

    /** The open angle the model mixin reads. Zero if the jaws are shut; held at the contact angle while snapping. */
    public static double angle(Entity e, float partial) {
        // The isEmpty test skips the map lookup when no jaws exist.
        JawView v = JAWS.isEmpty() ? null : JAWS.get(e.getId());
        if (v == null) return 0;
        // The larger of the swing clock's angle and the local clamp, so a fading clamp never shuts
        // the jaws faster than the swing itself.
        double clock = Math.max(JawMath.angle(v.mode, ticks(v, partial), v.from), clamp(e));
        // While snapping, the jaws stop closing at the contact angle and rest on what they touched
        // until the bite packet sets bitten.
        return v.contact > 0 && snapping(e) ? Math.max(clock, v.contact) : clock;
    }

    /** How far the head lunges — see {@link JawMath#lunge}. */
    public static double lunge(Entity e, float partial) {
        JawView v = JAWS.isEmpty() ? null : JAWS.get(e.getId());
        if (v == null) return 0;
        // A contact freeze holds still unless the swing shuts onto prey.
        if (v.contact > 0 && snapping(e) && !JawMath.shutsThere(v.mode, v.there)) return 0;
        double l = JawMath.lunge(v.mode, ticks(v, partial), v.there);
        // A negative l pulls back; capping head at 1 there means a reach share above 1 never
        // deepens a pull-back. Example: l −0.2 with head 1.5 stays −0.2.
        return l >= 0 ? l * v.head : l * Math.min(1, v.head);
    }

    /** How far to turn the jaws toward the prey, as (yaw, pitch) degrees. Zero when not steering. */
    public static double[] turn(Entity e, float partial) {
        JawView v = JAWS.isEmpty() ? null : JAWS.get(e.getId());
        // A fresh array every call, so callers may keep or change it.
        if (v == null || (v.dyaw == 0 && v.dpitch == 0)) return new double[]{0, 0};
        // The share scales the stored offsets over the swing; dyaw 20 with share 0.5 turns 10
        // degrees.
        double share = JawMath.turnShare(v.mode, ticks(v, partial), v.there);
        return new double[]{v.dyaw * share, v.dpitch * share};
    }

    /** The jaw mode drawn for {@code e}; IDLE if it has no jaw view. */
    static JawMath.Mode mode(Entity e) {
        JawView v = JAWS.isEmpty() ? null : JAWS.get(e.getId());
        return v == null ? JawMath.Mode.IDLE : v.mode;
    }

    /** Starts a locally guessed swing before the server has answered. */
    static void guess(Entity me, JawMath.Mode mode, double from, @Nullable BiteTargets.Target aim) {
        guess(me, mode, from, aim, 0);
    }

    /** As above, starting {@code delay} ticks from now. */
    static void guess(Entity me, JawMath.Mode mode, double from, @Nullable BiteTargets.Target aim, int delay) {
        guess(me, mode, from, aim, delay, false);
    }

    /** As above, also recording whether the swing goes onto prey. */
    static void guess(Entity me, JawMath.Mode mode, double from, @Nullable BiteTargets.Target aim, int delay, boolean there) {
        // Reuses an existing view, keeping held, carry, serverStart and the lunge bookkeeping;
        // only the swing fields below are reset.
        JawView v = JAWS.computeIfAbsent(me.getId(), k -> new JawView());
        v.there = there;
        v.mode = mode;
        // A negative delay counts as zero.
        v.start = now() + Math.max(0, delay);
        v.from = from;
        // Marks the start as a guess, which onState passes to GrabInput.restartsJaw when deciding
        // whether to keep it or take the server's.
        v.guessed = true;
        v.aim = aim;
        v.dyaw = 0;
        v.dpitch = 0;
        v.head = 1;
        v.bitten = false;
        v.contact = 0;
    }

    /** The target a HOLD swing onto prey is going for; null otherwise. */
    @Nullable
    static BiteTargets.Target ownThere(Entity me) {
        JawView v = me == null || JAWS.isEmpty() ? null : JAWS.get(me.getId());
        // Only HOLD with there set returns the aim; other modes give null even when aimed.
        return v != null && v.mode == JawMath.Mode.HOLD && v.there ? v.aim : null;
    }

    /** Whether {@code e}'s jaws are held open and have not bitten yet. */
    static boolean snapping(Entity e) {
        JawView v = JAWS.isEmpty() ? null : JAWS.get(e.getId());
        // Once bitten is set, snapping stays false for the rest of the swing; guess or a restart
        // in onState clears it.
        if (v == null || v.bitten) return false;
        // Age here has no partial, so snapping changes only on whole ticks.
        return JawMath.solidsHeldOpen(v.mode, now() - v.start, v.bitten);
    }

    /**
     * The angle at which the open jaws contact the corpse bones and living body parts whose centres lie inside them.
     */
    static double contactAngle(ClientLevel level, Player p, JawView v) {
        // Measured against the snap-from angle (70 degrees for TAP), the jaw at full opening, not
        // the current drawn angle.
        double from = snapFrom(p);
        // Jaws opened less than the floor angle report no contact.
        if (from < JawMath.FLOOR_ANGLE) return 0;
        Vector3d eye = CarnivoreLean.eye(p, 1f);
        double[] t = turn(p, 1f);
        double yaw = p.getYHeadRot() + t[0], pitch = p.getXRot() + t[1], scale = BodySize.scale(p);
        // Placed with the same steering turn the model draws; the head reach share counts only
        // when the swing shuts onto prey, with negative shares floored to 0.
        JawMath.Jaw open = JawMath.place(eye, yaw, pitch, scale, from,
                JawMath.shutsThere(v.mode, v.there) ? Math.max(0, v.head) : 0);
        List<Vector3d[]> axes = new ArrayList<>();
        List<double[]> halves = new ArrayList<>();
        List<Vector3d> centres = new ArrayList<>();
        // 1.5 jaw radii around the hinge: a distance prefilter for bones and the half size of the
        // entity search box.
        double r = open.radius() * 1.5;
        Vector3d c = open.hinge();
        for (Corpse body : RagdollManager.get().corpses()) {
            if (body.invalid || body.rig == null) continue;
            for (Bone bone : body.rig.bones) {
                RigidBody b = bone.body;
                // Shattered or disabled bones are skipped.
                if (bone.shattered || b.disabled || b.pos.distance(c) >= r || !open.contains(b.pos)) continue;
                centres.add(new Vector3d(b.pos));
                // Each box is kept as its centre, three world axes rotated from the unit axes, and
                // three half extents, in matching order across the three lists.
                axes.add(new Vector3d[]{b.rot.transform(new Vector3d(1, 0, 0)),
                        b.rot.transform(new Vector3d(0, 1, 0)), b.rot.transform(new Vector3d(0, 0, 1))});
                halves.add(new double[]{b.halfExtents.x, b.halfExtents.y, b.halfExtents.z});
            }
        }
        for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r),
                x -> x != p && x.isAlive() && RagdollManager.get().corpseOf(x) == null)) {
            for (BiteMath.Box b : CarnivoreBite.partsOf(l)) {
                // Only parts whose centre lies inside the open jaw count; an overlapping box with
                // its centre outside is ignored.
                if (!open.contains(b.center())) continue;
                centres.add(new Vector3d(b.center()));
                axes.add(new Vector3d[]{b.rot().transform(new Vector3d(1, 0, 0)),
                        b.rot().transform(new Vector3d(0, 1, 0)), b.rot().transform(new Vector3d(0, 0, 1))});
                halves.add(new double[]{b.half().x, b.half().y, b.half().z});
            }
        }
        // tick stores the result in JawView.contact every tick while the jaws are snapping.
        return JawMath.contactAngle(eye, yaw, pitch, scale, from, centres, axes, halves);
    }

    /** Eases a player's lean one tick toward its target, per the jaw's mode; none without a jaw view. */
    private static void bend(Entity e, long tick) {
        JawView v = JAWS.isEmpty() ? null : JAWS.get(e.getId());
        // Without a jaw view the lean is set straight to 0, not eased.
        double lean = v == null ? 0 : CarnivoreLean.next(v.mode, tick - v.start, CarnivoreLean.of(e), CarnivoreLean.target(e));
        CarnivoreLean.set(e, lean, true);
        // While leaning, the body faces the same way as the head.
        if (lean > 1.0E-4 && e instanceof LivingEntity le) le.yBodyRot = le.getYRot();
    }

    /** The open angle a swing snaps from: 70 degrees for TAP, else the swing's own; 0 without a jaw view. */
    static double snapFrom(Entity e) {
        JawView v = JAWS.isEmpty() ? null : JAWS.get(e.getId());
        if (v == null) return 0;
        // Other modes return their stored from angle.
        return v.mode == JawMath.Mode.TAP ? Math.toRadians(70) : v.from;
    }

    /** Whether {@code e}'s jaws are mid-lunge: TAP, CLOSE or a swing onto prey, within the tap bite window plus four ticks. */
    static boolean lunging(Entity e) {
        JawView v = e == null || JAWS.isEmpty() ? null : JAWS.get(e.getId());
        // The window is the TAP bite tick plus 4 for every mode, CLOSE and swings onto prey
        // included.
        return v != null && (v.mode == JawMath.Mode.TAP || v.mode == JawMath.Mode.CLOSE || v.there)
                && now() - v.start <= JawMath.tapBiteTicks() + 4;
    }

    /** Whether our own TAP or CLOSE swing has not reached its bite tick yet. */
    static boolean ownBiteComing(Entity me) {
        JawView v = me == null || JAWS.isEmpty() ? null : JAWS.get(me.getId());
        if (v == null || (v.mode != JawMath.Mode.TAP && v.mode != JawMath.Mode.CLOSE)) return false;
        // CLOSE bites at tick 4, so a CLOSE started at tick 100 counts as coming through tick 104.
        return now() - v.start <= (v.mode == JawMath.Mode.TAP ? JawMath.tapBiteTicks() : 4);
    }

    /**
     * Whether {@code e} is held by this client's own player: grabbed, drawn, dragged as a corpse, or held or carried
     * in our jaws.
     */
    static boolean ownHolds(Entity eater, Entity e) {
        Entity me = Minecraft.getInstance().player;
        // Answers only for our own player as eater, and only while CarnivoreKeys.mine() holds.
        if (me == null || eater != me || e == null || !CarnivoreKeys.mine()) return false;
        int id = e.getId();
        if ((LivingGrab.active() && LivingGrab.targetId() == id)
                || CarnivoreKeys.drawnLivingId() == id) return true;
        Corpse hand = CorpseDrag.heldCorpse();
        if (hand != null && hand.entity == e) return true;
        JawView v = JAWS.isEmpty() ? null : JAWS.get(me.getId());
        // Last, the server-reported jaw contents: the held id or any carried id.
        return v != null && (v.held == id || v.carry.containsKey(id));
    }

    /** Whether our own strike is over: no jaw, already bitten, or not a TAP or CLOSE swing. */
    static boolean ownBiteDone() {
        Entity me = Minecraft.getInstance().player;
        JawView v = me == null || JAWS.isEmpty() ? null : JAWS.get(me.getId());
        return v == null || v.bitten
                || (v.mode != JawMath.Mode.CLOSE && v.mode != JawMath.Mode.TAP);
    }

    /** Apply one packet from the server: a jaw state (kind 0) or a landed bite (kind 1). */
    static void onPacket(CarnivorePacket p) {
        // Packets arriving with no level are dropped; kinds other than 0 and 1 are ignored.
        if (Minecraft.getInstance().level == null) return;
        if (p.kind() == 0) onState(p);
        else if (p.kind() == 1) onBite(p);
    }

    private static void onState(CarnivorePacket p) {
        JawMath.Mode mode = p.jawMode();
        // Our own stored/capacity numbers; other players' leans.
        Entity me = Minecraft.getInstance().player;
        // Our own packets carry the stored and capacity numbers; only other players' leans are
        // kept, ours is not taken from the packet.
        if (me != null && me.getId() == p.player()) {
            ownStored = p.stored();
            ownMost = p.most();
            ownBig = p.big();
        } else {
            LEANS.put(p.player(), p.lean());
        }

        JawView v = JAWS.get(p.player());
        // IDLE drops the whole view, held, carry and any guess included.
        if (mode == JawMath.Mode.IDLE) {
            JAWS.remove(p.player());
            return;
        }
        if (v == null) {
            v = new JawView();
            JAWS.put(p.player(), v);
        }
        long now = now();
        // The tick the swing began, in our clock.
        long told = now - p.since();

        // When GrabInput.restartsJaw declines, the current start and from stay (a running local
        // guess, say) and only the server fields below are refreshed.
        if (GrabInput.restartsJaw(v.mode, v.start, v.guessed, v.serverStart, mode, told, now)) {
            v.mode = mode;
            v.start = told;
            // Clamped to 0..π with NaN or infinite values turned into 0; 4.0 becomes π.
            v.from = Math.max(0, Math.min(Math.PI, Float.isFinite(p.angle()) ? p.angle() : 0));
            v.dyaw = 0;
            v.dpitch = 0;
            v.head = 1;
            v.bitten = false;
            v.contact = 0;
        }
        // Updated on every packet, restart or not, so the next restart check compares against the
        // latest server start.
        v.serverStart = told;
        v.guessed = false;
        v.held = p.held();
        // Carry is rebuilt from scratch on each packet; entries with a null offset are skipped.
        v.carry.clear();
        for (int i = 0; i < p.carried(); i++) {
            double[] at = p.carriedAt(i);
            if (at != null) v.carry.put(p.carriedId(i), at);
        }
        // The aim is rebuilt only when the target id or region changes.
        int aimId = p.aimId();
        BodyRegion region = p.aimRegion();
        // A negative id or missing region means no aim.
        if (aimId < 0 || region == null) {
            v.aim = null;
        } else if (v.aim == null || v.aim.id() != aimId || v.aim.region() != region) {
            Entity body = Minecraft.getInstance().level.getEntity(aimId);
            // The aim keeps only a live living entity; a dead or non-living target leaves body
            // null but keeps the id and the packet's point.
            LivingEntity living = body instanceof LivingEntity le && le.isAlive() ? le : null;
            v.aim = new BiteTargets.Target(living, aimId, region,
                    new Vector3d(p.x(), p.y(), p.z()), aimId == p.held());
        }
        // HOLD goes onto prey when aimed at something not already held; CLOSE keeps it only while still aimed.
        boolean aimed = aimId >= 0 && region != null && aimId != p.held();
        // A CLOSE arriving after a HOLD onto prey keeps there only while still aimed at a body it
        // does not hold; every other mode clears it.
        v.there = mode == JawMath.Mode.HOLD ? aimed
                : mode == JawMath.Mode.CLOSE && v.there && aimed;
    }

    /**
     * A bite landed: bleed and carve the bodies it names (each at the jaw moved by how far the body moved since),
     * then bite gel corpses, loose slimes and sacs, and corpses the jaw touches.
     */
    private static void onBite(CarnivorePacket p) {
        JawMath.Jaw jaw = p.jaw();
        ClientLevel level = Minecraft.getInstance().level;
        if (jaw == null || level == null) return;
        Entity me = Minecraft.getInstance().player;
        // Gates everything fed back to our own player: carved volume, ateBody, hit feel and
        // BiteKick.
        boolean mine = me != null && me.getId() == p.player();
        // True from the start when the packet names any body; the later passes set it when they
        // carve something.
        boolean bitAny = p.ids() != null && p.ids().length > 0;
        long tick = level.getGameTime();
        double now = RenderState.now();

        // Ids the packet named; the corpse and sac passes skip these so nothing is bitten twice.
        Set<Integer> bitten = new HashSet<>();
        int[] ids = p.ids() == null ? new int[0] : p.ids();
        for (int i = 0; i < ids.length; i++) {
            bitten.add(ids[i]);
            if (!(level.getEntity(ids[i]) instanceof LivingEntity body)) continue;
            Vector3d anchor = p.anchor(i);
            // The anchor is where the body was when bitten; the jaw shifts by the body's movement
            // since, so anchor x 10 and body now at 10.5 move it 0.5 along x.
            JawMath.Jaw here = anchor == null ? jaw
                    : jaw.moved(body.getX() - anchor.x, body.getY() - anchor.y, body.getZ() - anchor.z);
            byte f = p.flag(i);
            // Bit 4 marks a whole swallow and bit 1 is passed to bleed as alive; the two are
            // tested separately.
            boolean whole = (f & 4) != 0;
            bleed(body, here, (f & 1) != 0, whole, p.player());
            // A slime swallowed whole is hidden and its corpse and gel dropped.
            if (whole && body instanceof Slime) {
                RagdollManager.get().hideBurst(body, now);
                Corpse lying = RagdollManager.get().corpseOf(body);
                if (lying != null) lying.invalid = true;
                LivingGels.forget(body);
            }
            // Bit 1 set applies the bite now: rigless gel corpses take a voxel bite, loose slimes
            // also bite their gels, other corpses take the bite directly, and anything else is
            // voxel-bitten.
            if ((f & 1) != 0) {
                Corpse lying = RagdollManager.get().corpseOf(body);
                if (lying != null && lying.rig == null && lying.jelly) {
                    VoxelDamage.queueBite(body, here, false);
                } else if (lying == null && body instanceof Slime) {
                    LivingGels.bitten(body, here);
                    VoxelDamage.queueBite(body, here, false);
                } else if (lying != null) {
                    lying.carnivoreBite(here, false, false, now);
                } else {
                    VoxelDamage.queueBite(body, here, false);
                }
            } else {
                // Wait up to 40 ticks for the corpse to appear.
                WAITING.add(new Waiting(body, here, whole, tick + 40, p.player()));
            }
        }
        // Gel corpses not named by the packet.
        for (Corpse c : new ArrayList<>(RagdollManager.get().corpses())) {
            // Knockdown, invalid and non-gel corpses are skipped; rigged ones are left to the pass
            // below.
            if (c.gel == null || c.invalid || c.knockdown) continue;
            if (c.entity != null && bitten.contains(c.entity.getId())) continue;
            double took = c.carnivoreBite(jaw, false, mine, now);
            // A corpse that our own bite invalidated is reported as eaten.
            if (mine && c.invalid && c.entity != null) MimicClient.ateBody(c.entity.getId());
            if (took > 0) {
                mouthBlood(jaw, c.gore, 20, p.player());
                if (mine) carved(took);
                bitAny = true;
            }
        }
        // Loose gel slimes and slime sacs.
        GelSlimes.Bitten loose = GelSlimes.bite(jaw, now);
        // Sacs skip the ids in bitten, like the corpse passes.
        double sacs = SlimeSacs.biteAll(jaw, bitten, now);
        // One spray covers both, using slime gore when the loose bite names none.
        if (loose.volume() + sacs > 0) {
            mouthBlood(jaw, loose.gore() != null ? loose.gore() : GoreMaterial.SLIME, 12, p.player());
            if (mine) carved(loose.volume() + sacs);
            bitAny = true;
        }
        // Rigged corpses not named by the packet that the jaw touches, bitten with the softened jaw.
        for (Corpse c : new ArrayList<>(RagdollManager.get().corpses())) {
            // Previews, gel corpses and rigless corpses are left out; touches is checked before
            // the softened bite.
            if (c.invalid || c.preview || c.knockdown || c.rig == null || c.gel != null) continue;
            if (c.entity != null && bitten.contains(c.entity.getId())) continue;
            if (!touches(c, jaw)) continue;
            double took = c.carnivoreBite(CorpseBite.soften(jaw), false, mine, now);
            if (mine && c.invalid && c.entity != null) MimicClient.ateBody(c.entity.getId());
            GoreMaterial gore = c.entity != null ? VoxelDamage.goreOf(c.entity) : GoreMaterial.RED;
            // Unlike the gel pass, blood and bitAny follow any touch even when took is 0; carved
            // ignores a zero.
            mouthBlood(jaw, gore, 20, p.player());
            if (mine) carved(took);
            bitAny = true;
        }
        // Every bite packet, even one that bit nothing, swallows gibs in its jaw for SNAP_WAIT
        // ticks.
        EATING.add(new Eating(jaw, tick + SNAP_WAIT));
        JawView bit = JAWS.get(p.player());
        // Ends the biter's snapping and with it the contact hold.
        if (bit != null) bit.bitten = true;
        if (mine) {
            if (bitAny) feel(jaw, p);
        }
        if (mine) {
            boolean bone = false;
            // Bone is set by any named body whose flag has a bit of 0x12; BiteKick gets it even
            // when nothing was bitten.
            for (int i = 0; i < ids.length; i++) bone |= (p.flag(i) & 0x12) != 0;
            BiteKick.bite(bitAny, bone, BodySize.scale(me), jaw.centroid());
        }
    }

    /** The bite's hit feel for our own bite: a hold and a punch opposite the jaw, heavier when bone was struck. */
    private static void feel(JawMath.Jaw jaw, CarnivorePacket p) {
        // Recomputes bone the same way onBite does.
        int n = p.ids() == null ? 0 : p.ids().length;
        boolean bone = false;
        for (int i = 0; i < n; i++) bone |= (p.flag(i) & 0x12) != 0;
        // Bone hits hold 0.09 instead of 0.06 and punch 3.5 instead of 2.0, pushed back against
        // the jaw's forward.
        HitFeel.hold(bone ? 0.09 : 0.06);
        Vector3d f = jaw.forward();
        HitFeel.punch(new Vec3(-f.x, -f.y, -f.z), bone ? 3.5 : 2.0);
    }

    /** Whether any intact bone box of a corpse has sample points inside the jaw. */
    private static boolean touches(Corpse c, JawMath.Jaw jaw) {
        RigidBody main = c.mainBody();
        // Corpses whose main body lies more than the jaw radius plus 4 from the hinge are rejected
        // before any bone is sampled.
        if (main == null || main.pos.distance(jaw.hinge()) > jaw.radius() + 4) return false;
        for (Bone bone : c.rig.bones) {
            RigidBody b = bone.body;
            if (bone.shattered || b.disabled) continue;
            // Each intact bone is sampled as a box built from copies of its position, extents and
            // rotation.
            BiteMath.Part part = BiteMath.sample(
                    new BiteMath.Box(BodyRegion.TORSO, new Vector3d(b.pos),
                            new Vector3d(b.halfExtents), new Quaterniond(b.rot), null),
                    jaw::contains);
            // One sample point inside the jaw is enough.
            if (part.inside() > 0) return true;
        }
        return false;
    }

    /** Blood for a bitten living body: a wet head if swallowed whole, else mouth blood plus a spurting wound if alive. */
    private static void bleed(LivingEntity body, JawMath.Jaw jaw, boolean alive, boolean whole, int biter) {
        GoreMaterial gore = VoxelDamage.goreOf(body);
        // Bodies with no gore material get no blood at all, not even a wet head for a whole
        // swallow.
        if (gore == null) return;
        Vector3d f = jaw.forward();
        if (whole) {
            // A whole swallow only wets the biter's head, at a fixed count of 12, and sprays
            // nothing.
            HeadBlood.wet(biter, 12, gore.color());
            return;
        }
        mouthBlood(jaw, gore, 40, biter);
        // Dead bodies get mouth blood but no wound.
        if (!alive) return;
        // The cut sits 0.6 × radius / 8 ahead of the lower front, so a radius of 0.8 puts it 0.06
        // ahead.
        double u = jaw.radius() / 8.0;
        Vector3d cut = new Vector3d(jaw.lowerFront()).fma(0.6 * u, f);
        // The wound is kept as an offset from the body and follows it until it is removed.
        Vec3 at = new Vec3(cut.x, cut.y, cut.z);
        Vec3 off = at.subtract(body.position());
        // The wound spurts back against the jaw's forward, tilted up by 0.3.
        Vec3 way = new Vec3(-f.x, -f.y + 0.3, -f.z);
        // Returns null once the body is removed; until then the wound tracks the body through the
        // fixed offset.
        Supplier<Vector3d[]> wound = () -> body.isRemoved() ? null
                : new Vector3d[]{new Vector3d(body.getX() + off.x, body.getY() + off.y, body.getZ() + off.z),
                new Vector3d(way.x, way.y, way.z)};
        GoreEffects.spurt(wound, gore, 30);
        GoreEffects.drip(wound, gore, 120);
    }

    /**
     * Sprays blood drops from the jaw; drops caught by the biter's head wet it instead of flying.
     */
    static void mouthBlood(JawMath.Jaw jaw, GoreMaterial gore, int count, int biter) {
        if (gore == null) return;
        // Count and spread grow with the jaw's size.
        double size = Math.max(1.0, jaw.radius() / 0.46875);
        List<JawMath.Solid> head = BiteBlood.head(jaw);
        int caught = 0;
        for (BiteBlood.Drop d : BiteBlood.plan(jaw, (int) Math.round(count * Math.sqrt(size)), 0.2 * Math.sqrt(size), BLOOD_RANDOM)) {
            // Drops the head catches wet it instead of flying.
            if (BiteBlood.caught(head, d, 20) >= 0) caught++;
            else GoreEffects.fly(new Vec3(d.at().x, d.at().y, d.at().z),
                    new Vec3(d.v().x, d.v().y, d.v().z), gore, 0.3f);
        }
        // Called even when nothing was caught.
        HeadBlood.wet(biter, caught, gore.color());
    }

    /**
     * One shared generator for every blood plan.
     */
    private static final Random BLOOD_RANDOM = new Random();

    /**
     * Where the local player stands on another player's jaw floor: jaw-local side and forward offsets, world
     * position, and the jaw owner's id. Null when not standing in a mouth.
     */
    @Nullable
    private static double[] inMouth;

    /** Adds carved volume; the total is sent to the server six ticks after the first carve. */
    static void carved(double volume) {
        // The negated test also rejects zero and NaN.
        if (!(volume > 0)) return;
        ateDead += volume;
        // Only the first carve sets the deadline, so carves within six ticks go out in one packet.
        if (tellAt < 0) tellAt = now() + 6;
    }

    /**
     * Moves the local player along their own lunge, one share of its length per tick.
     */
    private static void lunge(ClientLevel level, long tick) {
        LocalPlayer me = Minecraft.getInstance().player;
        JawView v = me == null || JAWS.isEmpty() ? null : JAWS.get(me.getId());
        if (v == null) return;
        // Only TAP, CLOSE at nothing, and HOLD onto prey move the body.
        boolean push = v.mode == JawMath.Mode.TAP
                || (v.mode == JawMath.Mode.CLOSE && !v.there)
                || (v.mode == JawMath.Mode.HOLD && v.there);
        if (!push) return;
        // A new start means a new swing, so progress and length start over.
        if (v.lungeOf != v.start) { v.lungeOf = v.start; v.lungeDone = 0; v.lungeLength = -1; }
        double share = JawMath.bodyLungeShare(v.mode, tick - v.start, v.there);
        // A share that does not pass what is already done moves nothing, so the lunge never runs
        // backward.
        if (share <= v.lungeDone) return;
        if (v.lungeLength < 0) {
            double angle = v.mode == JawMath.Mode.CLOSE ? v.from : Math.toRadians(70);
            // A CLOSE swing with a full mouth does not lunge.
            if (v.mode == JawMath.Mode.CLOSE && CarnivoreKeys.mouthFull(me, angle)) { v.lungeLength = 0; return; }
            // Ticks until the bite: what is left of the tap window, or 2 for other swings.
            double lead = v.mode == JawMath.Mode.TAP ? Math.max(0, JawMath.tapBiteTicks() - (tick - v.start)) : 2;
            // Returns the length, then the x and z of the direction; fixed on the first advancing
            // tick and reused for the rest of the swing.
            double[] l = CarnivoreBite.lungeFor(me, v.aim, angle, lead);
            v.lungeLength = l[0];
            v.lungeWay = new Vector3d(l[1], 0.0, l[2]);
        }
        // Each tick moves by this tick's share of the lunge.
        double step = (share - v.lungeDone) * v.lungeLength;
        v.lungeDone = share;
        // Steps of 1e-4 or less count as done but move nothing.
        if (step > 1.0E-4) me.move(MoverType.SELF,
                new Vec3(v.lungeWay.x * step, 0, v.lungeWay.z * step));
    }

    /**
     * Steers the jaws toward their aim until the bite, via {@link BiteTargets#plan}; resets the steering when there is
     * no aim or no plan.
     */
    private static void steer(ClientLevel level, int id, JawView v, long tick) {
        // Ticks left until the bite: TAP counts down to the tap bite tick, CLOSE to tick 4, HOLD
        // onto prey is always 0, anything else is −1.
        double t = tick - v.start;
        double toBite = v.mode == JawMath.Mode.TAP ? JawMath.tapBiteTicks() - t
                : v.mode == JawMath.Mode.CLOSE ? 4 - t
                : v.mode == JawMath.Mode.HOLD && v.there ? 0 : -1;
        // Past the bite or not steering, the last offsets are left as they were, not reset.
        if (toBite < 0) return;
        // No aim, a held aim whose body is gone, or a non-player id puts steering back to neutral.
        if (v.aim == null || v.aim.held() && v.aim.body() == null || !(level.getEntity(id) instanceof Player p)) {
            v.dyaw = 0; v.dpitch = 0; v.head = 1; return;
        }
        double angle = v.mode == JawMath.Mode.CLOSE ? v.from : Math.toRadians(70);
        BiteTargets.Goal g = CarnivoreAim.goal(p, v.aim, toBite);
        Vector3d still = new Vector3d();
        // Only our own lunging swings allow for the lunge still to come, so the plan aims from
        // where the body will be moved.
        if (p == Minecraft.getInstance().player && (v.mode == JawMath.Mode.TAP || v.mode == JawMath.Mode.HOLD
                || (v.mode == JawMath.Mode.CLOSE && !v.there))) {
            // The part of our own lunge still to come.
            if (v.lungeLength >= 0) still.set(v.lungeWay).mul(v.lungeLength * Math.max(0, 1 - v.lungeDone));
            else {
                // Before lunge has fixed a length, takes a fresh estimate with the same lead lunge
                // would use.
                double[] l = CarnivoreBite.lungeFor(p, v.aim, angle, v.mode == JawMath.Mode.TAP ? toBite : 2);
                still.set(l[1] * l[0], 0, l[2] * l[0]);
            }
        }
        BiteTargets.Plan plan = g == null ? null
                : BiteTargets.plan(BiteTargets.eye(p), p.getYRot(), p.getXRot(), BodySize.scale(p), angle, g, still, CarnivoreLean.reach(p));
        BiteAim.Steer st = plan == null ? null : plan.steer();
        if (st == null) { v.dyaw = 0; v.dpitch = 0; v.head = 1; return; }
        // Yaw is wrapped by BiteAim.wrap; pitch is stored unwrapped.
        v.dyaw = BiteAim.wrap(st.yaw() - p.getYRot());
        v.dpitch = st.pitch() - p.getXRot();
        v.head = st.head();
    }

    /**
     * Lets the local player stand on another player's open lower jaw, keeping them on the floor as the jaw moves.
     */
    private static void mouthFloor(ClientLevel level, long tick) {
        LocalPlayer me = Minecraft.getInstance().player;
        // Spectators, fliers and riders never stand in a mouth.
        if (me == null || me.isSpectator() || me.getAbilities().flying || me.isPassenger() || JAWS.isEmpty()) {
            inMouth = null;
            return;
        }
        for (Map.Entry<Integer, JawView> e : JAWS.entrySet()) {
            JawView v = e.getValue();
            double t = tick - v.start;
            // Only HOLD jaws, and TAP jaws in their first three ticks, count as floors; any other
            // reads as angle 0.
            boolean open = v.mode == JawMath.Mode.HOLD || (v.mode == JawMath.Mode.TAP && t < 3);
            double angle = open ? JawMath.angle(v.mode, t, v.from) : 0;
            // Our own jaws and ones opened below FLOOR_ANGLE are skipped.
            if (e.getKey() == me.getId() || angle < JawMath.FLOOR_ANGLE) continue;
            if (!(level.getEntity(e.getKey()) instanceof Player p)) continue;
            // Placed without steering or head reach.
            JawMath.Jaw jaw = JawMath.place(CarnivoreLean.eye(p, 1f), p.getYRot(), p.getXRot(), BodySize.scale(p), angle, 0);
            if (!JawMath.fitsInMouth(jaw, me.getBbWidth(), me.getBbHeight())) continue;
            double half = me.getBbWidth() / 2f;
            Vec3 vel = me.getDeltaMovement();
            double s, f;
            // inMouth[5] holds the owner id as a double; a match means we stood on this jaw last
            // tick.
            if (inMouth != null && (int) inMouth[5] == p.getId()) {
                // Already standing here: apply our own movement in the jaw's frame.
                double dx = me.getX() - inMouth[2], dy = me.getY() - inMouth[3], dz = me.getZ() - inMouth[4];
                // Rising faster than 0.2 per tick, or more than 0.2 above the last floor point,
                // leaves this mouth and tries the other jaws.
                if (vel.y > 0.2 || dy > 0.2) { inMouth = null; continue; }   // jumped clear
                // Our movement since last tick is projected onto the jaw's right and forward, so
                // the jaw carries us while walking still moves us.
                s = inMouth[0] + dx * jaw.right().x + dy * jaw.right().y + dz * jaw.right().z;
                f = inMouth[1] + dx * jaw.forward().x + dy * jaw.forward().y + dz * jaw.forward().z;
            } else {
                double[] loc = JawMath.local(jaw, me.getX(), me.getY(), me.getZ());
                // A fresh landing needs JawMath.lands to accept the position and fall speed.
                if (!JawMath.lands(jaw, loc, half, vel.y)) continue;
                s = loc[0]; f = loc[2];
            }
            // Limits the side and forward offsets to the floor for our half width before we are
            // set onto it.
            double[] in = JawMath.keepIn(jaw, s, f, half);
            Vector3d at = JawMath.floorPoint(jaw, in[0], in[1]);
            me.setPos(at.x, at.y, at.z);
            // Vertical speed and fall distance are zeroed, so standing in a mouth builds no fall.
            me.setDeltaMovement(vel.x, 0, vel.z);
            me.setOnGround(true);
            me.fallDistance = 0;
            inMouth = new double[]{in[0], in[1], at.x, at.y, at.z, p.getId()};
            // The first jaw that takes us wins; map order decides between overlapping jaws.
            return;
        }
        // No jaw took us this tick.
        inMouth = null;
    }

    /**
     * Places the entities carried in open, solid jaws at their jaw-local offsets. Skips the local player, the jaw's
     * owner, passengers, and living entities that have a corpse.
     */
    private static void carryInMouths(ClientLevel level, long tick) {
        Entity me = Minecraft.getInstance().player;
        for (Map.Entry<Integer, JawView> en : JAWS.entrySet()) {
            JawView v = en.getValue();
            if (v.carry.isEmpty()) continue;
            double t = tick - v.start;
            boolean open = v.mode == JawMath.Mode.HOLD || (v.mode == JawMath.Mode.TAP && t < 3);
            // Needs the same open rule as mouthFloor, a player owner, and a jaw JawSolids counts
            // as solid.
            if (!open || !(level.getEntity(en.getKey()) instanceof Player owner) || !JawSolids.solid(owner)) continue;
            JawMath.Jaw jaw = JawSolids.drawn(owner, 1f);
            for (Map.Entry<Integer, double[]> c : v.carry.entrySet()) {
                Entity e = level.getEntity(c.getKey());
                if (e == null || e.isRemoved() || e == me || e == owner || e.isPassenger()) continue;
                // Living entities with a corpse are left to it.
                if (e instanceof LivingEntity le && RagdollManager.get().corpseOf(le) != null) continue;
                double[] l = c.getValue();
                // Offsets run along the drawn jaw's right, up and forward from the hinge: {0, 0.1,
                // 0.5} puts the body 0.5 ahead and 0.1 above it.
                Vector3d at = new Vector3d(jaw.hinge()).fma(l[0], jaw.right()).fma(l[1], jaw.up()).fma(l[2], jaw.forward());
                e.setPos(at.x, at.y, at.z);
                // Zeroed so the body does not drift away from the jaw between ticks.
                e.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /**
     * Order matters: leans and the lunge move bodies before mouthFloor reads positions, and idle
     * jaws are pruned before steering and contact run.
     */
    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, everything is cleared.
        if (level == null) {
            clear();
            return;
        }
        long tick = level.getGameTime();
        double now = RenderState.now();
        CarnivoreView.tick();
        HeadBlood.tick();
        JawSolids.tick();
        // Other players' leans, eased toward the server's value; dropped once gone or settled at zero.
        Iterator<Map.Entry<Integer, Double>> li = LEANS.entrySet().iterator();
        while (li.hasNext()) {
            Map.Entry<Integer, Double> en = li.next();
            Entity other = level.getEntity(en.getKey());
            if (other == null) { li.remove(); continue; }
            CarnivoreLean.setTarget(other, en.getValue());
            bend(other, tick);
            // An entry with target 0 stays until the eased lean also reaches 0, so a released lean
            // finishes easing.
            if (en.getValue() == 0 && CarnivoreLean.of(other) == 0) li.remove();
        }
        // Our own player is bent every tick with whatever target is already set, whether or not it
        // is in LEANS.
        if (Minecraft.getInstance().player != null) bend(Minecraft.getInstance().player, tick);
        lunge(level, tick);
        mouthFloor(level, tick);
        carryInMouths(level, tick);
        // Drop finished jaws holding nothing (ours is kept while clamped), and jaws of entities no longer present.
        JAWS.entrySet().removeIf(e -> !JawMath.moving(e.getValue().mode, tick - e.getValue().start)
                && e.getValue().held < 0 && !(clampUntil >= 0 && Minecraft.getInstance().player != null
                && e.getKey() == Minecraft.getInstance().player.getId())
                || level.getEntity(e.getKey()) == null);
        // Contact is refreshed only while snapping, so afterwards it keeps its last value until
        // guess or onState reset it.
        for (Map.Entry<Integer, JawView> e : JAWS.entrySet()) {
            steer(level, e.getKey(), e.getValue(), tick);
            if (level.getEntity(e.getKey()) instanceof Player p && snapping(p))
                e.getValue().contact = contactAngle(level, p, e.getValue());
        }
        // Resolve waiting bites: slime sacs, then a corpse once one exists, else queue the bite once the wait expires.
        Iterator<Waiting> wi = WAITING.iterator();
        while (wi.hasNext()) {
            Waiting w = wi.next();
            Corpse c = RagdollManager.get().corpseOf(w.entity);
            // Sacs are tried only while no corpse exists and the bite is not a whole swallow.
            if (c == null && !w.whole && SlimeSacs.bite(w.entity, w.jaw, now) > 0) {
                mouthBlood(w.jaw, VoxelDamage.goreOf(w.entity), 20, w.biter);
                wi.remove();
                continue;
            }
            // A corpse in knockdown or invalid keeps the bite waiting.
            if (c != null && !c.knockdown && !c.invalid) {
                // Whole swallows bite the corpse whole and make no blood here.
                c.carnivoreBite(w.jaw, w.whole, false, now);
                if (!w.whole) {
                    RigidBody m = c.mainBody();
                    GoreMaterial gore = VoxelDamage.goreOf(w.entity);
                    if (m != null && gore != null) {
                        Vector3d f = w.jaw.forward();
                        mouthBlood(w.jaw, gore, 20, w.biter);
                        // The spurt follows the corpse's main body.
                        Vector3d at = new Vector3d(w.jaw.lowerFront()).fma(0.6 * w.jaw.radius() / 8.0, f);
                        // The offset from the main body is fixed now so the spurt follows it; the
                        // supplier ends it once the corpse is invalid or the body disabled.
                        Vector3d off = new Vector3d(at).sub(m.pos);
                        GoreEffects.spurt(() -> c.invalid || m.disabled ? null
                                : new Vector3d[]{new Vector3d(m.pos).add(off), new Vector3d(-f.x, -f.y + 0.3, -f.z)}, gore, 40);
                    }
                }
                wi.remove();
                continue;
            }
            // After 40 ticks with no corpse, the bite becomes a voxel bite unless it was whole or
            // the entity is gone.
            if (tick > w.until) {
                if (!w.whole && !w.entity.isRemoved())
                    VoxelDamage.queueBite(w.entity, w.jaw, false);
                wi.remove();
            }
        }
        // Loose gibs inside a recent bite's jaw are disabled and removed.
        Iterator<Eating> ei = EATING.iterator();
        while (ei.hasNext()) {
            Eating e = ei.next();
            // Until is inclusive: an Eating made at tick 100 swallows through tick 110.
            if (tick > e.until) {
                ei.remove();
                continue;
            }
            for (RagdollManager.Loose loose : RagdollManager.get().loose) {
                Iterator<Gibs.Gib> it = loose.gibs.iterator();
                while (it.hasNext()) {
                    RigidBody g = it.next().body;
                    // Gibs inside the jaw are disabled and dropped from their loose group.
                    if (e.jaw.contains(g.pos)) {
                        g.disabled = true;
                        it.remove();
                    }
                }
            }
        }
        // Report the carved volume, capped at 10000.
        if (tellAt >= 0 && tick >= tellAt) {
            // Sent as a float with first field 3 and capped at 10000; the batch is cleared even
            // when nothing was carved.
            if (ateDead > 0) ClientNet.send(new CarnivoreKeyPacket((byte) 3, (float) Math.min(10_000, ateDead)));
            ateDead = 0;
            tellAt = -1;
        }
    }

}
