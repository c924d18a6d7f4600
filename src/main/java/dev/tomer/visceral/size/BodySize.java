/*
 * Gives living bodies a size that eases toward a target each server tick and writes that size into
 * the body. The target comes from the growth or shrink serum rung times a carnivore growth factor.
 * `tick` eases the server state, checks for room to grow, lifts stuck giants out, writes
 * attributes, the saved tag and the box through `apply`, and sends packets to trackers. Clients
 * keep only a from/to pair per entity id, set by `setClient` and advanced by `clientTick`. Event
 * handlers then bend jumps, falls, knockback, despawning, mounting and melee blows by the current
 * scale, using an empty server map as a quick exit.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.CarnivoreGrowth;
import dev.tomer.visceral.chem.SerumRules;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroBlast;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.net.SizePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.EntityMountEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingKnockBackEvent;
import dev.tomer.visceral.platform.event.entity.living.MobSpawnEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerFlyableFallEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Body size.
 *
 * <p>State lives in two places. SERVER has an entry for every sized body, eased toward
 * its target each tick. CLIENT holds from/to floats for bodies the server told us about:
 * an entry only exists while they're actually scaled, so normal-sized bodies cost nothing.
 */
public final class BodySize {

    /**
     * Persistent-data key holding the scale as a float: `track` reads it once when a state is
     * created, and `apply` writes it, or removes it at normal size.
     */
    public static final String TAG = "visceral_size";

    /** Live server-side body state. {@code walk} is the stride phase, {@code walkSpeed} the
     * smoothed horizontal speed; {@code moveX/Z} is this tick's real displacement. */
    static final class State {
        /**
         * Current eased scale, read by `scale` on the server side; 1.0 means normal size.
         */
        double scale = 1.0;
        /**
         * Last scale sent to trackers; a negative value means nothing has been sent yet, which
         * forces `apply` and a packet on the next tick.
         */
        double sent = -1.0;
        double walk;
        double walkSpeed;
        /**
         * NaN marks "no previous position yet", so the first `walkCycle` seeds lastX/lastZ and
         * counts no movement.
         */
        double lastX = Double.NaN, lastZ;
        double moveX, moveZ;      // this tick's horizontal displacement (blocks)
        /**
         * Last stride step index; MIN_VALUE means none yet, so the first tick never raises a
         * footfall.
         */
        int step = Integer.MIN_VALUE;
        double[][] legs;
        long kicked;
        /** Tick the last size packet went out. */
        int sentWalkAt;
        /** While a body can't fit at its next scale, the tick to test again. */
        int roomAgainAt = Integer.MIN_VALUE;
        /** Last tick this body was told there is no room to grow. */
        int toldNoRoomAt = Integer.MIN_VALUE;
    }

    /**
     * Keyed by the entity object itself, and wrapped as synchronized: every iteration copies or
     * walks the entries inside `synchronized (SERVER)`, and `isEmpty` is the cheap test most
     * handlers use to skip all work.
     */
    private static final Map<Entity, State> SERVER = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Per entity id, index 0 is the scale shown at the start of this tick and index 1 the target
     * from the latest packet; `clientTick` copies 1 into 0.
     */
    private static final Map<Integer, float[]> CLIENT = new ConcurrentHashMap<>();
    /**
     * Mass factor each sized body carried when it died, by entity id. Only the id is kept,
     * never the body, and only the most recent {@link #DEAD_KEPT} entries.
     */
    private static final Map<Integer, Float> DEAD = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, false) {
        // Insertion order (the access-order flag is false), so once a put takes the size to 513
        // the oldest death is evicted; re-putting an existing id does not move it to the end.
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, Float> eldest) { return size() > DEAD_KEPT; }
    });
    /**
     * Bounds `DEAD`; small ids reused later may still find an old entry until it is evicted.
     */
    static final int DEAD_KEPT = 512;

    /**
     * Modifier ids are name-based UUIDs, so the same text always gives the same id and permanent
     * modifiers saved on an entity are found again after a restart.
     */
    static final UUID HEALTH = id("health"), SPEED = id("speed"), ATTACK = id("attack"),
            REACH = id("reach"), BLOCK_REACH = id("block_reach"), STEP = id("step");

    private BodySize() {}

    private static UUID id(String what) {
        // Prefixes the part name so each attribute gets its own stable id.
        return UUID.nameUUIDFromBytes(("visceral:size:" + what).getBytes(StandardCharsets.UTF_8));
    }

    // ---- State in, numbers out -------------------------------------------------------

    public static double scale(final @Nullable Entity e) {
        // Null entities read as normal size. A body with a server level reads its eased state; any
        // other, including one whose level is null, reads the client target at index 1.
        if (e == null) return 1.0;
        if (e.level() != null && !e.level().isClientSide()) {
            if (SERVER.isEmpty()) return 1.0;
            final State s = SERVER.get(e);
            return s == null ? 1.0 : s.scale;
        }
        final float[] c = CLIENT.isEmpty() ? null : CLIENT.get(e.getId());
        return c == null ? 1.0 : c[1];
    }

    /** Scale at this partial tick, for smooth shrink/grow animation. */
    public static float clientScale(final int id, final float partial) {
        // Linear blend between last tick and target: from 1.0 to 2.0 at partial 0.5 gives 1.5;
        // unknown ids draw at 1.
        final float[] c = CLIENT.isEmpty() ? null : CLIENT.get(id);
        return c == null ? 1f : (float) (c[0] + (c[1] - c[0]) * partial);
    }

    /** True while this body's scale is still changing on the client. */
    public static boolean clientEasing(final int id) {
        // Differs only between a packet changing the target and the next `clientTick`.
        final float[] c = CLIENT.isEmpty() ? null : CLIENT.get(id);
        return c != null && c[0] != c[1];
    }

    /** Everyone we currently believe is the wrong size. */
    public static Set<Integer> clientIds() { return CLIENT.keySet(); }

    // ---- Towering things, cheap to ask about -----------------------------------------

    /** True when anyone on this side is currently sized. */
    public static boolean anyone(final boolean client) {
        // An empty map on the asked side means no sized bodies at all there.
        return client ? !CLIENT.isEmpty() : !SERVER.isEmpty();
    }

    /** The biggest sized body we know about on a side (both sides when null). */
    public static double largest(final @Nullable Boolean client) {
        // Starts at 1, so shrunken bodies never lower the result; on the client both the from and
        // to values count, so a body mid-growth already counts at its target.
        double big = 1.0;
        if ((client == null || client) && !CLIENT.isEmpty())
            for (final float[] c : CLIENT.values()) big = Math.max(big, Math.max(c[0], c[1]));
        if ((client == null || !client) && !SERVER.isEmpty()) {
            // The map is walked under its own lock, since other code adds and removes entries.
            synchronized (SERVER) { for (final State s : SERVER.values()) big = Math.max(big, s.scale); }
        }
        // A NaN or infinite scale anywhere would spread through `Math.max`; such a result falls
        // back to 1.
        return Double.isFinite(big) ? big : 1.0;
    }

    /**
     * Enlarged bodies whose box, inflated by {@code reach} times their scale (capped at
     * {@code most}), reaches {@code area}.
     */
    public static List<LivingEntity> sizedNear(final Level level, final AABB area,
                                                final double reach, final double most) {
        // Only bodies larger than 1 are returned; the inflation is reach times scale, capped:
        // reach 1 and scale 3 with most 2 inflates the box by 2 blocks.
        final List<LivingEntity> out = new ArrayList<>();
        if (level.isClientSide()) {
            // Client entries hold only ids, so each is looked up in the level; ids not loaded
            // there are skipped.
            for (final var en : CLIENT.entrySet()) {
                final float[] c = en.getValue();
                // The larger of from and to, so a growing body counts at its coming size.
                final double s = Math.max(c[0], c[1]);
                if (s > 1 && level.getEntity(en.getKey()) instanceof final LivingEntity l
                        && l.getBoundingBox().inflate(Math.min(most, reach * s)).intersects(area))
                    out.add(l);
            }
            return out;
        }
        final List<Map.Entry<Entity, State>> all;
        // Snapshot under the lock, then test without holding it.
        synchronized (SERVER) { all = new ArrayList<>(SERVER.entrySet()); }
        for (final var en : all) {
            final double s = en.getValue().scale;
            // Entries from other levels or removed bodies are skipped, not dropped; `tickAll`
            // cleans up removed ones.
            if (s > 1 && en.getKey() instanceof final LivingEntity l && l.level() == level && !l.isRemoved()
                    && l.getBoundingBox().inflate(Math.min(most, reach * s)).intersects(area))
                out.add(l);
        }
        return out;
    }

    /** Width used for pathing: a sized mob that paths as its own size uses its unscaled width. */
    public static float pathWidth(final Entity e) {
        // Client side, non-mobs and an empty server map all keep the real width; otherwise a width
        // of 3 at scale 3 paths as 1.
        final float w = e.getBbWidth();
        if (SERVER.isEmpty() || !(e instanceof Mob) || e.level() == null || e.level().isClientSide()) return w;
        final double s = scale(e);
        return SizeMath.pathsAsOwnSize(s) ? (float) (w / s) : w;
    }

    /** Whether a server-side sized mob should path as its unscaled size. False whenever
     * nobody is sized on this side. */
    public static boolean pathsAsOwnSize(final Entity e) {
        // Same gate as `pathWidth`, so both agree on which mobs path unscaled.
        return !SERVER.isEmpty() && e instanceof Mob && e.level() != null && !e.level().isClientSide()
                && SizeMath.pathsAsOwnSize(scale(e));
    }

    // ---- Modifier-aware reads --------------------------------------------------------

    /** Max health this body would have without our size modifier. */
    public static double ownMaxHealth(final LivingEntity e) {
        // Our health modifier multiplies the total, so the maximum is base times (1 + amount) and
        // dividing that out gives the unsized value: 60 with amount 2 reads as 20.
        final AttributeInstance inst = e.getAttribute(Attributes.MAX_HEALTH);
        final AttributeModifier mine = inst == null ? null : AttributeMods.get(inst, HEALTH);
        final double max = e.getMaxHealth();
        // An amount of -1 or less would divide by zero or a negative, so the raw maximum is
        // returned instead.
        return mine == null || AttributeMods.amount(mine) <= -1 ? max : max / (1.0 + AttributeMods.amount(mine));
    }

    // ---- Time -----------------------------------------------------------------------

    /** Tick-time duration multiplier for a scaled entity (1 for nothing/normal). */
    public static double timeFactor(final @Nullable Entity e) {
        // Normal size skips `SizeMath` entirely.
        final double s = scale(e);
        return s == 1.0 ? 1.0 : SizeMath.timeFactor(s);
    }

    public static int ticks(final @Nullable Entity e, final int ticks) {
        // Rounds to the nearest tick: 30 ticks at a factor of 1.5 gives 45.
        final double f = timeFactor(e);
        return f == 1.0 ? ticks : (int) Math.round(ticks * f);
    }

    // ---- Mass ------------------------------------------------------------------------

    public static double massFactor(final @Nullable Entity e) {
        // As with time, normal size short-circuits to 1.
        final double s = scale(e);
        return s == 1.0 ? 1.0 : SizeMath.massFactor(s);
    }

    /** The mass a swing travels with: the body's mass factor. */
    public static double handFactor(final @Nullable Entity e) {
        // Shares the body's mass factor, so blows and knockback weigh a giant the same way.
        return massFactor(e);
    }

    /** Mass factor a sized body carried when it died (1 for normal-sized or unknown). */
    public static double deadMassFactor(final int id) {
        // Empty map is checked first to skip the synchronized lookup in the common case.
        final Float f = DEAD.isEmpty() ? null : DEAD.get(id);
        return f == null ? 1 : f;
    }

    /**
     * Length scale of a body that died sized (1 for normal-sized or unknown): the cube root
     * of {@link #deadMassFactor}, since mass rises with the cube of length.
     */
    public static double deadScale(final int id) {
        // Mass 8 gives length scale 2; an unknown id stays 1 without calling `cbrt`.
        final double m = deadMassFactor(id);
        return m == 1 ? 1 : Math.cbrt(m);
    }

    // ---- Serum: dose ladder, easing --------------------------------------------------

    public static int steps(final LivingEntity e) {
        // A body without an effect map counts as rung 0.
        if (e.getActiveEffectsMap() == null) return 0;
        // Growth wins when both effects are present; amplifier 0 is rung 1, so growth amplifier 2
        // gives +3 and shrink amplifier 0 gives -1, both clamped by `SizeMath`.
        final MobEffectInstance g = effect(e, SizeEffects.GROWTH.get());
        final MobEffectInstance sh = effect(e, SizeEffects.SHRINK.get());
        if (g != null) return SizeMath.clampSteps(g.getAmplifier() + 1);
        if (sh != null) return SizeMath.clampSteps(-(sh.getAmplifier() + 1));
        return 0;
    }

    private static @Nullable MobEffectInstance effect(final LivingEntity e, final MobEffect effect) {
        // Checks presence first so absence yields null rather than relying on `getEffect` alone.
        return e.hasEffect(Effects.ref(effect)) ? e.getEffect(Effects.ref(effect)) : null;
    }

    static int doseTicks() {
        // Config seconds times 20 ticks.
        try {
            return 20 * VisceralConfig.setting(VisceralConfig.COMMON.sizeSerumSeconds);
        } catch (final IllegalStateException notLoaded) { return 20 * 300; }
    }

    /**
     * Apply one serum (direction {@code dir}: +1 growth, -1 shrink) scaled by how much of
     * it went in: moves a rung on the ladder and stacks the time. Returns true when it
     * changed the rung or the remaining time.
     */
    public static boolean dose(final LivingEntity e, final int dir, final double strength) {
        // Only the server changes effects; the client receives the result through the effect and
        // size packets.
        if (e.level().isClientSide()) return false;
        final int before = steps(e);
        // The new rung comes from the current rung and the direction alone; strength affects only
        // the time.
        final int after = SizeMath.dose(before, dir);
        // The remaining time is read from whichever effect is present, growth first, matching
        // `steps`.
        final MobEffectInstance old = effect(e, SizeEffects.GROWTH.get()) != null
                ? effect(e, SizeEffects.GROWTH.get()) : effect(e, SizeEffects.SHRINK.get());
        // -1 stands for an infinite effect and is passed to `stackTicks` as such.
        final int remaining = old == null ? 0 : old.isInfiniteDuration() ? -1 : old.getDuration();
        // Strength is clamped to [0.1, 1] and the dose is never under 20 ticks: with 6000 dose
        // ticks, strength 0.5 adds 3000, and strength 0 still adds 600.
        final int dose = Math.max(20, (int) Math.round(doseTicks() * Math.max(0.1, Math.min(1.0, strength))));
        final int ticks = SizeMath.stackTicks(remaining, dose);

        // Both effects are removed first, so at most one of them is left, matching the new rung's
        // sign.
        e.removeEffect(Effects.ref(SizeEffects.GROWTH.get()));
        e.removeEffect(Effects.ref(SizeEffects.SHRINK.get()));
        // Rung 0 leaves no effect, so the body eases back toward normal.
        if (after != 0) {
            final MobEffect kind = after > 0 ? SizeEffects.GROWTH.get() : SizeEffects.SHRINK.get();
            // Not ambient, no particles, icon shown.
            e.addEffect(new MobEffectInstance(Effects.ref(kind), ticks, Math.abs(after) - 1, false, false, true));
        }
        // A state entry must exist for the server tick to ease the body toward the new rung.
        track(e);
        // Shows the target scale of the new rung, not the current eased scale.
        if (e instanceof ServerPlayer p)
            p.displayClientMessage(Component.translatable("visceral.size.now",
                    String.format(Locale.ROOT, "%.2f", SizeMath.scale(after))), true);
        // Reports a change when either the rung or the total time moved.
        return after != before || ticks != remaining;
    }

    /** Keep a server-side state entry for an entity that is (or just became) sized. */
    public static void watch(final LivingEntity e) {
        // Client-side calls do nothing.
        if (!e.level().isClientSide()) track(e);
    }

    /**
     * Get-or-create under the lock, so two callers never make two states for one body; the saved
     * tag is read only when the state is first made.
     */
    static State track(final LivingEntity e) {
        synchronized (SERVER) {
            State s = SERVER.get(e);
            if (s == null) {
                s = new State();
                final CompoundTag data = e.getPersistentData();
                // The saved value passes through `sane`, so a bad tag becomes 1 or a clamped
                // scale.
                if (data.contains(TAG)) s.scale = sane(data.getFloat(TAG));
                SERVER.put(e, s);
            }
            return s;
        }
    }

    private static double sane(final double s) {
        // Non-finite, zero or negative scales become 1; others are clamped to the scales of rungs
        // -8 and 10.
        return Double.isFinite(s) && s > 0 ? Math.max(SizeMath.scale(-8), Math.min(SizeMath.scale(10), s)) : 1.0;
    }

    // ---- Server tick -----------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        // The terrain queues drain even when nobody is sized any more.
        LogOnce.guard("a giant's crater", SizeTerrain::tickDigs);
        LogOnce.guard("a giant's drops", SizeTerrain::flushDrops);
        // With nobody sized, only the terrain queues above run.
        if (SERVER.isEmpty()) return;
        // Guarded, so a failure in one tick is caught by `LogOnce` rather than escaping the server
        // tick.
        LogOnce.guard("body size", () -> tickAll(event.getServer()));
    }

    /**
     * Ticks a snapshot, since `tick` may remove its own entry from `SERVER`.
     */
    private static void tickAll(final MinecraftServer server) {
        final List<Map.Entry<Entity, State>> all;
        synchronized (SERVER) { all = new ArrayList<>(SERVER.entrySet()); }
        for (final var en : all) {
            // Removed or non-living keys are dropped here; dead but not yet removed bodies stay
            // and are skipped by `tick`.
            if (!(en.getKey() instanceof final LivingEntity e) || e.isRemoved()) { SERVER.remove(en.getKey()); continue; }
            tick(e, en.getValue());
        }
    }

    static void tick(final LivingEntity e, final State s) {
        // A dead body keeps its last scale and sends nothing more.
        if (!e.isAlive()) return;
        // Target is the rung's scale times the carnivore factor, passed through `sane` so it stays
        // within the rung range.
        final double target = sane(SizeMath.scale(steps(e)) * CarnivoreGrowth.factor(e));
        final double was = s.scale;
        // Only growth is tested for room; shrinking always goes ahead.
        double next = SizeMath.ease(s.scale, target);
        if (next > was && !growRoom(e, s, was, next)) next = was; // no room: hold the old size
        s.scale = next;

        // Once a second, an enlarged body wedged in blocks is lifted out.
        if ((e.tickCount + e.getId()) % STUCK_EVERY == 0 && s.scale > 1.05) unstick(e);
        // Applied only when the scale moved, or when it has never been sent (a freshly joined
        // body, whose tag-read scale must still reach the box and attributes).
        if (s.scale != was || s.sent < 0) apply(e, s.scale);
        // The threshold keeps tiny easing steps from sending a packet each tick; the stride phase
        // rides along for giants.
        if (Math.abs(s.scale - s.sent) > 1e-4 || s.sent < 0) {
            s.sent = s.scale;
            VisceralNetwork.sendToTrackers(e, new SizePacket(e.getId(), (float) s.scale, walkToTell(e, s)));
            s.sentWalkAt = e.tickCount;
        }
        // Walking is tracked after the size update, so the footfall test uses this tick's scale.
        walkCycle(e, s);
        // While a giant is walking, re-send the stride phase every half second.
        if (s.scale >= 2 && e.tickCount - s.sentWalkAt >= 10 && s.walkSpeed > 0.01) {
            // Every 10 ticks while a body at scale 2 or more still has stride speed above 0.01.
            s.sentWalkAt = e.tickCount;
            VisceralNetwork.sendToTrackers(e, new SizePacket(e.getId(), (float) s.scale, (float) s.walk));
        }

        // Terrain runs after `walkCycle` has stored this tick's displacement in `moveX`/`moveZ`.
        SizeTerrain.walking(e, s);

        // Crushing uses the scale just eased this tick.
        Crush.underfoot(e, s.scale);

        // Dropped only once both current and target are 1; the tick that reached 1 already ran
        // `apply`, clearing modifiers and the tag.
        if (s.scale == 1.0 && target == 1.0) SERVER.remove(e);
    }

    // ---- Growing in a room -----------------------------------------------------------

    static boolean blocked(final Level level, final Entity e, final AABB box) {
        // An empty or inverted box counts as free: when the growth ratio is 1, the side slabs have
        // zero width and never block.
        if (box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0) return false;
        // Any non-empty collision shape from a block in the box counts as blocked.
        for (final var shape : level.getBlockCollisions(e, box)) if (!shape.isEmpty()) return true;
        return false;
    }

    // ---- Standing up in a room -------------------------------------------------------

    /** Bodies the room checks leave alone. */
    private static boolean roomless(final LivingEntity e) {
        // Bodies that ride, sleep, pass through blocks, are downed or are toppling skip both the
        // room and the stuck tests.
        return e.noPhysics || e.isSpectator() || e.isPassenger() || e.isSleeping()
                || Knockdowns.isDowned(e) || SizeTopple.toppling(e);
    }

    /** Ticks between room tests while a body can't grow. */
    static final int ROOM_EVERY = 5;
    /** Ticks between checks for a body stuck in blocks. */
    static final int STUCK_EVERY = 20;
    /** Most blocks a stuck body is lifted. */
    static final int MOST_LIFT = 64;

    /**
     * Whether a body has room to grow from {@code was} to {@code next}. The space above
     * must be clear; when only one side of a horizontal axis is blocked, a mob is shifted
     * away from it if the other side has room, while a player is not shifted and can't
     * grow. On failure the test waits {@link #ROOM_EVERY} ticks before trying again.
     */
    static boolean growRoom(final LivingEntity e, final State s, final double was, final double next) {
        // Skipped bodies, non-server levels and a zero starting scale always count as having room.
        if (roomless(e) || !(e.level() instanceof final ServerLevel level) || was <= 0) return true;
        // While waiting out a failed test, growth is refused without testing again.
        if (e.tickCount < s.roomAgainAt) return false;
        final AABB box = e.getBoundingBox();
        // Growth ratio spread over the box: a 0.6 by 1.8 box going from 1 to 1.5 gives k 1.5, dw
        // 0.15 per side, dd 0.15 and dh 0.9.
        final double k = next / was;
        final double dw = box.getXsize() * (k - 1) / 2.0;
        final double dd = box.getZsize() * (k - 1) / 2.0;
        final double dh = box.getYsize() * (k - 1);
        // Lifting the slabs' bottom slightly keeps the floor the body stands on from counting as a
        // wall.
        final double lo = box.minY + 0.001;
        final double hi = box.maxY + dh;
        // First the new headroom: a slab over the box, widened by dw and dd, up to the new height.
        boolean ok = !blocked(level, e, new AABB(box.minX - dw, box.maxY, box.minZ - dd,
                box.maxX + dw, hi, box.maxZ + dd));
        double shiftX = 0, shiftZ = 0;
        if (ok) {
            // Side slabs run from just above the feet to the new top; the west and east ones also
            // cover the full widened depth.
            final boolean west = blocked(level, e, new AABB(box.minX - dw, lo, box.minZ - dd, box.minX, hi, box.maxZ + dd));
            final boolean east = blocked(level, e, new AABB(box.maxX, lo, box.minZ - dd, box.maxX + dw, hi, box.maxZ + dd));
            final boolean north = blocked(level, e, new AABB(box.minX, lo, box.minZ - dd, box.maxX, hi, box.minZ));
            final boolean south = blocked(level, e, new AABB(box.minX, lo, box.maxZ, box.maxX, hi, box.maxZ + dd));
            final boolean mob = !(e instanceof Player);
            // One side blocked: the box must grow fully to the other side, so a slab of width 2*dw
            // there is tested; with dw 0.15 and west blocked it spans maxX to maxX + 0.3, and the
            // body moves 0.15 east.
            if (west != east) {
                final double far = west ? box.maxX + 2 * dw : box.minX - 2 * dw;
                ok = mob && !blocked(level, e, west
                        ? new AABB(box.maxX, lo, box.minZ - dd, far, hi, box.maxZ + dd)
                        : new AABB(far, lo, box.minZ - dd, box.minX, hi, box.maxZ + dd));
                shiftX = west ? dw : -dw;
            } else ok = !west;
            // The z test runs only when x passed, and its shift adds to the x shift.
            if (ok && north != south) {
                final double far = north ? box.maxZ + 2 * dd : box.minZ - 2 * dd;
                ok = mob && !blocked(level, e, north
                        ? new AABB(box.minX - dw, lo, box.maxZ, box.maxX + dw, hi, far)
                        : new AABB(box.minX - dw, lo, far, box.maxX + dw, hi, box.minZ));
                shiftZ = north ? dd : -dd;
            } else if (ok) ok = !north;
        }
        if (!ok) {
            // A failure backs off for `ROOM_EVERY` ticks, so a wedged body is tested at most every
            // fifth tick.
            s.roomAgainAt = e.tickCount + ROOM_EVERY;
            // A player hears about it at most once every 61 ticks.
            if (e instanceof final ServerPlayer p && e.tickCount - s.toldNoRoomAt > 60) {
                s.toldNoRoomAt = e.tickCount;
                p.displayClientMessage(Component.translatable("visceral.size.no_room"), true);
            }
            return false;
        }
        // Mobs are nudged only after every test passed, so a failed test leaves the position
        // untouched.
        if (shiftX != 0 || shiftZ != 0)
            e.setPos(e.getX() + shiftX, e.getY(), e.getZ() + shiftZ);
        return true;
    }

    /**
     * Lift a body stuck in blocks up to the nearest spot where it fits, at most
     * {@link #MOST_LIFT} blocks. Returns true when it actually moved.
     */
    static boolean unstick(final LivingEntity e) {
        // Same skips as the room test.
        if (roomless(e) || !(e.level() instanceof final ServerLevel level)) return false;
        // Shrinking the box slightly keeps faces merely touching blocks from reading as stuck.
        final AABB box = e.getBoundingBox().deflate(0.001);
        if (!blocked(level, e, box)) return false;
        // Search height is the body's height rounded up plus 2, capped at `MOST_LIFT`: a 5.4-tall
        // body tries up to 8 blocks.
        final int most = (int) Math.min(MOST_LIFT, Math.ceil(box.getYsize()) + 2);
        for (int up = 1; up <= most; up++) {
            final AABB at = box.move(0, up, 0);
            // Nothing to find above the build height.
            if (at.maxY > level.getMaxBuildHeight() + 1) break;
            if (!blocked(level, e, at)) {
                // Starts from the whole block above the feet plus the lift.
                double y = Math.floor(e.getY()) + up;
                // A whole-block climb can overshoot: settle down as far as the body still fits.
                for (double drop = 0.5; drop > 0.01; drop /= 2)
                    if (!blocked(level, e, box.move(0, y - e.getY() - drop, 0))) y -= drop;
                // Reset so the lift does not count as a fall on landing.
                e.fallDistance = 0;
                // Players are teleported so their client learns the new position; other bodies
                // just have it set.
                if (e instanceof final ServerPlayer p) p.teleportTo(e.getX(), y, e.getZ());
                else e.setPos(e.getX(), y, e.getZ());
                // The first free height wins.
                return true;
            }
        }
        return false;
    }

    /** Whether the body fits where it is, by the same test {@link #unstick} uses. */
    public static boolean free(final LivingEntity e) {
        // Uses the same shrunken box as `unstick`, so touching blocks do not count.
        return !blocked(e.level(), e, e.getBoundingBox().deflate(0.001));
    }

    /**
     * Runs the same lift as the periodic check, on demand.
     */
    public static boolean testUnstick(final LivingEntity e) { return unstick(e); }

    /** The stride phase to send with a size packet, NaN below giant size. */
    private static float walkToTell(final LivingEntity e, final State s) {
        // NaN tells clients there is no stride to follow.
        return s.scale >= 2 ? (float) s.walk : Float.NaN;
    }

    /**
     * Advance the stride phase from real movement, and for a walking giant on the ground
     * raise a footfall each time the step changes.
     */
    private static void walkCycle(final LivingEntity e, final State s) {
        if (Double.isNaN(s.lastX)) {
            s.lastX = e.getX();
            s.lastZ = e.getZ();
        }
        // Horizontal movement since last tick only; vertical motion never advances the stride.
        double dx = e.getX() - s.lastX, dz = e.getZ() - s.lastZ;
        s.lastX = e.getX();
        s.lastZ = e.getZ();
        double moved = Math.sqrt(dx * dx + dz * dz);
        // The limit grows with size: at scale 3, a jump of more than 12 blocks in a tick is
        // treated as a teleport and advances nothing.
        if (moved > 4.0 * Math.max(1, s.scale)) { moved = 0; dx = dz = 0; } // a teleport is not a stride
        // Stored for `SizeTerrain.walking`, which runs later in the same tick.
        s.moveX = dx; s.moveZ = dz;
        // `SizeMath.walk` returns the new phase at index 0 and the smoothed speed at index 1.
        final double[] w = SizeMath.walk(s.walk, s.walkSpeed, moved, s.scale);
        // Wrapping keeps the phase bounded however long the body walks.
        s.walk = w[0] % 9431.379926718082;
        s.walkSpeed = w[1];
        final int step = SizeMath.stepIndex(s.walk);
        // A footfall needs a known previous step, a new step index, giant size, real stride speed
        // and ground contact.
        if (s.step != Integer.MIN_VALUE && step != s.step && s.scale >= 2 && s.walkSpeed > 0.08
                && e.onGround() && e.level() instanceof final ServerLevel level) {
            final float yaw = e.yBodyRot * Mth.DEG_TO_RAD;
            // Even steps land on one side and odd on the other, 0.2 widths out and 0.25 widths
            // ahead: a 6-wide giant steps 1.2 to the side and 1.5 forward.
            final double side = ((step & 1) == 0 ? 1 : -1) * e.getBbWidth() * 0.2;
            final double ahead = e.getBbWidth() * 0.25;
            // Forward unit vector from the body yaw; the perpendicular used for the side offset is
            // (-fz, fx).
            final double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
            final Vec3 foot = e.position().add(fx * ahead - fz * side, 0, fz * ahead + fx * side);
            LogOnce.guard("a giant's footfall", () -> SizeTerrain.footfall(level, e, s.scale, foot));
        }
        // Stored every tick, so only a change between consecutive ticks makes a footfall.
        s.step = step;
    }

    // ---- Applying the change ---------------------------------------------------------

    /**
     * Write the scale into the entity: attribute modifiers, step height, the persistent
     * tag and the box. Health keeps its fraction of the maximum through the change and
     * never drops below half a heart for a living body.
     */
    static void apply(final LivingEntity e, final double scale) {
        // The old maximum is read before any modifier changes, so the health fraction can be kept.
        final float oldMax = e.getMaxHealth();
        // Within 1e-6 of 1 counts as normal size: every amount below becomes 0, which removes our
        // modifiers.
        final boolean own = Math.abs(scale - 1.0) < 1e-6;

        // Multiply-total modifiers take the factor minus 1: double speed is amount 1.
        modifier(e, Attributes.MAX_HEALTH, HEALTH, own ? 0 : healthAmount(e, scale));
        modifier(e, Attributes.MOVEMENT_SPEED, SPEED, own ? 0 : SizeMath.speedFactor(scale) - 1);
        modifier(e, Attributes.ATTACK_DAMAGE, ATTACK, own ? 0 : SizeMath.attackFactor(scale) - 1);
        modifier(e, Platform.services().entityReachAttribute(), REACH, own ? 0 : SizeMath.reachFactor(scale) - 1);
        modifier(e, Platform.services().blockReachAttribute(), BLOCK_REACH, own ? 0 : SizeMath.reachFactor(scale) - 1);
        // The step modifier is added, not multiplied: turn the factor into an amount,
        // never taking the step height below zero.
        // Our old step modifier comes off first, so the height read is the body's own.
        final AttributeInstance stepInst = e.getAttribute(Platform.services().stepHeightAttribute());
        if (stepInst != null) AttributeMods.remove(stepInst, STEP);
        final double step = e.maxUpStep();
        // With step 0.6 and factor 2, the amount is +0.6; a factor near 0 stops at -0.6, so the
        // step is never below zero.
        stepModifier(e, own ? 0 : Math.max(-step, step * (SizeMath.stepFactor(scale) - 1)));

        final float newMax = e.getMaxHealth();
        // Skipped for dead bodies or an unchanged maximum: 10 of 20 with a new maximum of 40
        // becomes 20.
        if (oldMax > 0 && newMax != oldMax && e.isAlive())
            e.setHealth(Math.max(Math.min(newMax, e.getHealth() * newMax / oldMax),
                    Math.min(newMax, 0.5f))); // still breathing: at least half a heart

        // The tag is removed at normal size, so a reloaded normal body is not re-tracked by
        // `onJoin`.
        if (own) e.getPersistentData().remove(TAG);
        else e.getPersistentData().putFloat(TAG, (float) scale);
        // Runs last, so the box and eye height are recomputed from the state just written.
        e.refreshDimensions();
    }

    /** Health multiplier that makes maxHealth read as the sized value of the unsized one. */
    private static double healthAmount(final LivingEntity e, final double scale) {
        // A body without a max-health attribute gets no health modifier.
        final AttributeInstance inst = e.getAttribute(Attributes.MAX_HEALTH);
        if (inst == null) return 0;
        final AttributeModifier mine = AttributeMods.get(inst, HEALTH);
        // Without our modifier present, the current value is already the unsized one.
        double without = inst.getValue();
        if (mine != null) {
            // Our modifier out, read the rest, our modifier back.
            AttributeMods.remove(inst, HEALTH);
            without = inst.getValue();
            // The same modifier object goes back, leaving the instance as it was.
            inst.addPermanentModifier(mine);
        }
        // The attribute's own upper bound caps the sized health; 1024 is used when it is not a
        // ranged attribute.
        final double max = AttributeMods.value(Attributes.MAX_HEALTH) instanceof final RangedAttribute r
                ? r.getMaxValue() : 1024;
        final double want = SizeMath.maxHealth(without, scale, max);
        // Turned into a multiply-total amount: unsized 20 wanting 80 gives 3; a zero base gives no
        // modifier.
        return without > 0 ? want / without - 1 : 0;
    }

    /** Set (or clear, at amount 0) one of our modifiers. */
    private static void modifier(final LivingEntity e, final @Nullable Object attribute, final UUID id, final double amount) {
        // Attributes the body lacks, or a null attribute, are skipped.
        final AttributeInstance inst = AttributeMods.instance(e, attribute);
        if (inst == null) return;
        final AttributeModifier m = AttributeMods.get(inst, id);
        if (amount == 0) {
            if (m != null) AttributeMods.remove(inst, id);
            return;
        }
        // An exactly equal amount is left in place, so a steady scale does not rewrite the
        // modifier each call.
        if (m != null && AttributeMods.amount(m) == amount) return;
        AttributeMods.remove(inst, id);
        inst.addPermanentModifier(AttributeMods.make(id, "visceral size", amount, AttributeMods.MULTIPLY_TOTAL));
    }

    private static void stepModifier(final LivingEntity e, final double amount) {
        // The step attribute comes from the platform, like the reach ones.
        final AttributeInstance inst = e.getAttribute(Platform.services().stepHeightAttribute());
        if (inst == null) return;
        // Always removed first, so at most one of our step modifiers is on the body.
        AttributeMods.remove(inst, STEP);
        if (amount != 0) inst.addPermanentModifier(AttributeMods.make(STEP, "visceral size", amount, AttributeMods.ADDITION));
    }

    // ---- Sizing -----------------------------------------------------------------------

    /** Servers and clients alike: the box and eye height follow the scale. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onSize(final EntityEvent.Size event) {
        // Only living bodies are resized.
        if (!(event.getEntity() instanceof final LivingEntity e)) return;
        final double s;
        try {
            // This can run while the entity is still being constructed.
            if (e.level().isClientSide() ? CLIENT.isEmpty() : SERVER.isEmpty()) return;
            s = scale(e);
        } catch (final RuntimeException stillBeingMade) { return; }
        // Normal size leaves the dimensions other handlers produced.
        if (Math.abs(s - 1.0) < 1e-6) return;
        final EntityDimensions d = event.getNewSize();
        final float eye = event.getNewEyeHeight();
        // Keep the original dimensions' fixedness.
        final float w = (float) (Dims.width(d) * s), h = (float) (Dims.height(d) * s);
        // Low priority, so the result of earlier handlers is scaled: 0.6 by 1.8 at scale 2 becomes
        // 1.2 by 3.6, and the eye height doubles too.
        event.setNewSize(Dims.fixed(d) ? EntityDimensions.fixed(w, h) : EntityDimensions.scalable(w, h), false);
        event.setNewEyeHeight((float) (eye * s));
    }

    // ---- Feet, falls, hits, wandering -------------------------------------------------

    @SubscribeEvent
    public static void onJump(final LivingEvent.LivingJumpEvent event) {
        final LivingEntity e = event.getEntity();
        // Runs on both sides, each reading its own scale.
        final double s = scale(e);
        if (s == 1.0) return;
        final Vec3 v = e.getDeltaMovement();
        // Only vertical launch speed is scaled; horizontal motion is kept.
        e.setDeltaMovement(v.x, v.y * SizeMath.jumpFactor(s), v.z);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFall(final LivingFallEvent event) {
        // Lowest priority, so the distance and multiplier already include other handlers' changes.
        final LivingEntity e = event.getEntity();
        if (e.level().isClientSide() || SERVER.isEmpty()) return;
        final double s = scale(e);
        if (s == 1.0) return;
        // The landing hits the terrain first, then the fall's damage is scaled to the body.
        LogOnce.guard("a giant's landing", () -> SizeTerrain.landed(e, s, event.getDistance()));
        // The remapped distance and the size share of the damage multiplier combine in the fall
        // damage.
        event.setDistance(SizeMath.hurtingFall(event.getDistance(), s));
        event.setDamageMultiplier(event.getDamageMultiplier() * SizeMath.fallDamageShare(s));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFlyableFall(final PlayerFlyableFallEvent event) {
        // Falls while able to fly hurt nothing here; only the terrain landing runs.
        final Player p = event.getEntity();
        if (p.level().isClientSide() || SERVER.isEmpty()) return;
        final double s = scale(p);
        if (s != 1.0) {
            // Copied into a local so the lambda captures a fixed value.
            final float distance = event.getDistance();
            LogOnce.guard("a giant's landing", () -> SizeTerrain.landed(p, s, distance));
        }
    }

    /** A giant's direct melee blow throws its target, by the weight ratio between them,
     * when the serum rules allow it. Creative and spectator players are never thrown. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(final LivingDamageEvent event) {
        final LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || SERVER.isEmpty()) return;
        // Only a blow where the attacker is both the direct and the causing entity counts, so
        // projectiles never throw.
        if (!(event.getSource().getDirectEntity() instanceof final LivingEntity by) || event.getSource().getEntity() != by)
            return;
        // Whether a hero blast is under way is handed to the serum rules to decide.
        if (!SerumRules.giantBlowThrows(HeroBlast.blowing())) return;
        final double s = scale(by);
        // Attackers below scale 2 throw nothing.
        if (s < 2) return;
        if (target instanceof final Player tp && (tp.isCreative() || tp.isSpectator())) return;
        // The target's weight is floored at 0.001 so the ratio never divides by zero.
        final double ratio = MobGrabs.weight(by) / Math.max(0.001, MobGrabs.weight(target));
        // `blowThrow` works per second; dividing by 20 gives per tick, and zero or less means no
        // throw.
        final double speed = SizeMath.blowThrow(ratio) / 20.0; // blocks per tick
        if (speed <= 0) return;
        // Horizontal line from attacker to target; when they overlap, the attacker's look
        // direction is used instead.
        Vec3 out = new Vec3(target.getX() - by.getX(), 0, target.getZ() - by.getZ());
        if (out.lengthSqr() < 1e-6) out = by.getLookAngle();
        // Flattened and normalized, raised by 0.35, then normalized again, so the speed is exact:
        // (1, 0, 0) becomes about (0.944, 0.330, 0) times the speed.
        final Vec3 motion = new Vec3(out.x, 0, out.z).normalize().add(0, 0.35, 0).normalize().scale(speed);
        SizeTerrain.throwBody(target, motion);
    }

    /**
     * Knockback is weighed by mass: strength scales by the square root of the attacker's
     * mass over the target's, clamped to [0.05, 6]. The attacker only counts when it hit
     * the target this very tick.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onKnockBack(final LivingKnockBackEvent event) {
        final LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || SERVER.isEmpty()) return;
        final LivingEntity by = target.getLastHurtByMob();
        // The attacker counts only if its last hit on the target has this tick's timestamp;
        // otherwise it weighs as normal.
        final boolean byNow = by != null && target.getLastHurtByMobTimestamp() == target.tickCount;
        final double mine = massFactor(target);
        final double theirs = byNow ? massFactor(by) : 1;
        // Both normal-sized leaves the strength untouched.
        if (mine == 1 && theirs == 1) return;
        // Attacker mass 8 against a normal target gives about 2.83; a normal attacker against mass
        // 27 gives about 0.19; results stay in [0.05, 6].
        final double f = Math.max(0.05, Math.min(6, Math.sqrt(theirs / mine)));
        event.setStrength((float) (event.getStrength() * f));
    }

    /** Giants take no suffocation damage from blocks. */
    @SubscribeEvent
    public static void onAttack(final LivingAttackEvent event) {
        if (SERVER.isEmpty()) return;
        // Only in-wall damage is cancelled, and only at scale 2 or more.
        if (event.getSource().is(DamageTypes.IN_WALL) && scale(event.getEntity()) >= 2) event.setCanceled(true);
    }

    /** A body that is not normal-sized never despawns. */
    @SubscribeEvent
    public static void onDespawn(final MobSpawnEvent.AllowDespawn event) {
        if (SERVER.isEmpty() || event.getLevel().isClientSide()) return;
        // The 1e-3 tolerance ignores scales that have nearly settled back at 1.
        if (Math.abs(scale(event.getEntity()) - 1) > 1e-3) event.setResult(Event.Result.DENY);
    }

    /** A non-player giant too wide for its mount can't mount it. */
    @SubscribeEvent
    public static void onMount(final EntityMountEvent event) {
        if (!event.isMounting() || SERVER.isEmpty() || event.getLevel().isClientSide()) return;
        // Players are never stopped here, and neither is a missing mount.
        if (!(event.getEntityMounting() instanceof final LivingEntity rider) || rider instanceof Player
                || event.getEntityBeingMounted() == null) return;
        // A giant 4 wide is refused a mount 2 wide, whose limit is 3.
        if (scale(rider) >= 2 && rider.getBbWidth() > event.getEntityBeingMounted().getBbWidth() * 1.5F)
            event.setCanceled(true);
    }

    /** Remember the mass factor of a sized body as it dies. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(final LivingDeathEvent event) {
        final LivingEntity e = event.getEntity();
        // Lowest priority plus the cancelled check means a death another handler stopped records
        // nothing.
        if (event.isCanceled() || e.level().isClientSide() || SERVER.isEmpty()) return;
        final double m = massFactor(e);
        // Kept by id only, so later lookups work after the body is gone.
        if (m != 1) DEAD.put(e.getId(), (float) m);
    }

    // ---- Entities, strays, the network ------------------------------------------------

    /** A body joining the server that is dosed, tagged with a size, or grown big starts
     * being tracked, with its size still to be sent. */
    @SubscribeEvent
    public static void onJoin(final EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof final LivingEntity e)) return;
        // A missing effect map counts as undosed.
        final boolean dosed = e.getActiveEffectsMap() != null && (e.hasEffect(Effects.ref(SizeEffects.GROWTH.get()))
                || e.hasEffect(Effects.ref(SizeEffects.SHRINK.get())));
        // Bodies without a dose, tag or carnivore growth are not tracked, so normal bodies cost
        // nothing.
        if (!dosed && !e.getPersistentData().contains(TAG) && !CarnivoreGrowth.big(e)) return;
        final State s = track(e); // tag-read scale = our baseline this session
        s.sent = -1.0;            // and it hasn't been sent to trackers yet
        // Resizes the box at once from the tag-read scale, before the first tick runs `apply`.
        e.refreshDimensions();
    }

    /**
     * Strip our size modifiers from a body that is not sized (no dose, no tag, not
     * tracked). Returns how many were removed.
     */
    public static int clearStray(final LivingEntity e) {
        // Skipped on the client, and for any body that still has a rung, a size tag or a state
        // entry; otherwise every one of our modifiers is stripped.
        if (e.level().isClientSide() || !(e.getActiveEffectsMap() == null || steps(e) == 0)
                || e.getPersistentData().contains(TAG) || !(SERVER.isEmpty() || !SERVER.containsKey(e))) return 0;
        int gone = 0;
        // Pairs of attribute and our modifier id, matching those `apply` sets.
        Object[][] mine = {
            {Attributes.MAX_HEALTH, HEALTH},
            {Attributes.MOVEMENT_SPEED, SPEED},
            {Attributes.ATTACK_DAMAGE, ATTACK},
            {Platform.services().entityReachAttribute(), REACH},
            {Platform.services().blockReachAttribute(), BLOCK_REACH},
            {Platform.services().stepHeightAttribute(), STEP},
        };
        for (final Object[] m : mine) {
            final AttributeInstance inst = AttributeMods.instance(e, m[0]);
            // Missing attributes and modifiers not present are skipped and not counted.
            if (inst == null || AttributeMods.get(inst, (UUID) m[1]) == null) continue;
            AttributeMods.remove(inst, (UUID) m[1]);
            gone++;
        }
        // Clamp after stripping, so health never reads above the new maximum.
        if (gone > 0 && e.getHealth() > e.getMaxHealth()) e.setHealth(e.getMaxHealth());
        return gone;
    }

    /** On first sight of a sized entity, push its scale to the tracking player. */
    @SubscribeEvent
    public static void onStartTracking(final PlayerEvent.StartTracking event) {
        // Only server players receive packets; untracked targets send nothing.
        if (SERVER.isEmpty() || !(event.getEntity() instanceof final ServerPlayer viewer)) return;
        final State s = SERVER.get(event.getTarget());
        // No stride phase is sent; the next periodic send carries it.
        if (s != null) VisceralNetwork.sendTo(viewer, new SizePacket(event.getTarget().getId(), (float) s.scale, Float.NaN));
    }

    /** A player cloned for any reason other than death keeps its size tag and state. */
    @SubscribeEvent
    public static void onClone(final PlayerEvent.Clone event) {
        // Cloning after death keeps nothing, so respawns start at normal size.
        if (event.isWasDeath()) return;
        final Player old = event.getOriginal(), now = event.getEntity();
        if (old.getPersistentData().contains(TAG))
            now.getPersistentData().putFloat(TAG, old.getPersistentData().getFloat(TAG));
        // The state entry moves to the new player object, since `SERVER` is keyed by the entity
        // itself.
        EntityKeys.move(SERVER, old, now);
        final State s = SERVER.get(now);
        // Forces the next tick to apply and resend for the new body.
        if (s != null) s.sent = -1.0;
    }

    /** A player respawning after death is back to normal size, and trackers are told so. */
    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End is skipped; that respawn is not after a death.
        if (!(event.getEntity() instanceof final ServerPlayer p) || event.isEndConquered()) return;
        // Trackers receive 1, so their clients ease back and then drop the entry.
        VisceralNetwork.sendToTrackers(p, new SizePacket(p.getId(), 1f, Float.NaN));
        p.getPersistentData().remove(TAG);
    }

    /** Client: record a body's scale (from a packet) as the target of its easing. */
    public static void setClient(final int id, final float scale) {
        final float[] c = CLIENT.get(id);
        if (c == null) {
            // A first packet at normal size makes no entry, so normal bodies cost nothing on the
            // client.
            if (Math.abs(scale - 1f) < 1e-6f) return; // normal size: nothing to track
            // A new entry starts with from equal to to, so it appears at once without easing in.
            CLIENT.put(id, new float[]{scale, scale});
            return;
        }
        // Only the target changes; the from value keeps easing from where it was.
        c[1] = scale;
    }

    /** Client: advance every easing one tick, report the ones that moved, and drop entries
     * settled at normal size. */
    public static void clientTick(final IntConsumer changed) {
        if (CLIENT.isEmpty()) return;
        for (final var en : CLIENT.entrySet()) {
            final float[] c = en.getValue();
            // Moving is judged before the from value catches up.
            final boolean moving = c[0] != c[1];
            c[0] = c[1];
            if (moving) changed.accept(en.getKey());
            // Removing during iteration is allowed by the concurrent map; entries settled at 1 are
            // dropped after their last change is reported.
            if (Math.abs(c[1] - 1f) < 1e-6f) CLIENT.remove(en.getKey());
        }
    }

    /** Forget a gone entity's easing. */
    public static void forgetClient(final int id) { CLIENT.remove(id); }

    /** Testing hook: set a scale directly and apply it. */
    public static void testSet(final LivingEntity e, final double scale) {
        // Sets the scale directly, without easing or room checks, and applies it at once.
        final State s = track(e);
        s.scale = sane(scale);
        apply(e, s.scale);
    }
}
