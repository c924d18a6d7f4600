/*
 * The server side of the carnivore form's mouth. Key packets start a swing on a player's Jaws: a
 * tap bites at once, a hold opens the jaw and its release shuts it, and an open jaw can take a
 * living body drawn or tossed into it. The server tick lands each swing's bite at its snap: the jaw
 * is steered at the aimed part with BiteTargets, every body part is voxel-sampled with BiteMath,
 * LivingBite tallies what each body has lost, and the bite is hurt, fed and told to trackers in one
 * CarnivorePacket. A held body is kept at the front of the mouth, still and calm, until the mouth
 * shuts or lets go. The flesh a client carves from corpses is credited against the bites the server
 * saw. All state lives in the static maps below, cleared by ServerResets.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.api.CarnivoreEatEvent;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.SlimeBrood;
import dev.tomer.visceral.net.CarnivorePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The carnivore's bite, mouth hold and lunge.
 */
public final class CarnivoreBite {

    /** The bite's damage type; the wound it leaves is the bite's own, so armour and hit gore keep out. */
    public static final ResourceKey<DamageType> BITE = ResourceKey.create(Registries.DAMAGE_TYPE, Visceral.id("carnivore_bite"));

    /** How many bites' worth of corpse flesh a client may report before the server sees another bite. */
    static final double DEAD_BITES = 4.0;

    private CarnivoreBite() {}

    /** A client's aim: the entity, the region, the point and whether it is the body in hand. */
    public record Hint(int target, BodyRegion region, Vector3d point, boolean held) {}

    /** One player's jaws on the server. */
    static final class Jaws {
        JawMath.Mode mode = JawMath.Mode.IDLE;
        /** Game tick the swing began; a delayed swing starts in the future. */
        long start;
        /** The gape a CLOSE shuts from, radians. */
        double from;
        @Nullable
        BiteTargets.Target aim;
        /** Whether the swing goes onto prey rather than at nothing. */
        boolean there;
        /** Set once this swing's bite has landed. */
        boolean bitten;
        /** Id of the body held in the mouth, or -1. */
        int held = -1;
        /** No new swing before this game tick. */
        long readyAt;
    }

    /** Each carnivore's jaws while they move or hold. */
    private static final Map<Entity, Jaws> JAWS = Collections.synchronizedMap(EntityKeys.weakMap());
    /** Bodies swallowed whole, discarded once dead so they leave no body. */
    private static final Set<Entity> SWALLOWED = Collections.synchronizedSet(Collections.newSetFromMap(EntityKeys.weakMap()));
    /** Corpse flesh each eater may still report, cubic blocks. */
    private static final Map<Entity, Double> DEAD_ALLOWANCE = Collections.synchronizedMap(EntityKeys.weakMap());
    /** What each body has lost to bites, as a LivingBite eaten vector. */
    private static final Map<Entity, double[]> EATEN_ALIVE = Collections.synchronizedMap(EntityKeys.weakMap());
    /** Bodies held in a mouth, calm (no landing or crash hurts them) until the game tick. */
    private static final Map<Entity, Long> CALM = Collections.synchronizedMap(EntityKeys.weakMap());
    /** Mobs held in a mouth, their AI still until the game tick. */
    private static final Map<Entity, Long> STILL = Collections.synchronizedMap(EntityKeys.weakMap());
    /** The lean trackers last heard for each player. */
    private static final Map<Entity, Double> LEAN_TOLD = Collections.synchronizedMap(EntityKeys.weakMap());
    /** The game tick each eater's last bite landed. */
    private static final Map<Entity, Long> LAST_OF = Collections.synchronizedMap(EntityKeys.weakMap());

    // ---------- who and how big ----------

    public static boolean carnivore(@Nullable Entity e) {
        return MaterialForms.carnivore(e);
    }

    public static double scale(Entity e) {
        return BodySize.scale(e);
    }

    /** Whether the damage is a carnivore's bite, which makes its own wound. */
    public static boolean quiet(DamageSource source) {
        return source.is(BITE);
    }

    /**
     * A body as bite boxes: a slime is one cube; anything else its hit boxes, each limb jointed at
     * the torso, or its bounding box when it has none.
     */
    public static List<BiteMath.Box> partsOf(LivingEntity e) {
        List<HitShapes.WorldBox> boxes = SlimeBite.is(e) ? null : HitShapes.boxes(e);
        if (boxes == null || boxes.isEmpty()) return SlimeBite.parts(e);
        Vector3d torso = null;
        for (HitShapes.WorldBox b : boxes) if (torso == null && b.region() == BodyRegion.TORSO) torso = b.center();
        List<BiteMath.Box> out = new ArrayList<>(boxes.size());
        for (HitShapes.WorldBox b : boxes) {
            out.add(new BiteMath.Box(b.region(), new Vector3d(b.center()), new Vector3d(b.half()),
                    new Quaterniond(b.rot()), b.region().isLimb() && torso != null ? new Vector3d(torso) : null));
        }
        return out;
    }

    // ---------- the mouth, as others ask about it ----------

    /** Whether {@code e} is the body held in {@code p}'s mouth. */
    public static boolean inMouthOf(Player p, Entity e) {
        Jaws j = JAWS.isEmpty() ? null : JAWS.get(p);
        return j != null && j.held >= 0 && j.held == e.getId();
    }

    /** Whether {@code e} is held in {@code by}'s jaws; the client asks its own mirror. */
    public static boolean inJaws(Entity by, Entity e) {
        if (by.level().isClientSide()) return MouthHold.client.test(by, e);
        return by instanceof Player p && inMouthOf(p, e);
    }

    /** Whether the jaws are open: held open, or a tap still opening. */
    public static boolean mouthOpen(Entity e) {
        Jaws j = JAWS.isEmpty() ? null : JAWS.get(e);
        if (j == null) return false;
        long t = e.level().getGameTime() - j.start;
        return j.mode == JawMath.Mode.HOLD || j.mode == JawMath.Mode.TAP && t >= 0 && t < JawMath.tapBiteTicks();
    }

    /** A body held in a mouth: landings and crashes leave it unhurt. */
    public static boolean mouthCalm(Entity e) {
        Long until = CALM.isEmpty() ? null : CALM.get(e);
        return until != null && e.level().getGameTime() <= until;
    }

    /** A mob held still in a mouth. */
    public static boolean mouthStill(Mob mob) {
        Long until = STILL.isEmpty() ? null : STILL.get(mob);
        return until != null && mob.level().getGameTime() <= until;
    }

    /** Whether anything living lies in the jaw, unstretched and open by {@code angle}. */
    public static boolean mouthHasAny(Player me, double angle) {
        JawMath.Jaw jaw = JawMath.place(BiteTargets.eye(me), me.getYRot(), me.getXRot(), scale(me), angle, 0);
        Vector3d c = jaw.hinge();
        double r = jaw.radius() * 1.5;
        for (LivingEntity e : me.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r), x -> x != me && x.isAlive())) {
            for (BiteMath.Box b : partsOf(e)) if (BiteMath.sample(b, jaw::contains).inside() > 0) return true;
        }
        return false;
    }

    // ---------- the lunge ----------

    /**
     * How far the player may move along the horizontal {@code way}, up to {@code most}, before a
     * block or the aimed part of {@code body} stops it. Without a region the body never stops it.
     */
    public static double clearAhead(Player p, Vector3d way, double most, @Nullable LivingEntity body,
                                    @Nullable BodyRegion region) {
        if (!(most > 0)) return 0;
        AABB from = p.getBoundingBox();
        AABB stop = null;
        if (body != null && region != null) {
            for (BiteMath.Box b : partsOf(body)) if (b.region() == region) stop = bounds(b);
        }
        double clear = 0;
        for (int i = 1; i <= 8; i++) {
            double d = most * i / 8.0;
            AABB at = from.move(way.x * d, 0, way.z * d);
            if (!p.level().noCollision(p, at) || stop != null && at.intersects(stop) && !from.intersects(stop)) break;
            clear = d;
        }
        return clear;
    }

    /** The world box around an oriented box. */
    private static AABB bounds(BiteMath.Box b) {
        Vector3d x = b.rot().transform(new Vector3d(b.half().x, 0, 0));
        Vector3d y = b.rot().transform(new Vector3d(0, b.half().y, 0));
        Vector3d z = b.rot().transform(new Vector3d(0, 0, b.half().z));
        double ex = Math.abs(x.x) + Math.abs(y.x) + Math.abs(z.x);
        double ey = Math.abs(x.y) + Math.abs(y.y) + Math.abs(z.y);
        double ez = Math.abs(x.z) + Math.abs(y.z) + Math.abs(z.z);
        Vector3d c = b.center();
        return new AABB(c.x - ex, c.y - ey, c.z - ez, c.x + ex, c.y + ey, c.z + ez);
    }

    /**
     * The body lunge of a bite: {length, way x, way z}. At nothing it is the plain lunge along the
     * look; at a target, whatever the steer needs up to one block per scale (a share of that in the
     * air), no farther than the room ahead.
     */
    public static double[] lungeFor(Player p, @Nullable BiteTargets.Target t, double angle, double lead) {
        double s = scale(p);
        Vector3d way = JawMath.lungeWay(p.getYRot());
        if (t == null) {
            return new double[] {clearAhead(p, way, JawMath.bodyLunge(s, p.onGround()), null, null), way.x, way.z};
        }
        BiteTargets.Goal g = BiteTargets.goal(p, t, lead);
        double most = 1.0 * s * (p.onGround() ? 1.0 : JawMath.AIR_LUNGE_SHARE);
        BiteAim.Steer st = g == null ? null : BiteAim.steer(BiteTargets.eye(p), p.getYRot(), p.getXRot(), s, angle,
                g.point(), most, g.blockers(), CarnivoreLean.reach(p));
        if (st == null) return new double[] {0, way.x, way.z};
        return new double[] {Math.min(st.body(), CarnivoreLean.lungeRoom(p, t, g.point())), st.way().x, st.way().z};
    }

    // ---------- the keys ----------

    private static Jaws jaws(Player p) {
        return JAWS.computeIfAbsent(p, k -> new Jaws());
    }

    private static boolean able(ServerPlayer p) {
        return carnivore(p) && p.isAlive() && !p.isSpectator();
    }

    /** A tap: one quick bite, after the lean's delay. */
    public static boolean tap(ServerPlayer p, @Nullable Hint hint) {
        if (!able(p)) return false;
        Jaws j = jaws(p);
        long now = p.level().getGameTime();
        if (now < j.readyAt || j.mode == JawMath.Mode.HOLD) return false;
        j.mode = JawMath.Mode.TAP;
        j.start = now + CarnivoreLean.delay(JawMath.Mode.TAP, CarnivoreLean.target(p));
        j.from = 0;
        j.aim = target(p, hint);
        j.there = false;
        j.bitten = false;
        j.readyAt = j.start + JawMath.tapBiteTicks() + JawMath.COOLDOWN_TICKS;
        told(p);
        return true;
    }

    /** The bite key held: the jaw opens, onto the aimed prey when there is one. */
    public static boolean holdStart(ServerPlayer p, @Nullable Hint hint) {
        if (!able(p)) return false;
        Jaws j = jaws(p);
        long now = p.level().getGameTime();
        if (now < j.readyAt || j.mode == JawMath.Mode.HOLD) return false;
        j.mode = JawMath.Mode.HOLD;
        j.start = now;
        j.from = 0;
        j.aim = target(p, hint);
        j.there = j.aim != null && j.aim.id() != j.held;
        j.bitten = false;
        told(p);
        return true;
    }

    /**
     * The held key released: the jaw shuts from the gape it reached, on the body in the mouth when
     * {@code living}, else on the aim.
     */
    public static boolean holdEnd(ServerPlayer p, boolean living, @Nullable Hint hint) {
        Jaws j = JAWS.get(p);
        if (j == null || j.mode != JawMath.Mode.HOLD) return false;
        long now = p.level().getGameTime();
        j.from = JawMath.holdAngle(now - j.start);
        j.mode = JawMath.Mode.CLOSE;
        j.start = now + CarnivoreLean.delay(JawMath.Mode.CLOSE, CarnivoreLean.target(p));
        j.aim = living && j.held >= 0 ? heldTarget(p, j) : target(p, hint);
        j.there = j.there && j.aim != null;
        j.bitten = false;
        j.readyAt = j.start + JawMath.SNAP_TICKS + JawMath.COOLDOWN_TICKS;
        told(p);
        return true;
    }

    /** The mouth lets go of what it holds. */
    public static boolean letGo(ServerPlayer p) {
        Jaws j = JAWS.get(p);
        if (j == null || j.held < 0) return false;
        j.held = -1;
        told(p);
        return true;
    }

    /** A living body in hand drawn (or tossed) into the open mouth. */
    public static boolean intoMouth(ServerPlayer p, @Nullable Hint hint, boolean toss) {
        Jaws j = JAWS.get(p);
        if (j == null || j.mode != JawMath.Mode.HOLD || hint == null || !able(p)) return false;
        // A tossed body may come from a little farther than a drawn one.
        double reach = BiteTargets.reach(scale(p)) + (toss ? 2.0 : 1.0);
        if (!(p.level().getEntity(hint.target()) instanceof LivingEntity body) || body == p || !body.isAlive()
                || body instanceof Player || body.distanceTo(p) > reach + body.getBbWidth()) return false;
        MobGrabs.letGoOf(body, p);
        j.held = body.getId();
        hold(p, j, body, p.level().getGameTime());
        told(p);
        return true;
    }

    /** A lean from the client: stored for the aim and told to trackers when it changed enough. */
    public static boolean lean(ServerPlayer p, float value, boolean on) {
        if (!carnivore(p)) {
            CarnivoreLean.clear(p);
            return false;
        }
        CarnivoreLean.setTarget(p, value);
        CarnivoreLean.setOn(p, on);
        double now = CarnivoreLean.target(p);
        Double was = LEAN_TOLD.get(p);
        if (was == null || Math.abs(was - now) >= Math.toRadians(0.5) || (was == 0) != (now == 0)) {
            LEAN_TOLD.put(p, now);
            told(p);
        }
        return true;
    }

    /** Corpse flesh a client carved: fed as dead flesh, no more than the bites the server saw allow. */
    public static boolean ateDead(ServerPlayer p, float value) {
        if (!able(p) || !(value > 0)) return false;
        double allowed = DEAD_ALLOWANCE.getOrDefault(p, 0.0);
        double v = Math.min(value, allowed);
        if (v <= 0) return false;
        DEAD_ALLOWANCE.put(p, allowed - v);
        feed(p, null, v, true, false);
        return true;
    }

    // ---------- telling ----------

    /** Tells the player and everyone tracking them the player's jaws, lean and growth. */
    public static void told(ServerPlayer p) {
        VisceralNetwork.sendToTrackers(p, state(p));
    }

    static CarnivorePacket state(ServerPlayer p) {
        Jaws j = JAWS.isEmpty() ? null : JAWS.get(p);
        JawMath.Mode mode = j == null ? JawMath.Mode.IDLE : j.mode;
        int held = j == null ? -1 : j.held;
        BiteTargets.Target aim = j == null ? null : j.aim;
        long since = j == null ? 0 : p.level().getGameTime() - j.start;
        // The held body rides as the one carried entry, at its place in the jaw's frame.
        double[] l = held < 0 ? null : carried(p);
        return CarnivorePacket.state(p.getId(), mode, held, j == null ? 0 : j.from,
                aim == null ? -1 : aim.id(), aim == null ? -1 : aim.region().ordinal(), aim == null ? null : aim.point(),
                since, CarnivoreLean.target(p), CarnivoreGrowth.stored(p), CarnivoreGrowth.big(p), CarnivoreGrowth.most(p),
                l == null ? new int[0] : new int[] {held},
                l == null ? new float[0] : new float[] {(float) l[0], (float) l[1], (float) l[2]});
    }

    /** Tells a player freshly in the form how the mouth is worked. */
    public static void tellHow(LivingEntity e) {
        if (e instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable("visceral.form.carnivore.how",
                    Component.keybind("key.visceral.hero_power"), Component.keybind("key.visceral.hero_beam")), false);
        }
    }

    /** The form ended: the mouth lets go and the jaws, lean and allowance are forgotten. */
    public static void ended(LivingEntity e) {
        JAWS.remove(e);
        CarnivoreLean.clear(e);
        DEAD_ALLOWANCE.remove(e);
        LEAN_TOLD.remove(e);
        if (e instanceof ServerPlayer p) told(p);
    }

    // ---------- the server tick ----------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        LogOnce.guard("carnivore bite", () -> {
            if (!SWALLOWED.isEmpty()) {
                synchronized (SWALLOWED) {
                    SWALLOWED.removeIf(e -> {
                        if (!e.isAlive()) e.discard();
                        return true;
                    });
                }
            }
            if (JAWS.isEmpty()) return;
            List<Map.Entry<Entity, Jaws>> all;
            synchronized (JAWS) { all = new ArrayList<>(JAWS.entrySet()); }
            for (Map.Entry<Entity, Jaws> en : all) {
                if (en.getKey() instanceof ServerPlayer p && !p.isRemoved()) tick(p, en.getValue());
                else JAWS.remove(en.getKey());
            }
        });
    }

    static void tick(ServerPlayer p, Jaws j) {
        long now = p.level().getGameTime();
        if (!able(p)) {
            ended(p);
            return;
        }
        long t = now - j.start;
        if (j.mode == JawMath.Mode.TAP && !j.bitten && t >= JawMath.tapBiteTicks()) land(p, j);
        else if (j.mode == JawMath.Mode.CLOSE && !j.bitten && t >= JawMath.SNAP_TICKS) land(p, j);
        else if (j.mode == JawMath.Mode.HOLD && t > JawMath.MOST_HOLD_TICKS && holdEnd(p, j.held >= 0, null)) t = now - j.start;
        if (j.held >= 0) {
            Entity e = p.level().getEntity(j.held);
            if (e instanceof LivingEntity body && body.isAlive()) hold(p, j, body, now);
            else {
                j.held = -1;
                told(p);
            }
        }
        // A swing that has played out: the shut mouth lets go, and an empty mouth is forgotten.
        if (j.mode != JawMath.Mode.HOLD && j.mode != JawMath.Mode.IDLE && t >= 0 && !JawMath.moving(j.mode, t)) {
            if (j.mode == JawMath.Mode.CLOSE) j.held = -1;
            j.mode = JawMath.Mode.IDLE;
            j.aim = null;
            if (j.held < 0) JAWS.remove(p);
            told(p);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        JAWS.clear();
        SWALLOWED.clear();
        DEAD_ALLOWANCE.clear();
        EATEN_ALIVE.clear();
        CALM.clear();
        STILL.clear();
        LEAN_TOLD.clear();
        LAST_OF.clear();
    }

    // ---------- holding ----------

    /** Where a held body sits, in the jaw's own frame {right, up, forward}: its middle at the mouth's front. */
    private static double[] carried(ServerPlayer p) {
        Jaws j = JAWS.get(p);
        Entity e = j == null ? null : p.level().getEntity(j.held);
        double r = JawMath.DEPTH_PX * JawMath.PX * Math.max(1.0e-3, scale(p));
        double u = r / JawMath.DEPTH_PX;
        return new double[] {0, JawMath.HOLD_UP * r - (e == null ? 0 : e.getBbHeight() / 2.0),
                r + JawMath.HOLD_GAP_PX * u};
    }

    /** Keeps the held body at the front of the mouth, calm and, for a mob, still. */
    private static void hold(ServerPlayer p, Jaws j, LivingEntity body, long now) {
        double angle = j.mode == JawMath.Mode.HOLD ? JawMath.holdAngle(now - j.start) : JawMath.FLOOR_ANGLE;
        JawMath.Jaw jaw = JawMath.place(BiteTargets.eye(p), p.getYRot(), p.getXRot(), scale(p), angle, 1);
        double[] l = carried(p);
        Vector3d at = new Vector3d(jaw.hinge()).fma(l[0], jaw.right()).fma(l[1], jaw.up()).fma(l[2], jaw.forward());
        body.setPos(at.x, at.y, at.z);
        body.setDeltaMovement(Vec3.ZERO);
        body.fallDistance = 0;
        CALM.put(body, now + JawMath.HOLD_AFTER_TICKS);
        if (body instanceof Mob) STILL.put(body, now + JawMath.HOLD_AFTER_TICKS);
    }

    // ---------- the bite ----------

    /** A client's hint as a target, or null when it names nothing within reach. */
    @Nullable
    static BiteTargets.Target target(Player p, @Nullable Hint hint) {
        if (hint == null || !hint.point().isFinite()) return null;
        double far = BiteTargets.reach(scale(p)) + BiteTargets.leanReach(p) + 2.0;
        if (hint.point().distance(BiteTargets.sight(p)) > far) return null;
        LivingEntity body = p.level().getEntity(hint.target()) instanceof LivingEntity l && l.isAlive() ? l : null;
        return new BiteTargets.Target(body, hint.target(), hint.region(), new Vector3d(hint.point()), hint.held());
    }

    /** The body in the mouth as the target of a shutting jaw. */
    @Nullable
    private static BiteTargets.Target heldTarget(Player p, Jaws j) {
        if (!(p.level().getEntity(j.held) instanceof LivingEntity body)) return null;
        AABB b = body.getBoundingBox();
        return new BiteTargets.Target(body, j.held, BodyRegion.TORSO,
                new Vector3d(b.getCenter().x, b.getCenter().y, b.getCenter().z), true);
    }

    /** The jaw at this swing's snap: steered at the aim when one can be reached, else straight out. */
    static JawMath.Jaw snapJaw(ServerPlayer p, Jaws j) {
        double s = scale(p);
        double angle = j.mode == JawMath.Mode.TAP ? Math.toRadians(JawMath.TAP_DEG) : j.from;
        if (j.aim != null) {
            // The body has lunged already, so the plan adds none.
            BiteTargets.Goal g = BiteTargets.goal(p, j.aim, 0);
            BiteTargets.Plan plan = g == null ? null : BiteTargets.plan(BiteTargets.eye(p), p.getYRot(), p.getXRot(),
                    s, angle, g, new Vector3d(), CarnivoreLean.reach(p));
            if (plan != null) return plan.drawnAtSnap(j.mode, s, j.there);
        }
        double t = j.mode == JawMath.Mode.TAP ? JawMath.TAP_OPEN_TICKS : 0;
        return JawMath.place(BiteTargets.eye(p), p.getYRot(), p.getXRot(), s,
                JawMath.angle(j.mode, t, angle), JawMath.lunge(j.mode, t));
    }

    /** The bite lands: every body the jaw holds is bitten, and trackers see the jaw and whom it took. */
    static void land(ServerPlayer p, Jaws j) {
        j.bitten = true;
        long now = p.level().getGameTime();
        Long last = LAST_OF.get(p);
        if (last != null && now - last < JawMath.COOLDOWN_TICKS) return;
        LAST_OF.put(p, now);
        JawMath.Jaw jaw = snapJaw(p, j);
        Vector3d c = jaw.hinge();
        double r = jaw.radius() * 2 + 1;
        List<Integer> ids = new ArrayList<>();
        List<Byte> flags = new ArrayList<>();
        List<Float> anchors = new ArrayList<>();
        for (LivingEntity x : p.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r),
                x -> x != p && x.isAlive() && !x.isSpectator() && !(x instanceof ArmorStand) && mayBite(p, x))) {
            List<BiteMath.Box> boxes = partsOf(x);
            List<BiteMath.Part> got = new ArrayList<>(boxes.size());
            for (BiteMath.Box b : boxes) got.add(BiteMath.sample(b, jaw::contains));
            BiteMath.Verdict v = BiteMath.judge(got);
            if (SlimeBite.is(x)) v = SlimeBite.verdict(x, jaw, v, scale(p));
            if (!v.hit()) continue;
            ids.add(x.getId());
            anchors.add((float) x.getX());
            anchors.add((float) x.getY());
            anchors.add((float) x.getZ());
            flags.add(eat(p, x, jaw, v, boxes, got));
        }
        // Each bite the server sees lets the client report that much corpse flesh, up to a few bites.
        double soft = CorpseBite.soften(jaw).volume();
        DEAD_ALLOWANCE.merge(p, soft, (a, b) -> Math.min(DEAD_BITES * soft, a + b));
        int[] idArray = ids.stream().mapToInt(Integer::intValue).toArray();
        byte[] flagArray = new byte[flags.size()];
        for (int i = 0; i < flagArray.length; i++) flagArray[i] = flags.get(i);
        float[] anchorArray = new float[anchors.size()];
        for (int i = 0; i < anchorArray.length; i++) anchorArray[i] = anchors.get(i);
        VisceralNetwork.sendToTrackers(p, CarnivorePacket.bite(p.getId(), jaw, idArray, flagArray, anchorArray));
    }

    /** Players only where they may be harmed, and never creative ones. */
    private static boolean mayBite(ServerPlayer p, LivingEntity x) {
        return !(x instanceof Player v) || !v.isCreative() && p.canHarmPlayer(v);
    }

    /**
     * One body bitten: swallowed whole when the jaw took all of it, else hurt by what it lost, killed
     * when that kills (a player or boss takes one heavy blow instead), its limbs cut. The eater is fed.
     * Returns the body's flags for the bite packet.
     */
    static byte eat(ServerPlayer p, LivingEntity x, JawMath.Jaw jaw, BiteMath.Verdict v,
                    List<BiteMath.Box> boxes, List<BiteMath.Part> got) {
        DamageSource source = source(p);
        byte f = 0;
        boolean whole = v.whole() && !(x instanceof Player);
        if (whole) {
            if (x instanceof Slime slime) SlimeBrood.swallowed(slime);
            x.hurt(source, Float.MAX_VALUE);
            if (!x.isAlive()) SWALLOWED.add(x);
            f |= CarnivorePacket.WHOLE | CarnivorePacket.FATAL;
        } else {
            double[] eaten = EATEN_ALIVE.computeIfAbsent(x, k -> LivingBite.fresh());
            double[] taken = new double[LivingBite.NECK];
            double[] size = new double[LivingBite.NECK];
            BiteMath.Box head = null;
            Vector3d torso = null;
            for (int i = 0; i < boxes.size(); i++) {
                BiteMath.Box b = boxes.get(i);
                size[b.region().ordinal()] += b.volume();
                taken[b.region().ordinal()] += got.get(i).volume();
                if (head == null && b.region() == BodyRegion.HEAD) head = b;
                if (torso == null && b.region() == BodyRegion.TORSO) torso = b.center();
            }
            double neck = head != null && torso != null ? BiteMath.neck(head, torso, jaw::contains) : 0;
            LivingBite.Toll toll = LivingBite.bite(eaten, taken, size, neck);
            boolean dies = toll.death() != LivingBite.Death.NONE || v.fatal();
            boolean boss = Chemistry.boss(x);
            float hurt = !dies ? BiteMath.damage(v.share(), x.getMaxHealth())
                    : x instanceof Player || boss ? LivingBite.blow(boss, x.getMaxHealth()) : Float.MAX_VALUE;
            x.hurt(source, hurt);
            for (BiteMath.LimbTaken l : v.limbs()) {
                if (Combat.cutLimb(x, l.region(), l.level())) f |= CarnivorePacket.LIMB;
            }
            if (dies) f |= CarnivorePacket.FATAL;
            if (v.halved()) f |= CarnivorePacket.HALVED;
        }
        if (x.isAlive()) f |= CarnivorePacket.ALIVE;
        else {
            EATEN_ALIVE.remove(x);
            Mimic.learn(p, x, Mimic.snapshot(x));
        }
        feed(p, x, v.volume(), false, whole);
        return f;
    }

    /** Feeds the eater a meal of {@code volume} from {@code eaten} (null: a corpse): health, food and growth, told to other mods. */
    private static void feed(ServerPlayer p, @Nullable LivingEntity eaten, double volume, boolean dead, boolean whole) {
        p.heal(BiteMath.heal(volume, whole));
        CarnivoreHunger.ateFlesh(p, volume, dead);
        if (CarnivoreGrowth.ate(p, volume, dead)) told(p);
        Platform.services().postApiEvent(new CarnivoreEatEvent(p, eaten, volume, whole));
    }

    /** The bite's damage source, credited to the eater. */
    private static DamageSource source(ServerPlayer p) {
        return p.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(BITE)
                .map(h -> new DamageSource(h, p))
                .orElseGet(() -> p.damageSources().playerAttack(p));
    }
}
