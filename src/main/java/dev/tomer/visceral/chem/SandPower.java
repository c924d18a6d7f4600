/*
 * Tracks the server-side damage and feeding state of sand-form bodies and of whatever they bite.
 * Hits, blasts and landings knock voxels into a per-entity SandHoles set. A per-tick upkeep then
 * regrows the holes, fills them from dry sand nearby, recomputes whether the legs still hold, and
 * sends the holes and size scale to trackers at a limited rate. Bites by a dispersed player add
 * cells to an eaten mask, on a living victim or on a dead body. The eaten voxels feed the eater's
 * holes, glass and growth bonus. The masks and permanent blast holes live in entity persistent
 * data, and the event handlers reload them and resend them to players who start tracking.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.SandEatPacket;
import dev.tomer.visceral.net.SandPowerPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side state of sand bodies: holes knocked out of a sand body by hits, blasts and landings (with their
 * regrowth and tracker sync), leg crippling from those holes, the growth bonus from eating, and the bites a
 * dispersed sand player takes out of living victims and dead bodies.
 */
public final class SandPower {
    /**
     * Static holder only; all state lives in the maps below.
     */
    private SandPower() {}

    /**
     * Mutable per-entity state. power() creates it lazily and POWERS holds it. It is changed by
     * the server tick, by damage hooks and by bite packets, and upkeep drops it once the host is
     * no longer sand.
     */
    static final class Power {
        /**
         * When the state is created, power() restores the permanent blast holes kept under
         * NBT_BLASTED into this set.
         */
        final SandHoles holes = new SandHoles();
        /** Growth bonus from eaten sand; decays over time and drives {@link #scale()}. */
        double bonus;
        /**
         * Last scale sent to trackers; upkeep resends only when the live scale drifts from it, and
         * start-tracking replays this value rather than the live one.
         */
        double sentScale = 1.0;
        /** Holes changed since the last send. */
        boolean lostDirty;
        /**
         * Game time of the last hole send; the negative start lets the first coalesced sync go out
         * without waiting LOST_SYNC_TICKS.
         */
        long lostSentAt = -1000;
        /** Rate limit for bites on a victim. */
        final SandGnaw.Budget budget = new SandGnaw.Budget();
        /** Last bite sound, for throttling. */
        long lastHiss = -1000;
        /** Total voxels eaten. */
        long eatenTotal;
        /** Token bucket for eating while lying; see {@link #ateLying}. */
        double lyingTokens = LYING_BURST;
        /**
         * Game time the lying bucket was last refilled. It starts at 0, so the first refill counts
         * all ticks since then, capped at LYING_BURST.
         */
        long lyingAt;
        /**
         * Passed along with this Power into SandHammer.tick and SandHammer.dissolve; it starts at
         * -1.
         */
        byte hammer = -1;
        long hammerUntil;
        /** Whether the holes and cuts in the standing legs leave this body unable to stand. */
        boolean legCut;
        /**
         * Set only when legs() itself forced the crawl pose, so release never clears a pose that
         * other code forced.
         */
        boolean crawlForced;
        /** Last dry-sand scan and its result, reused between scans. */
        long sandLookedAt = -1000;
        /**
         * Cached drySandNear result, refreshed at most every DRY_SAND_LOOK_TICKS.
         */
        boolean drySand;

        /**
         * Delegates to SandAppetite, so a bonus of 0 gives the scale that SandAppetite assigns to
         * no growth.
         */
        double scale() {
            return SandAppetite.scale(bonus);
        }
    }

    /**
     * Damage type of bites; source() falls back to the generic source when this key is not in the
     * registry.
     */
    public static final ResourceKey<DamageType> BITE = ResourceKey.create(Registries.DAMAGE_TYPE, Visceral.id("sand_bite"));
    /**
     * Persistent-data key of a living victim's eaten mask, stored as a long array and read back by
     * bitten().
     */
    static final String NBT_BITTEN = "visceral_sand_bitten";
    /** Permanent blast holes of non-player victims, kept in the entity's persistent data. */
    static final String NBT_BLASTED = "visceral_sand_blasted";
    /** Loose share a dispersed player needs to be able to eat. */
    static final double LOOSE_ENOUGH = 0.9;
    /** Minimum ticks between two coalesced hole syncs. */
    static final int LOST_SYNC_TICKS = 5;
    /** Voxels per second the lying-eat bucket refills with. */
    static final double LYING_PER_SECOND = 120;
    /** Capacity of the lying-eat bucket. */
    static final double LYING_BURST = LYING_PER_SECOND * 10.0 / 3.0;
    static final double DEAD_GONE_SHARE = 0.85;

    /**
     * Weak keys let entities that are no longer referenced drop out without explicit removal. The
     * map is synchronized because it is read from packet handlers, and iteration copies the
     * entries under its lock.
     */
    private static final Map<Entity, Power> POWERS = Collections.synchronizedMap(EntityKeys.weakMap());
    /** Eaten masks of living victims; dead bodies keep theirs in {@link #DEAD_BITTEN}. */
    private static final Map<Entity, SandBite.Bitten> BITTEN = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Keyed weakly by the body object, so a mask goes away once SharedBodies no longer holds the
     * body.
     */
    private static final Map<SharedBodies.Body, SandBite.Bitten> DEAD_BITTEN =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Growing holes filled per step while dry sand is near. */
    static final int DRY_SAND_PER_STEP = 4;
    /**
     * The fill step runs only on game ticks divisible by this. With DRY_SAND_PER_STEP at 4, that
     * is at most 4 holes per 5 ticks, or 16 per second at 20 ticks.
     */
    static final int DRY_SAND_EVERY = 5;
    /** Ticks between two dry-sand scans. */
    static final int DRY_SAND_LOOK_TICKS = 20;
    /** Horizontal reach of the dry-sand scan. */
    static final int DRY_SAND_REACH = 4;

    /**
     * Returns the existing state or creates it. On creation it reloads permanent blast holes, but
     * only when they are stored with the long-array tag type.
     */
    static Power power(Entity e) {
        return POWERS.computeIfAbsent(e, k -> {
            Power p = new Power();
            if (k.getPersistentData().contains(NBT_BLASTED, Tag.TAG_LONG_ARRAY)) {
                p.holes.restoreForGood(k.getPersistentData().getLongArray(NBT_BLASTED));
            }
            return p;
        });
    }

    /**
     * Looks up without creating, unlike power(); callers treat null as default state.
     */
    @Nullable static Power existing(Entity e) { return POWERS.isEmpty() ? null : POWERS.get(e); }
    public static void track(LivingEntity e) { power(e); }

    /** The holes of a tracked entity, or null when it has no power state. */
    @Nullable public static SandHoles holes(Entity e) {
        Power p = existing(e);
        return p == null ? null : p.holes;
    }

    /** Size scale from the growth bonus; 1.0 for untracked entities. */
    public static double scale(Entity e) {
        Power p = existing(e);
        return p == null ? 1.0 : p.scale();
    }

    /** The eaten mask of a living victim, loaded from its persistent data on first use. */
    public static SandBite.Bitten bitten(LivingEntity e) {
        // When nothing is stored, Bitten.load receives null.
        return BITTEN.computeIfAbsent(e, k -> SandBite.Bitten.load(
                k.getPersistentData().contains(NBT_BITTEN) ? k.getPersistentData().getLongArray(NBT_BITTEN) : null));
    }

    /** The eaten mask of a dead body, or null. */
    @Nullable public static SandBite.Bitten deadBitten(ServerLevel level, int id) {
        // Dead bodies are addressed by id through SharedBodies; an unknown id or a body that was
        // never bitten gives null.
        SharedBodies.Body b = SharedBodies.body(level, id);
        return b == null ? null : DEAD_BITTEN.get(b);
    }

    /** Whether the damage comes from a bite that should stay quiet. */
    public static boolean quiet(DamageSource source) {
        // True for this class's own bite type and for whatever CarnivoreBite treats as quiet.
        return source.is(BITE) || CarnivoreBite.quiet(source);
    }

    /** Override for the wound regrow time in ticks; used when positive. */
    public static volatile int regrowTicksOverride;

    /**
     * The override wins when positive. Otherwise config seconds times 20 ticks, e.g. 30 seconds
     * gives 600 ticks, or 300 ticks while the config is not loaded.
     */
    static int regrowTicks() {
        if (regrowTicksOverride > 0) return regrowTicksOverride;
        try { return 20 * VisceralConfig.setting(VisceralConfig.COMMON.sandWoundRegrowSeconds); }
        catch (IllegalStateException notLoaded) { return 300; }
    }

    /** A config value, or the fallback while the config is not loaded yet. */
    private static double setting(ForgeConfigSpec.DoubleValue v, double fallback) {
        try { return VisceralConfig.setting(v); } catch (IllegalStateException notLoaded) { return fallback; }
    }

    // ----- damage: sand comes off -----

    /**
     * Knocks voxels out of the struck part of a sand body, updates the leg state and sends the new holes to
     * trackers. Returns whether anything was knocked out.
     */
    static boolean struck(LivingEntity t, SandBody body, HitInfo hit, float amount) {
        // classify may return null, for example when no region matches the hit; the torso then
        // takes it.
        BodyRegion part = BodyRegion.classify(t, hit);
        if (part == null) part = BodyRegion.TORSO;
        // A limb without full sand takes no holes; the torso takes the hit instead.
        if (part.isLimb() && body.appliedLevel(part) < 16) part = BodyRegion.TORSO;
        // Maps the world hit point into coordinates on the chosen part, the aim point for knock().
        float[] at = SandForm.onPart(t, part, hit.point());
        Power pw = power(t);
        long now = t.level().getGameTime();
        // Glass voxels of the part, passed to knock() along with the damage-based voxel count.
        BitSet glass = SandBody.partBits(body.bits(), part);
        // Returns the knocked-out voxels; an empty result means nothing was removed, so no leg
        // update or sync happens.
        int[] out = pw.holes.knock(part, at, SandHoles.voxelsFor(amount), glass, now, regrowTicks(), t.getRandom().nextInt());
        if (out.length == 0) return false;
        // Leg state is recomputed before the send so a new crawl or cripple matches the holes the
        // trackers receive.
        legs(t, pw, body);
        Vec3 p = hit.point();
        // Sent at once with the hit point and the flag set to true. Clearing the dirty flag and
        // stamping the time keeps upkeep from sending the same holes again within LOST_SYNC_TICKS.
        VisceralNetwork.sendToTrackers(t, SandPowerPacket.lost(t.getId(), pw.holes.bits(), true, p.x, p.y, p.z));
        pw.lostDirty = false;
        pw.lostSentAt = now;
        return true;
    }

    /** Whether any dry sand block lies around the entity's feet. */
    static boolean drySandNear(LivingEntity e) {
        // Scans a box 9 wide, 9 deep and 4 high (dy -2..1 around the feet), up to 324 blocks, and
        // returns on the first match.
        Level level = e.level();
        BlockPos base = e.blockPosition();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int dy = -2; dy <= 1; dy++) for (int dx = -DRY_SAND_REACH; dx <= DRY_SAND_REACH; dx++)
            for (int dz = -DRY_SAND_REACH; dz <= DRY_SAND_REACH; dz++) {
                q.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
                if (dryBlock(level, q)) return true;
            }
        return false;
    }

    /** A loaded sand block with air above that is not rained on, and no fluid on any side. */
    public static boolean dryBlock(Level level, BlockPos at) {
        // The loaded check comes first, so the scan never reads blocks in unloaded chunks.
        if (!level.isLoaded(at)) return false;
        if (!level.getBlockState(at).is(BlockTags.SAND)) return false;
        BlockPos up = at.above();
        if (!level.getBlockState(up).isAir() || level.isRainingAt(up)) return false;
        // Any fluid on any of the six neighbours, including above and below, makes the block wet.
        for (Direction d : Direction.values()) if (!level.getFluidState(at.relative(d)).isEmpty()) return false;
        return true;
    }

    /**
     * Recomputes whether holes and lost limbs leave the body unable to stand: a mob gets crippled, a player is
     * forced into the crawl pose, and released from it again once the legs hold.
     */
    static void legs(LivingEntity e, Power pw, SandBody body) {
        int holed = 0;
        int gone = 0;
        // A dispersed body counts no legs, so cut ends up false and any crawl forced here is
        // released.
        if (!SandForm.dispersed(e)) {
            // One body snapshot serves all standing legs.
            long[] glass = null;
            for (BodyRegion r : BodyRegion.values()) {
                // Only limbs that the body plan stands on count; arms are skipped.
                if (!r.isLimb() || !BodyPlans.standsOn(e, r)) continue;
                // A lost limb counts as gone even if it still has holes recorded.
                if ((Combat.lostLimbs(e) & r.bit()) != 0) gone++;
                else if (pw.holes.lost(r) != 0) {
                    if (glass == null) glass = body.bits();
                    // cutThrough checks the part's holes against its glass bits; a leg with holes
                    // that do not go through does not count.
                    if (pw.holes.cutThrough(r, SandBody.partBits(glass, r))) holed++;
                }
            }
        }
        // A mob goes down with one holed leg; a player needs a holed leg plus a second holed or lost one.
        boolean cut = e instanceof Player ? (holed > 0 && holed + gone >= 2) : holed > 0;
        // Example: a player with one holed leg and one lost leg has holed 1 and gone 1, so cut is
        // true. One holed leg alone is not enough, while a mob with one holed leg is cut.
        pw.legCut = cut;
        if (e instanceof Mob mob) {
            // Mobs are crippled once and not released here; downed mobs and mobs that may not go
            // down are left alone.
            if (cut && !Crippled.isCrippled(mob) && Knockdowns.mayGoDown(mob) && !Knockdowns.isDowned(mob)) Crippled.cripple(mob, -1);
        } else if (e instanceof Player p) {
            // Forces the crawl only when no other forced pose is set, and never for creative or
            // spectating players.
            if (cut && !pw.crawlForced && p.getForcedPose() == null && !p.isCreative() && !p.isSpectator()) {
                pw.crawlForced = true;
                p.setForcedPose(Pose.SWIMMING);
            } else if (!cut && pw.crawlForced) {
                pw.crawlForced = false;
                // Release only our own forced crawl.
                if (p.getForcedPose() == Pose.SWIMMING && !Combat.isCrawling(p)) p.setForcedPose(null);
            }
        }
    }

    /** Whether the entity's legs are holed through. */
    public static boolean legHoled(Entity e) {
        Power p = existing(e);
        return p != null && p.legCut;
    }

    // ----- per-tick upkeep: hole growth, sync, scale bookkeeping -----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        // The work runs inside LogOnce.guard under the label "sand power".
        LogOnce.guard("sand power", () -> {
            // The sweep runs before the empty check because BITER is kept apart from POWERS.
            sweepEaten();
            if (POWERS.isEmpty()) return;
            List<Map.Entry<Entity, Power>> all;
            // A copy taken under the lock lets upkeep remove entries from POWERS during the loop.
            synchronized (POWERS) { all = new ArrayList<>(POWERS.entrySet()); }
            for (Map.Entry<Entity, Power> entry : all) {
                // Non-living keys are skipped and keep their state.
                if (entry.getKey() instanceof LivingEntity e) upkeep(e, entry.getValue());
            }
        });
    }

    /** Once a second: kills living victims that are eaten to death and forgets victims that are gone. */
    private static void sweepEaten() {
        // Paced by wall-clock milliseconds, not game ticks, so a stalled server does not run extra
        // sweeps.
        if (BITER.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - lastSweep < 1000) return;
        lastSweep = now;
        List<Map.Entry<Entity, ServerPlayer>> all;
        synchronized (BITER) { all = new ArrayList<>(BITER.entrySet()); }
        for (Map.Entry<Entity, ServerPlayer> e : all) {
            // Non-living, dead or removed victims are dropped from BITER, which also ends the
            // sweep's checks on them.
            if (!(e.getKey() instanceof LivingEntity t) || !t.isAlive() || t.isRemoved()) { BITER.remove(e.getKey()); continue; }
            SandBite.Bitten b = BITTEN.get(t);
            // A victim is killed only while its last biter is alive. The re-check matters because
            // goneBy also counts cuts and lost limbs, which can change without a bite.
            if (b != null && e.getValue().isAlive() && eatenToDeath(t, b)) dissolvedToDeath(e.getValue(), t);
        }
    }

    /**
     * Wall-clock time of the last sweep; starting at 0 makes the first sweep run at once.
     */
    private static long lastSweep;

    /**
     * Order per tick: hammer tick, then either drop the state or regrow holes, fill from dry sand,
     * recompute the legs, send coalesced holes, decay the bonus and send the scale.
     */
    private static void upkeep(LivingEntity e, Power pw) {
        long now = e.level().getGameTime();
        boolean sand = SandForm.body(e) != null && e.isAlive() && !e.isRemoved();
        // The hammer ticks even when the body is not sand, so it sees sand turn false.
        if (e instanceof ServerPlayer p) SandHammer.tick(p, pw, now, sand);
        if (!sand) {
            // Drop the state only once the host is gone, dead or no longer sand.
            if (e.isRemoved() || !e.isAlive() || MaterialForms.of(e) != MaterialForm.SAND) {
                // Whether trackers may hold non-default holes or scale that must be cleared.
                boolean told = pw.holes.total() > 0 || pw.sentScale != 1.0;
                POWERS.remove(e);
                // Releases a crawl this code forced, unless the player is crawling for another
                // reason.
                if (pw.crawlForced && e instanceof Player p) if (p.getForcedPose() == Pose.SWIMMING && !Combat.isCrawling(p)) p.setForcedPose(null);
                // A living host that leaves sand form also loses its permanent blast holes.
                if (!e.isRemoved() && e.isAlive()) e.getPersistentData().remove(NBT_BLASTED);
                // Clear the holes and scale the trackers were told about.
                if (told && !e.isRemoved()) {
                    // An all-zero mask of ALL_LONGS longs, sent with the flag false, clears the
                    // holes on clients.
                    VisceralNetwork.sendToTrackers(e, SandPowerPacket.lost(e.getId(), new long[SandBody.ALL_LONGS], false, 0, 0, 0));
                    VisceralNetwork.sendToTrackers(e, SandPowerPacket.bonus(e.getId(), 1.0));
                }
            }
            return;
        }
        SandBody body = SandForm.body(e);
        // Limbs without full sand keep no holes.
        for (BodyRegion r : BodyRegion.values())
            if (r.isLimb() && body.appliedLevel(r) < 16 && pw.holes.lost(r) > 0) { pw.holes.clear(r); pw.lostDirty = true; }
        // regrow returns how many holes closed this tick.
        if (pw.holes.regrow(now) > 0) pw.lostDirty = true;
        // Dry sand nearby fills growing holes.
        if (pw.holes.growing() > 0 && (now % DRY_SAND_EVERY) == 0) {
            // With DRY_SAND_EVERY at 5 and a 20-tick scan interval, the scan runs on about every
            // fourth fill step, and the cached result serves the rest.
            if (now - pw.sandLookedAt >= DRY_SAND_LOOK_TICKS) { pw.sandLookedAt = now; pw.drySand = drySandNear(e); }
            if (pw.drySand && pw.holes.fillGrowing(DRY_SAND_PER_STEP) > 0) pw.lostDirty = true;
        }
        // Runs every tick so regrowth or filling can lift a crawl or end the leg cut.
        legs(e, pw, body);
        // Example: holes change at tick 100 after a send at tick 98, so the send waits until tick
        // 103, and every change until then goes out in that one packet.
        if (pw.lostDirty && now - pw.lostSentAt >= LOST_SYNC_TICKS) {
            pw.lostDirty = false;
            pw.lostSentAt = now;
            VisceralNetwork.sendToTrackers(e, SandPowerPacket.lost(e.getId(), pw.holes.bits(), false, 0, 0, 0));
        }
        // Decays toward zero on each tick; bonusSeconds sets the time scale.
        if (pw.bonus > 0) pw.bonus = SandAppetite.decay(pw.bonus, 0.05, bonusSeconds());
        double scale = pw.scale();
        // Sends only on a change of at least 0.02, e.g. 1.10 to 1.07 but not 1.10 to 1.09. The
        // second clause makes an exact return to 1.0 always go out, even from 1.01.
        if (Math.abs(scale - pw.sentScale) >= 0.02 || (scale == 1.0 && pw.sentScale != 1.0)) {
            pw.sentScale = scale;
            VisceralNetwork.sendToTrackers(e, SandPowerPacket.bonus(e.getId(), scale));
        }
    }

    private static double bonusSeconds() {
        // Falls back to 60 seconds while the config is not loaded.
        try { return VisceralConfig.setting(VisceralConfig.COMMON.sandBonusSeconds); }
        catch (IllegalStateException notLoaded) { return 60; }
    }

    // ----- blasts and landings -----

    /**
     * Blasts voxels out of a sand body around the impact point. Mobs get a smaller, sparser blast whose holes
     * are also stored in their persistent data. Returns the number of voxels taken.
     */
    static int blast(LivingEntity t, SandBody body, Vec3 at, float strength) {
        Power pw = power(t);
        long now = t.level().getGameTime();
        // Every non-player living entity takes the mob path.
        boolean mob = !(t instanceof Player);
        // Converts the world impact point into model coordinates shared by all regions, so one
        // blast can reach several parts.
        double[] m = SandForm.modelPoint(t, at);
        BitSet[] glass = new BitSet[BodyRegion.values().length];
        boolean[] there = new boolean[BodyRegion.values().length];
        long[] bits = body.bits();
        for (BodyRegion r : BodyRegion.values()) {
            glass[r.ordinal()] = SandBody.partBits(bits, r);
            // A limb counts only with full sand, uncut and not lost.
            there[r.ordinal()] = !r.isLimb() || (body.appliedLevel(r) >= 16 && Combat.cutLevel(t, r) >= 16 && (Combat.lostLimbs(t) & r.bit()) == 0);
        }
        // Mobs use mobBlastVoxels and the longer blast overload with its extra fixed arguments;
        // players use blastVoxels.
        int taken = mob
                ? pw.holes.blast(m[0], m[1], m[2], SandHoles.mobBlastVoxels(strength), glass, there, now, t.getRandom().nextInt(), 100,
                200, 0.4)
                : pw.holes.blast(m[0], m[1], m[2], SandHoles.blastVoxels(strength), glass, there, now, t.getRandom().nextInt());
        if (taken > 0) {
            // The blast packet carries the impact point and strength along with the full hole
            // mask.
            VisceralNetwork.sendToTrackers(t, SandPowerPacket.blast(
                    t.getId(), pw.holes.bits(), at.x, at.y, at.z, strength));
            pw.lostDirty = false;
            pw.lostSentAt = now;
            if (mob) {
                // Mob holes are written to persistent data so that power() restores them after a
                // reload; blastLosses then lets SandForm react to them.
                t.getPersistentData().putLongArray(NBT_BLASTED, pw.holes.forGoodBits());
                SandForm.blastLosses(t, body, pw.holes);
            }
            // A dead target gets no leg update, so no cripple or crawl is applied to it.
            if (t.isAlive()) legs(t, pw, body);
        }
        return taken;
    }

    /**
     * A third of a mob-sized blast whose holes are stored in the persistent data; the trackers learn about it
     * on the next coalesced sync.
     */
    static void blastForGood(LivingEntity t, SandBody body, Vec3 at, float strength) {
        // Unlike blast(), nothing is sent here; setting lostDirty leaves the send to upkeep's
        // coalesced sync.
        Power pw = power(t);
        long now = t.level().getGameTime();
        double[] m = SandForm.modelPoint(t, at);
        BitSet[] glass = new BitSet[BodyRegion.values().length];
        boolean[] there = new boolean[BodyRegion.values().length];
        long[] bits = body.bits();
        for (BodyRegion r : BodyRegion.values()) {
            glass[r.ordinal()] = SandBody.partBits(bits, r);
            // A limb counts only with full sand, uncut and not lost.
            there[r.ordinal()] = !r.isLimb() || (body.appliedLevel(r) >= 16 && Combat.cutLevel(t, r) >= 16 && (Combat.lostLimbs(t) & r.bit()) == 0);
        }
        // Integer division, so e.g. 10 mob blast voxels become 3, and fewer than 3 become 0.
        int taken = pw.holes.blast(m[0], m[1], m[2], SandHoles.mobBlastVoxels(strength) / 3, glass, there, now, t.getRandom().nextInt(), 100, 200, 0.4);
        if (taken > 0) {
            pw.lostDirty = true;
            t.getPersistentData().putLongArray(NBT_BLASTED, pw.holes.forGoodBits());
            SandForm.blastLosses(t, body, pw.holes);
        }
    }

    /** Voxels knocked loose per point of fall damage, before the mass factor. */
    public static final double LANDING_VOXELS = 10.0;
    /** Most voxels a single landing can knock loose. */
    public static final int MOST_LANDING = 700;

    /**
     * A landing knocks voxels loose where the body touches the ground: the legs when standing (then the torso
     * with what is left), torso, head and arms when lying.
     */
    static void landed(LivingEntity t, SandBody body, float hurt) {
        // Example: 4 hurt at mass factor 1 gives 40 voxels; 100 hurt would give 1000, capped at
        // 700.
        int budget = (int) Math.min(MOST_LANDING, Math.round(hurt * LANDING_VOXELS * BodySize.massFactor(t)));
        // Zero or negative fall damage, or a mass factor that rounds to 0, does nothing.
        if (budget <= 0) return;
        Power pw = power(t);
        long now = t.level().getGameTime();
        // A downed entity or one in the swimming (crawl) pose lands on its front.
        boolean lying = Knockdowns.isDowned(t) || t.getPose() == Pose.SWIMMING;
        BodyRegion[] contact = lying
                ? new BodyRegion[] { BodyRegion.TORSO, BodyRegion.HEAD, BodyRegion.LEFT_ARM, BodyRegion.RIGHT_ARM }
                : new BodyRegion[] { BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG };
        long[] bits = body.bits();
        int left = budget;
        // The budget is split evenly over the contact parts, at least 1 each; e.g. 40 over two
        // legs gives 20 per leg.
        int share = Math.max(1, budget / contact.length);
        for (BodyRegion r : contact) {
            // Limbs without full sand, or lost ones, take nothing.
            if (r.isLimb() && (body.appliedLevel(r) < 16 || (Combat.lostLimbs(t) & r.bit()) != 0)) continue;
            // A part may get less than its share once earlier parts have used the budget.
            int want = Math.min(left, share);
            // Lying uses a fixed point in part coordinates; standing knocks from below.
            float[] at = lying ? new float[] { 0.5f, 0.5f, 1f } : SandBody.FROM_BELOW;
            int[] out = pw.holes.knock(r, at, want, SandBody.partBits(bits, r), now,
                    regrowTicks(), t.getRandom().nextInt());
            // Counts only what was actually knocked out, which can be less than want when the part
            // runs out of voxels.
            left -= out.length;
        }
        // Whatever the legs could not take comes out of the torso from below.
        if (left > 0 && !lying) {
            int[] out = pw.holes.knock(BodyRegion.TORSO, SandBody.FROM_BELOW, left,
                    SandBody.partBits(bits, BodyRegion.TORSO), now, regrowTicks(), t.getRandom().nextInt());
            left -= out.length;
        }
        // Nothing was knocked out, so there is no leg update, sync or sound.
        if (left == budget) return;
        legs(t, pw, body);
        // Sent with the flag true and a point just above the feet.
        VisceralNetwork.sendToTrackers(t, SandPowerPacket.lost(
                t.getId(), pw.holes.bits(), true, t.getX(), t.getY() + 0.05, t.getZ()));
        pw.lostDirty = false;
        pw.lostSentAt = now;
        t.level().playSound(null, t.getX(), t.getY(), t.getZ(), SoundEvents.SAND_BREAK,
                SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    // ----- the living eat -----

    /** Whether the player may bite this living entity. */
    static boolean biteable(ServerPlayer p, LivingEntity t) {
        // Excludes the eater itself, dead, removed, invulnerable or unattackable targets, armor
        // stands and blacklisted mobs.
        if (t == p || !t.isAlive() || t.isRemoved() || t.isInvulnerable() || t instanceof ArmorStand
                || !t.isAttackable() || MobBlacklist.listed(t))
            return false;
        // Bosses and anything with a material form of its own cannot be bitten.
        if (Chemistry.boss(t)) return false;
        if (MaterialForms.of(t) != null) return false;
        // Nothing the eater rides with or carries.
        if (t.isPassengerOfSameVehicle(p) || t.hasPassenger(p)) return false;
        // Players only where PvP is allowed, and never creative or spectating ones.
        if (t instanceof Player victim && (victim.isCreative() || victim.isSpectator() || p.getServer() == null
                || !p.getServer().isPvpAllowed() || !p.canHarmPlayer(victim))) return false;
        // Finally asks the victim whether it is immune to the bite source this player would deal.
        return !t.isInvulnerableTo(source(p.serverLevel(), p));
    }

    /**
     * Builds a bite source credited to the given entity, or the level's generic source when BITE
     * is not registered.
     */
    private static DamageSource source(ServerLevel level, @Nullable Entity by) {
        return level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolder(BITE)
                .map(h -> new DamageSource(h, by))
                .orElseGet(() -> level.damageSources().generic());
    }

    /** Whether the player is dispersed, in control and loose enough to eat. */
    static boolean eating(ServerPlayer p) {
        // All conditions must hold: dispersed, in control, at least 0.9 of the sand loose, alive
        // and not spectating.
        return SandForm.dispersed(p) && !SandForm.lostControl(p)
                && SandForm.looseShare(p) >= LOOSE_ENOUGH && p.isAlive() && !p.isSpectator();
    }

    /** How many layers of a living victim's region are still there, after cuts and bites. */
    static int present(LivingEntity t, BodyRegion r, SandBite.Bitten bitten) {
        // The second dimension is the layer count; the torso and head always count whole.
        int ny = SandBody.dims(r)[1];
        if (!r.isLimb()) return ny;
        if ((Combat.lostLimbs(t) & r.bit()) != 0) return 0;
        // The small epsilon keeps a product that should be a whole number from flooring one layer
        // low through float error.
        int byCut = (int) Math.floor(ny * LimbCut.remaining(Combat.cutLevel(t, r)) + 1e-6);
        return Math.min(byCut, SandGnaw.joinedLayers(r, bitten.of(r)));
    }

    /**
     * A bite on a living victim: adds the admissible cells to its eaten mask within the eater's budget, tells
     * the trackers, severs a limb that is eaten through, feeds the eater and kills a victim eaten to death.
     * Returns the number of cells eaten.
     */
    public static int touched(ServerPlayer p, int id, int region, int[] cells) {
        // Rejects a region index out of range, an empty cell list, or an eater that is not
        // currently able to eat.
        if (region < 0 || region >= BodyRegion.values().length || cells == null || cells.length == 0 || !eating(p)) return 0;
        if (!(p.level().getEntity(id) instanceof LivingEntity t) || !biteable(p, t)
                || Math.sqrt(t.getBoundingBox().distanceToSqr(p.position())) > 4.5 * Math.max(1.0, scale(p))) return 0;
        BodyRegion r = BodyRegion.values()[region];
        Power pw = power(p);
        long now = p.level().getGameTime();
        SandBite.Bitten bitten = bitten(t);
        int present = present(t, r, bitten);
        // Filters the requested cells down to those that may be eaten, given the cells already
        // eaten and the layers still present.
        int[] ok = SandGnaw.admissible(r, cells, bitten.of(r), present);
        // The budget may grant fewer cells than asked, e.g. 12 of 30, and then only the first 12
        // admissible cells are eaten.
        int allowed = pw.budget.take(now, ok.length);
        if (allowed <= 0) return 0;
        if (allowed < ok.length) ok = Arrays.copyOf(ok, allowed);
        bitten.add(r, ok);
        VisceralNetwork.sendToTrackers(t, SandPowerPacket.bite(
                (byte) 5, t.getId(), p.getId(), r.ordinal(), ok));
        // Throttled bite sound.
        if (now - pw.lastHiss > 6) {
            pw.lastHiss = now;
            t.level().playSound(null, t.getX(), t.getY() + t.getBbHeight() * 0.3, t.getZ(),
                    SoundEvents.SAND_STEP, SoundSource.PLAYERS, 0.35f, 0.8f);
        }
        // Severing runs before the mask is saved, so the cells that sever() adds are persisted
        // too.
        if (r.isLimb() && SandGnaw.cutThrough(r, bitten.of(r), present)) sever(t, r, bitten, present);
        t.getPersistentData().putLongArray(NBT_BITTEN, bitten.bits());
        eaten(p, pw, ok.length);
        // Records this eater for the once-a-second eaten-to-death sweep.
        BITER.put(t, p);
        // Immediate check after the bite; the sweep covers later changes.
        if (eatenToDeath(t, bitten)) dissolvedToDeath(p, t);
        return ok.length;
    }

    /** Last player to bite each living victim, for the periodic eaten-to-death sweep. */
    private static final Map<Entity, ServerPlayer> BITER = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Whether so much of the victim is eaten or lost that it dies. */
    static boolean eatenToDeath(LivingEntity t, SandBite.Bitten bitten) {
        // Decided by SandGnaw.fatal from the per-region counts of goneBy.
        return SandGnaw.fatal(goneBy(t, bitten));
    }

    /**
     * Goes through bitten(), so it creates an empty mask for a victim that has none.
     */
    public static int[] goneForTests(LivingEntity t) { return goneBy(t, bitten(t)); }

    /** Voxels gone per region: eaten cells, plus the cells above the cut of a cut limb; lost limbs count whole. */
    static int[] goneBy(LivingEntity t, SandBite.Bitten bitten) {
        int[] gone = new int[BodyRegion.values().length];
        int lost = Combat.lostLimbs(t);
        for (BodyRegion r : BodyRegion.values()) {
            int n = SandBody.voxels(r);
            // A lost limb counts all of its voxels, whatever its mask holds.
            if (r.isLimb() && (lost & r.bit()) != 0) { gone[r.ordinal()] = n; continue; }
            // Works on a clone so the stored mask is not changed.
            BitSet g = (BitSet) bitten.of(r).clone();
            if (r.isLimb()) {
                int ny = SandBody.dims(r)[1];
                int keep = (int) Math.floor(ny * LimbCut.remaining(Combat.cutLevel(t, r)) + 1e-6);
                // Cells at or above the kept layer count are counted as gone. Example: 12 layers
                // at half remaining keeps 6, so layers 6 to 11 count.
                for (int c = 0; c < n; c++) if (SandBody.cj(r.ordinal(), c) >= keep) g.set(c);
            }
            // The count is the union, so a cell both eaten and cut off counts once.
            gone[r.ordinal()] = g.cardinality();
        }
        return gone;
    }

    /**
     * A spear bite: picks the region whose box is nearest the hit point and eats a patch around it. Returns the
     * number of cells eaten.
     */
    public static int spearBite(ServerPlayer p, LivingEntity t, Vec3 at) {
        // Unlike touched, this path has no reach check and draws nothing from the eater's bite
        // budget.
        if (!t.isAlive() || !biteable(p, t)) return 0;
        double[] m = SandForm.modelPoint(t, at);
        BodyRegion r = BodyRegion.TORSO;
        double best = Double.MAX_VALUE;
        // Distance from the model point to each region box, clamped to zero inside the box. Strict
        // less-than keeps the first region on ties, starting from the torso.
        for (BodyRegion c : BodyRegion.values()) {
            float[] b = SandBody.BOXES[c.ordinal()];
            double dx = m[0] - Math.max(b[0], Math.min(b[3], m[0]));
            double dy = m[1] - Math.max(b[1], Math.min(b[4], m[1]));
            double dz = m[2] - Math.max(b[2], Math.min(b[5], m[2]));
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) { best = d; r = c; }
        }
        var bitten = bitten(t);
        int present = present(t, r, bitten);
        // Eaten cells and the layers no longer present are off limits for the patch.
        BitSet gone = (BitSet) bitten.of(r).clone();
        for (int c = 0; c < SandBody.voxels(r); c++) if (SandBody.cj(r.ordinal(), c) >= present) gone.set(c);
        // Eats a patch of radius 3 around the point mapped onto the chosen part, skipping the gone
        // cells.
        int[] ok = SandKitRules.patch(SandBody.dims(r), SandBody.onPart(r, m[0], m[1], m[2]), 3.0, gone);
        if (ok.length == 0) return 0;
        Power pw = power(p);
        bitten.add(r, ok);
        VisceralNetwork.sendToTrackers(t, SandPowerPacket.bite(
                (byte) 5, t.getId(), p.getId(), r.ordinal(), ok));
        if (r.isLimb() && SandGnaw.cutThrough(r, bitten.of(r), present)) sever(t, r, bitten, present);
        t.getPersistentData().putLongArray(NBT_BITTEN, bitten.bits());
        eaten(p, pw, ok.length);
        BITER.put(t, p);
        if (eatenToDeath(t, bitten)) dissolvedToDeath(p, t);
        return ok.length;
    }

    /**
     * Heals the entity of bites and holes: drops the eaten mask and the stored holes and sends empty masks to the
     * trackers.
     */
    public static void mended(LivingEntity e) {
        // Server only; clients only learn of the change from the packets.
        if (e.level().isClientSide()) return;
        // Counts a stored mask that was never loaded into BITTEN.
        boolean had = BITTEN.containsKey(e) || e.getPersistentData().contains(NBT_BITTEN);
        if (had) {
            BITTEN.remove(e);
            e.getPersistentData().remove(NBT_BITTEN);
            // A fresh Bitten supplies the empty mask that clears clients.
            VisceralNetwork.sendToTrackers(e, SandPowerPacket.mended(e.getId(), new SandBite.Bitten().bits()));
        }
        Power pw = existing(e);
        if (pw != null && pw.holes.total() > 0) {
            // Clears the regrowing holes and the permanent ones restored from NBT, then removes
            // their stored copy.
            pw.holes.clearAll();
            pw.holes.restoreForGood(null);
            e.getPersistentData().remove(NBT_BLASTED);
            VisceralNetwork.sendToTrackers(e, SandPowerPacket.lost(e.getId(), pw.holes.bits(), false, 0, 0, 0));
        }
    }

    /**
     * Cuts a limb that is eaten through, when limb loss applies, and marks the severed cells below the present
     * layers as eaten.
     */
    private static void sever(LivingEntity t, BodyRegion r, SandBite.Bitten bitten, int present) {
        // Proceeds only when the bitten level is below the current cut level, and when limb loss
        // is enabled for the target, its adjustment and the config.
        int level = bitten.limbLevel(r);
        if (level >= Combat.cutLevel(t, r) || !Combat.affected(t)
                || !AdjustmentStore.limbLoss(t) || !VisceralConfig.setting(VisceralConfig.COMMON.limbLoss)) return;
        // A mob losing a leg is crippled before cutLimb runs, even if the cut then does not
        // happen.
        if (r.isLeg() && t instanceof Mob mob)
            if (!Crippled.isCrippled(mob) && Knockdowns.mayGoDown(mob)) Crippled.cripple(mob, -1);
        // If cutLimb reports no cut, the mask is left alone.
        if (!Combat.cutLimb(t, r, level)) return;
        BitSet off = SandGnaw.severed(r, bitten.of(r));
        int p = r.ordinal();
        // Marks as eaten only the severed cells in layers that were still present.
        for (int c = off.nextSetBit(0); c >= 0; c = off.nextSetBit(c + 1))
            if (SandBody.cj(p, c) < present) bitten.of(r).set(c);
    }

    /** Kills a victim eaten to death, credited to the eater. */
    private static void dissolvedToDeath(ServerPlayer p, LivingEntity t) {
        // A victim that is already dead is left alone, so the immediate check and the sweep cannot
        // kill it twice.
        if (!t.isAlive()) return;
        // The eater is set as the last attacker before death, so the kill is credited to it.
        t.setLastHurtByPlayer(p);
        t.setLastHurtByMob(p);
        // A player victim first gets Dying.finalBlow; health is then set to 0 and die() runs with
        // the bite source.
        if (t instanceof ServerPlayer victim) Dying.finalBlow(victim);
        DamageSource source = source(p.serverLevel(), p);
        t.setHealth(0F);
        t.die(source);
    }

    // ----- dead-body bites -----

    /**
     * A bite on a dead body: like {@link #touched}, but the mask lives in {@link #DEAD_BITTEN}, an eaten-through
     * limb is marked lost on the body record, and the body is forgotten once enough of it is eaten.
     */
    public static int touchedDead(ServerPlayer p, int id, int region, int[] cells) {
        if (region < 0 || region >= BodyRegion.values().length || cells == null || cells.length == 0 || !eating(p)) return 0;
        ServerLevel level = p.serverLevel();
        SharedBodies.Body b = SharedBodies.body(level, id);
        // The body must exist, have a record, be edible by this player and be within 6 blocks.
        if (b == null || b.record == null || !eatable(p, b.record) || b.at().distanceTo(p.position()) > 6) return 0;
        BodyRegion r = BodyRegion.values()[region];
        BodyRecord record = b.record;
        // A lost limb has no layers left; a cut one only those below the cut.
        int present = SandBody.dims(r)[1];
        // Presence comes from the body record's lost bits and packed cut levels instead of the
        // live Combat state.
        if (r.isLimb()) present = (record.lost & r.bit()) != 0 ? 0
                : (int) Math.floor(present * LimbCut.remaining(LimbCut.level(record.cuts, r.limbIndex())) + 1e-6);
        // The mask starts empty on the first bite of a body.
        var bitten = DEAD_BITTEN.computeIfAbsent(b, k -> new SandBite.Bitten());
        int[] ok = SandGnaw.admissible(r, cells, bitten.of(r), present);
        Power pw = power(p);
        long now = level.getGameTime();
        // Shares the eater's budget with living bites, so both kinds of bite draw on one rate
        // limit.
        int allowed = pw.budget.take(now, ok.length);
        if (allowed <= 0) return 0;
        if (allowed < ok.length) ok = Arrays.copyOf(ok, allowed);
        bitten.add(r, ok);
        // Stamps the record with the time of its last bite.
        record.touchedAt = now;
        // Sent by distance to the body's position rather than to entity trackers.
        sendNear(level, id, SandEatPacket.deadEaten(id, p.getId(), r.ordinal(), ok));
        if (now - pw.lastHiss > 6) {
            pw.lastHiss = now;
            Vec3 at = b.at();
            level.playSound(null, at.x, at.y + 0.3, at.z, SoundEvents.SAND_STEP,
                    SoundSource.PLAYERS, 0.35f, 0.8f);
        }
        // A limb eaten through is lost and its cut level reset.
        if (r.isLimb() && SandGnaw.joinedLayers(r, bitten.of(r)) == 0) {
            // Marks the limb lost and re-packs all four limb cut levels with this limb's set to 0.
            record.lost |= r.bit();
            int[] levels = new int[4];
            for (int i = 0; i < 4; i++) levels[i] = LimbCut.level(record.cuts, i);
            levels[r.limbIndex()] = 0;
            record.cuts = LimbCut.pack(levels);
        }
        eaten(p, pw, ok.length);
        // Enough eaten: the body is forgotten along with its mask.
        if (bitten.total() >= 1414.3999999999999) {
            SharedBodies.forget(level, id);
            DEAD_BITTEN.remove(b);
        }
        return ok.length;
    }

    /**
     * Whether the player may bite this dead body: not a body still driven by a form or ropes, a player's body
     * only with PvP allowed and never one's own, and no boss.
     */
    static boolean eatable(ServerPlayer p, BodyRecord r) {
        // Bodies still driven by a form or held by ropes cannot be eaten.
        if (r.form >= 0 || r.ropes > 0) return false;
        // A body with a player profile needs PvP on and must not be the eater's own.
        if (r.profileId != null) {
            if (p.getServer() == null || !p.getServer().isPvpAllowed()) return false;
            if (p.getUUID().equals(r.profileId)) return false;
        }
        // An unparsable type string leaves et null, and the body counts as edible.
        ResourceLocation type = ResourceLocation.tryParse(r.type);
        EntityType<?> et = type == null ? null
                : BuiltInRegistries.ENTITY_TYPE.get(type);
        return et == null || !et.is(Tags.EntityTypes.BOSSES);
    }

    /** Sends to the players within 96 blocks of the body, or to all players of the level when it is unknown. */
    private static void sendNear(ServerLevel level, int id, Object packet) {
        // Packets go to players within 96 blocks, compared on squared distance; a body that is no
        // longer found is sent to every player in the level.
        SharedBodies.Body b = SharedBodies.body(level, id);
        Vec3 at = b == null ? null : b.at();
        for (ServerPlayer pl : level.players()) {
            if (at == null || pl.distanceToSqr(at) <= 96.0 * 96.0)
                VisceralNetwork.sendTo(pl, packet);
        }
    }

    /**
     * Feeds eaten voxels to the eater, split by {@link SandAppetite#split}: one share fills holes, one mends
     * glass, and the rest, with whatever glass could not take, goes to the growth bonus.
     */
    static void eaten(LivingEntity p, Power pw, int voxels) {
        // Zero or negative amounts do nothing, not even the sound.
        if (voxels <= 0) return;
        pw.eatenTotal += voxels;
        SandBody body = SandForm.body(p);
        int glass = body == null ? 0 : body.totalGlass();
        // SandAppetite.split divides the voxels using the current hole count and the glass in the
        // body; an eater without a sand body counts 0 glass.
        SandAppetite.Split split = SandAppetite.split(voxels, pw.holes.total(), glass);
        // Filled holes are sent at once and the dirty flag is cleared, so the coalesced sync does
        // not repeat them.
        if (split.lost() > 0 && pw.holes.fill(split.lost()) > 0) {
            pw.lostDirty = false; pw.lostSentAt = p.level().getGameTime();
            VisceralNetwork.sendToTrackers(p, SandPowerPacket.lost(p.getId(), pw.holes.bits(), false, 0, 0, 0));
        }
        int mended = split.glass() > 0 ? SandForm.mendGlass(p, split.glass()) : 0;
        // Glass share not mended goes to the bonus, e.g. a glass share of 10 with 4 mended adds 6
        // on top of the bonus share.
        pw.bonus += split.bonus() + (split.glass() - mended);
        // The place sound plays on every feeding that gets past the early return.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SAND_PLACE, SoundSource.PLAYERS, 0.5f, 1.2f);
    }

    /**
     * Eating while lying, throttled by a token bucket that refills at {@link #LYING_PER_SECOND} up to
     * {@link #LYING_BURST}.
     *
     * @return how many voxels were eaten
     */
    public static int ateLying(ServerPlayer p, int voxels) {
        if (voxels <= 0 || !eating(p)) return 0;
        Power pw = power(p);
        long now = p.level().getGameTime();
        // Refills by elapsed ticks over 20 times 120 per second, e.g. 10 ticks adds 60 tokens, up
        // to the 400-token cap. Negative elapsed time adds nothing.
        pw.lyingTokens = Math.min(LYING_BURST, pw.lyingTokens + Math.max(0, now - pw.lyingAt) / 20.0 * LYING_PER_SECOND);
        pw.lyingAt = now;
        // Only whole tokens are spent; the fraction carries over to the next call.
        int take = (int) Math.min(voxels, Math.floor(pw.lyingTokens));
        if (take <= 0) return 0;
        pw.lyingTokens -= take;
        eaten(p, pw, take);
        return take;
    }

    /** Feeds voxels to any living entity as if it had eaten them. */
    public static void feed(LivingEntity p, int voxels) {
        // Creates power state for the entity if it has none, so any living entity can accumulate a
        // bonus.
        eaten(p, power(p), voxels);
    }

    /** Total voxels the entity has eaten; 0 without power state. */
    public static long eatenTotal(Entity e) {
        Power p = existing(e);
        return p == null ? 0 : p.eatenTotal;
    }

    // ----- tracking sync + persistence -----

    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        // Only a clone that is not a death, such as a return from the End, carries the power state
        // over; after a death the player starts fresh.
        if (!event.isWasDeath()) EntityKeys.move(POWERS, event.getOriginal(), event.getEntity());
    }

    /** Drops all state when the server stops. */
    @SubscribeEvent public static void onStopping(ServerStoppingEvent event) { POWERS.clear(); BITTEN.clear(); DEAD_BITTEN.clear(); BITER.clear(); }

    /** Sends holes, scale and eaten mask to a player who starts tracking the entity. */
    @SubscribeEvent public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only server players tracking living entities are handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity e) || e.level().isClientSide()) return;
        Power pw = existing(e);
        if (pw != null) {
            if (pw.holes.total() > 0)
                VisceralNetwork.sendTo(player, SandPowerPacket.lost(e.getId(), pw.holes.bits(), false, 0, 0, 0));
            // Replays the last sent scale, matching what the other trackers hold.
            if (pw.sentScale != 1.0) VisceralNetwork.sendTo(player, SandPowerPacket.bonus(e.getId(), pw.sentScale));
        }
        // Avoids creating an empty mask for entities that never had one.
        if (BITTEN.containsKey(e) || e.getPersistentData().contains(NBT_BITTEN)) {
            var b = bitten(e);
            if (b.total() > 0)
                VisceralNetwork.sendTo(player, SandPowerPacket.holes(e.getId(), b.bits()));
        }
    }

    /** Sends a logging-in player their own stored eaten mask. */
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players with a stored mask get the packet, and only when the mask is not empty.
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.getPersistentData().contains(NBT_BITTEN)) return;
        var b = bitten(p);
        if (b.total() > 0) VisceralNetwork.sendTo(p, SandPowerPacket.holes(p.getId(), b.bits()));
    }

    /** Restores the stored eaten mask and blast holes of an entity joining a server level. */
    @SubscribeEvent public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity e)) return;
        // Loading early lets bitten() cache the stored mask, and power() restore the blast holes
        // so upkeep starts ticking them.
        if (e.getPersistentData().contains(NBT_BITTEN)) bitten(e);
        if (e.getPersistentData().contains(NBT_BLASTED)) power(e);
    }

    /** Death drops the power state; players also lose their eaten mask. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide() || event.isCanceled()) return;
        Power pw = existing(e);
        if (pw != null) {
            // The hammer is dissolved before the state goes away.
            if (e instanceof ServerPlayer p) SandHammer.dissolve(p, pw, true);
            POWERS.remove(e);
        }
        // Only players lose their eaten mask and its stored copy here.
        if (e instanceof Player) {
            BITTEN.remove(e);
            e.getPersistentData().remove(NBT_BITTEN);
        }
    }
}
