/*
 * Cancels the death of a server-side player or mob under active Perma-Mend and turns it into a
 * staged wreck instead. A blow recorded by noteBlow in the same tick picks a WreckPlan, which may
 * throw the head as a MendCore, take the torso and remove limbs while the body is knocked down.
 * Each body's Wreck lives in WRECKS and moves one step per call of tick: it flies and lands the
 * core, moves the body to the landing spot, then regrows head, torso and limbs at timed intervals
 * before letting the body up. The weak, synchronized maps are emptied per body by end and all at
 * once on server stop. Mobs that keep taking trap damage past a limit are moved to a nearby dry
 * spot or lose the serum, and new viewers are sent the wreck in progress.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.DownedFalls;
import dev.tomer.visceral.hit.GoLimp;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.mixin.LivingEntityAccessor;
import dev.tomer.visceral.net.MendBodyPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityLeaveLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingConversionEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingUseTotemEvent;
import dev.tomer.visceral.platform.event.entity.living.MobEffectEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a Perma-Mend body from dying: the death is cancelled, the body is wrecked according
 * to the blow that killed it, and then it regrows in stages — head, torso, limbs — before it
 * gets back up.
 *
 * @see PermaMend
 * @see SerumUpkeep
 * @see MendCore
 * @see MendBodyPacket
 */
public final class PermaWreck {

    public static final float FLOOR = 1f;

    /** How long a body stays down when the blow takes nothing from it. */
    static final int PLAIN_DOWN = 50;

    /** Ticks before the head grows back. */
    static final int HEAD_AFTER = 50;

    /** Ticks before the torso grows back. */
    static final int TORSO_AFTER = 50;

    /** Ticks before the missing limbs grow back. */
    static final int LIMBS_AFTER = 50;

    /** Ticks before the body gets up. */
    static final int UP_AFTER = 50;

    /** How long a wrecked body on the ground stays down. */
    static final int REGROW_DOWN = 240;

    /** Horizontal radius around a landed core within which position reports are accepted. */
    static final double PIN_SLACK = 3.0;

    /** How long after the core lands that reports far from it are ignored. */
    static final int PIN_TICKS = 60;

    /** Longest gap between trap hits that still counts as one stretch of being stuck. */
    static final int STUCK_GAP = 80;

    /** How far a rescue may move a stuck mob. */
    static final int RESCUE_RANGE = 8;

    // Stages of a wreck, in order.

    /** The head is still flying. */
    static final int FLYING = 0;

    /** Waiting for the head to grow back. */
    static final int HEAD = 1;

    /** Waiting for the torso to grow back. */
    static final int TORSO = 2;

    /** Waiting for the limbs to grow back. */
    static final int LIMBS = 3;

    /** Whole again, waiting to get up. */
    static final int UP = 4;

    /** The state of one wrecked body. */
    static final class Wreck {

        // 0 while the head is on.
        byte head;

        /**
         * Whether the torso is missing; wreck sets it only alongside a thrown or earlier core, and
         * the TORSO stage clears it.
         */
        boolean torso;

        /**
         * Game tick the current stage began; tick compares now minus this against the *_AFTER
         * delays.
         */
        long stageAt;

        /**
         * One of FLYING through UP; next simply increments it, so these constants must stay
         * consecutive and in this order.
         */
        int stage;

        /** The head while it is flying or lying where it landed, else {@code null}. */
        @Nullable
        MendCore core;

        /** When the core landed, {@code -1} until it has. */
        long landedAt = -1;
    }

    /** A blow noted just before the death it caused. */
    private record Blow(long tick, HitInfo hit, @Nullable BodyRegion region, boolean halved,
                        boolean beheaded) {}

    /** Bodies currently being wrecked and regrown. */
    private static final Map<Entity, Wreck> WRECKS = Collections.synchronizedMap(EntityKeys.weakMap());

    /** The blows driving the current death, read once when it lands. */
    private static final Map<Entity, Blow> BLOWS = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Per mob: first and latest tick of the current stretch of trap damage. */
    private static final Map<Entity, long[]> STUCK = Collections.synchronizedMap(EntityKeys.weakMap());

    private PermaWreck() {}

    /** Whether Perma-Mend keeps this body alive through damage from this source. */
    public static boolean holdsOn(LivingEntity e, DamageSource source) {
        // Only server-side players and mobs qualify, and spectators never do, so no wreck state is
        // ever built on the client.
        if (e.level().isClientSide() || !(e instanceof Player || e instanceof Mob)
                || e instanceof Player p && p.isSpectator()) {
            return false;
        }
        // All must hold, so damage tagged BYPASSES_INVULNERABILITY always goes through and can
        // still kill.
        return PermaMend.active(e) && SyringeSwitch.on() && undying()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** The undying setting; on while the config is not loaded yet. */
    private static boolean undying() {
        // Reading the config before it loads throws IllegalStateException; catching it makes
        // holdsOn default to keeping bodies alive.
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.permaMendUndying);
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    // ── Test hooks ─────────────────────────────────────────────────────────────────────

    private static final Map<Entity, Vec3> THROW_FOR_TESTS = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Volatile so an override set from a test thread is seen by the server thread; null means the
     * config value is used.
     */
    @Nullable
    private static volatile Integer stuckForTests;

    /** Pin the next throw of this body's head to an exact velocity. Test-only. */
    public static void throwForTests(LivingEntity e, Vec3 vel) {
        // Kept in a weak map, so the entry goes away with the entity; wreck reads it only when a
        // head actually flies.
        THROW_FOR_TESTS.put(e, vel);
    }

    /** Override the stuck limit in ticks, or clear the override with {@code null}. Test-only. */
    public static void stuckTicksForTests(@Nullable Integer ticks) {
        stuckForTests = ticks;
    }

    /**
     * The test override wins; otherwise config seconds become ticks, e.g. 30 seconds gives 600,
     * and 600 is also returned while the config is not loaded. Zero or less turns the stuck check
     * off in onDamage.
     */
    private static int stuckTicks() {
        Integer forced = stuckForTests;
        if (forced != null) return forced;
        try {
            int seconds = VisceralConfig.setting(VisceralConfig.COMMON.permaMendMobStuckSeconds);
            return seconds * 20;
        } catch (IllegalStateException notLoaded) {
            return 600;
        }
    }

    // ── Queries ────────────────────────────────────────────────────────────────────────

    /** Is this body currently being wrecked and regrown? */
    public static boolean wrecked(Entity e) {
        // The isEmpty check skips the map lookup entirely when nothing is wrecked, which is the
        // common case.
        return !WRECKS.isEmpty() && WRECKS.containsKey(e);
    }

    /** The missing head as sent in {@link MendBodyPacket}, {@code 0} for whole. */
    public static byte head(Entity e) {
        var w = WRECKS.get(e);
        return w == null ? 0 : w.head;
    }

    /**
     * True only while a wreck exists and records the torso as missing.
     */
    public static boolean torsoGone(Entity e) {
        var w = WRECKS.get(e);
        return w != null && w.torso;
    }

    /** The head while it flies or lies where it landed. */
    @Nullable
    public static MendCore core(Entity e) {
        var w = WRECKS.get(e);
        return w == null ? null : w.core;
    }

    /**
     * The current stage: {@link #FLYING}/{@link #HEAD}/{@link #TORSO}/{@link #LIMBS}/{@link #UP},
     * or {@code -1} when the body is not wrecked.
     */
    public static int stage(Entity e) {
        var w = WRECKS.get(e);
        return w == null ? -1 : w.stage;
    }

    /**
     * Should a reported position be ignored? Right after the core lands, the body has just been
     * moved to it, so reports farther than {@link #PIN_SLACK} from the landing spot are stale.
     */
    public static boolean ignoresReport(Entity e, Vec3 at) {
        // Applies only for PIN_TICKS after landing and only horizontally: with a landing spot at x
        // 10, z 10 and a report at x 13, z 12, 9 + 4 = 13 exceeds 9, so it is ignored whatever its
        // height.
        var w = WRECKS.isEmpty() ? null : WRECKS.get(e);
        if (w == null || w.core == null || !w.core.landed || w.landedAt < 0
                || e.level().getGameTime() - w.landedAt > PIN_TICKS) {
            return false;
        }
        var g = w.core.ground();
        double dx = at.x - g.x, dz = at.z - g.z;
        return dx * dx + dz * dz > PIN_SLACK * PIN_SLACK;
    }

    // ── Beginning a wreck ──────────────────────────────────────────────────────────────

    /** Record the blow that is about to kill this body, so the wreck can follow it. */
    public static void noteBlow(LivingEntity e, HitInfo hit, @Nullable BodyRegion region, boolean halved,
            boolean beheaded) {
        // Stamped with the current game tick; wreck discards the blow unless the death happens in
        // that same tick.
        BLOWS.put(e, new Blow(e.level().getGameTime(), hit, region, halved, beheaded));
    }

    /** Suppress death first, then wreck the body. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        var e = event.getEntity();
        // A death that another listener already cancelled is left alone.
        if (event.isCanceled()) return;
        if (!holdsOn(e, event.getSource())) return;

        // Cancelling first and lifting health to 1 keeps the body alive before the wreck runs,
        // whatever happens inside it.
        event.setCanceled(true);
        e.setHealth(1f);

        LogOnce.guard("a Perma-Mend body torn up", () -> wreck(e, event.getSource()));
    }

    /** Wreck a body that blew itself up, as an explosion of the given power. */
    public static void blownUp(LivingEntity e, float power) {
        // An explosion source with the body as both direct and causing entity, so holdsOn judges
        // it like any explosion; if that damage would not be held, nothing happens.
        var source = e.damageSources().explosion(e, e);
        if (!holdsOn(e, source)) return;
        var mid = e.getBoundingBox().getCenter();
        // Damage scales with power, e.g. power 3 gives 14 × 3 + 1 = 43.
        float damage = 14f * power + 1f;
        // Recorded for this tick with an upward direction from the box centre and no region, so
        // wreck finds it right away; no death event exists to cancel here.
        BLOWS.put(e, new Blow(e.level().getGameTime(), new HitInfo(mid, new Vec3(0, 1, 0), mid,
                HitKind.EXPLOSION, PartHint.NONE, damage, 0f, 0f), null, false, false));
        e.setHealth(1f);
        LogOnce.guard("a Perma-Mend creeper going off", () -> wreck(e, source));
    }

    /** Catch mobs whose health reached zero without a death event. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        var e = event.getEntity();
        // !(health > 0) also catches NaN health; the accessor check skips bodies already flagged
        // dead.
        if (!(e.getHealth() > 0f) && e instanceof Mob && !e.level().isClientSide() && !e.isRemoved()
                && !((LivingEntityAccessor) e).visceral$dead() && holdsOn(e, e.damageSources().generic())) {
            e.setHealth(1f);
            // Resetting deathTime restarts the death counter so the mob does not go on dying; a
            // body already mid-wreck is left to its sequence.
            e.deathTime = 0;
            if (!wrecked(e)) knockDown(e, PLAIN_DOWN);
        }
    }

    // ── Replacing the body ─────────────────────────────────────────────────────────────

    /** Carry the serum across a conversion. */
    @SubscribeEvent
    public static void onConverted(LivingConversionEvent.Post event) {
        var from = event.getEntity();
        var to = event.getOutcome();
        // had gives the serum instance the old entity carried, or null; the new entity gets a copy
        // only if it has no serum of its own.
        var regen = SerumUpkeep.had(from, ChemEffects.REGEN_SERUM.get());
        if (!from.level().isClientSide() && regen != null && to != null
                && !to.hasEffect(Effects.ref(ChemEffects.REGEN_SERUM.get()))) {
            to.addEffect(new MobEffectInstance(regen));
        }
    }

    // ── No totems ──────────────────────────────────────────────────────────────────────

    /** A body Perma-Mend holds on to does not spend a totem. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTotem(LivingUseTotemEvent event) {
        // Cancelled under the same rule as deaths, so the totem is not consumed for damage that
        // would be held anyway.
        if (holdsOn(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    // ── The wreck sequence ─────────────────────────────────────────────────────────────

    /** Wreck the body according to the blow noted this tick, if any. */
    static void wreck(LivingEntity e, DamageSource source) {
        long now = e.level().getGameTime();
        // A blow from an earlier tick did not cause this death.
        var b = BLOWS.remove(e);
        if (b != null && b.tick != now) b = null;

        // Limbs are only lost when combat applies to this entity and limb loss is enabled in the
        // config.
        boolean gore = Combat.affected(e) && VisceralConfig.setting(VisceralConfig.COMMON.limbLoss);

        // No fresh blow means WreckPlan.HELD; otherwise the plan comes from the blow's kind,
        // region and damage against max health.
        var plan = b == null ? WreckPlan.HELD
                : WreckPlan.of(b.hit.kind(), b.region, b.hit.damage(), e.getMaxHealth(),
                        b.halved, b.beheaded, gore);

        // A plan that does not put the body down leaves it standing at health 1.
        if (!plan.down()) return;

        var was = WRECKS.get(e);
        // Nothing taken: knock down for PLAIN_DOWN only when no wreck is running, so an ongoing
        // sequence keeps its own hold.
        if (plan.takesNothing()) {
            if (was == null) knockDown(e, PLAIN_DOWN);
            return;
        }

        // An existing Wreck is reused, so a second death mid-sequence adds to the damage already
        // there.
        var w = WRECKS.computeIfAbsent(e, k -> new Wreck());
        // A head can only be thrown while it is on and no earlier one is still flying.
        boolean headOn = w.head == 0 && (w.core == null || w.core.landed);

        Vec3 throwVel = Vec3.ZERO;
        boolean flies = headOn && plan.head() != 0;
        if (flies) {
            var forced = THROW_FOR_TESTS.isEmpty() ? null : THROW_FOR_TESTS.get(e);
            // A pinned test velocity replaces the launch, which otherwise comes from the blow's
            // direction and damage, with explosions flagged.
            throwVel = forced != null ? forced
                    : MendCore.launch(b.hit.direction(), b.hit.damage(),
                            b.hit.kind() == HitKind.EXPLOSION, e.getRandom());
            // The core starts at eye height; landedAt is reset so ignoresReport waits for this new
            // landing.
            w.core = new MendCore(e.getEyePosition(), throwVel);
            w.landedAt = -1;
            w.head = plan.head();
        }
        else if (plan.head() != 0 && w.head != 0) w.head = (byte) Math.max(w.head, plan.head());
        // The torso only goes along with a head that is or was thrown.
        w.torso |= plan.torso() && (flies || w.core != null);
        // FLYING only while a core is airborne, else HEAD; HEAD passes straight to TORSO when the
        // head is on.
        w.stage = w.core != null && !w.core.landed ? FLYING : HEAD;
        w.stageAt = now;
        // A flying body is held down for 340 ticks, longer than REGROW_DOWN; land then resets the
        // hold to REGROW_DOWN.
        knockDown(e, w.stage == FLYING ? 340 : REGROW_DOWN);

        // The left flag goes out only with a flying head; without one, the throw velocity sent is
        // zero.
        VisceralNetwork.sendToTrackers(e, MendBodyPacket.wreck(e.getId(), w.head, w.torso, true,
                flies && plan.left(), throwVel.x, throwVel.y, throwVel.z));

        // Limbs whose bits are set in the plan are removed after the packet is sent.
        for (var r : BodyRegion.values()) {
            if (r.isLimb() && (plan.limbs() & r.bit()) != 0) Combat.removeLimb(e, r);
        }
        e.level().playSound(null, e.getX(), e.getY() + 1, e.getZ(),
                SoundEvents.SLIME_SQUISH, SoundSource.NEUTRAL, 1f, 0.6f);
    }

    /** Put the body down for the given ticks, unless it is in water, lava or riding. */
    private static void knockDown(LivingEntity e, int ticks) {
        // In water, lava or riding, the body is not put down at all.
        if (e.isInWater() || e.isInLava() || e.isPassenger()) return;
        if (e instanceof ServerPlayer p) Knockdowns.holdDown(p, ticks);
        else if (e instanceof Mob mob) {
            // An already-downed mob has its hold set to the new length; otherwise it is downed
            // only if Knockdowns allows it.
            if (Knockdowns.isDowned(mob)) {
                Knockdowns.holdDown(mob, ticks);
            }
            else if (Knockdowns.canKnockDown(mob)) {
                Knockdowns.down(mob, ticks, null, 0);
            }
        }
    }

    // ── The stages ─────────────────────────────────────────────────────────────────────

    /** Advance the sequence and report whether one is running. */
    static boolean tick(LivingEntity e) {
        var w = WRECKS.get(e);
        if (w == null) return false;
        long now = e.level().getGameTime();
        // Ticks spent in the current stage, compared against that stage's delay.
        long since = now - w.stageAt;
        switch (w.stage) {
            case FLYING -> {
                var c = w.core;
                // A missing or already-landed core skips to HEAD; otherwise step moves it and
                // returns true once it lands, and while it flies its position goes to trackers on
                // every call.
                if (c == null || c.landed) {
                    w.stage = HEAD;
                    w.stageAt = now;
                } else if (c.step(e.level(), e)) {
                    land(e, w, now);
                } else {
                    VisceralNetwork.sendToTrackers(e, MendBodyPacket.core(e.getId(), w.head, w.torso,
                            false, c.pos.x, c.pos.y, c.pos.z));
                }
            }

            case HEAD -> {
                // An intact head skips to TORSO without resetting stageAt, so TORSO's delay counts
                // from when HEAD began; e.g. torso gone, head on: the torso regrows 50 ticks after
                // HEAD started.
                if (w.head == 0) w.stage = TORSO;
                else if (since >= HEAD_AFTER) {
                    w.head = 0;
                    // Part 2 is the head bit, the same packing end uses.
                    next(e, w, now, (byte) 2);
                }
            }

            case TORSO -> {
                // With the torso present, LIMBS likewise inherits the old stageAt.
                if (!w.torso) w.stage = LIMBS;
                else if (since >= TORSO_AFTER) {
                    w.torso = false;
                    next(e, w, now, (byte) 1);
                }
            }

            case LIMBS -> {
                // Limbs count as missing if any are lost or any cut is not whole.
                boolean missing = Combat.lostLimbs(e) != 0
                        || Combat.cutsPacked(e) != LimbCut.PACKED_WHOLE;
                // Nothing to regrow: go straight to UP with a fresh clock.
                if (!missing) { w.stage = UP; w.stageAt = now; }
                else if (since >= LIMBS_AFTER) {
                    Combat.regrow(e);
                    next(e, w, now, (byte) 4);
                }
            }

            // Covers UP and any other stage value.
            default -> {
                if (since >= UP_AFTER) {
                    // Removed first, so wrecked is already false when the hold ends.
                    WRECKS.remove(e);

                    // Let the body up, unless a player is lying limp for another reason.
                    if (Knockdowns.isDowned(e)) {
                        // A player lying limp through GoLimp stays down; anyone else has the hold
                        // cut to zero.
                        if (!(e instanceof ServerPlayer p) || !GoLimp.limp(p))
                            Knockdowns.shorten(e, 0);
                    }
                }
            }
        }
        return true;
    }

    /** End the flight and move the body to where the head landed. */
    private static void land(LivingEntity e, Wreck w, long now) {
        var c = w.core;
        if (c == null) return;
        // A head value of 1 clears on landing, so HEAD passes at once to TORSO; any other nonzero
        // value waits out HEAD_AFTER.
        if (w.head == 1) w.head = 0;
        w.landedAt = now;
        w.stage = HEAD;
        w.stageAt = now;
        // The body is moved to the core's ground spot before trackers hear of the landing.
        moveTo(e, c.ground());
        VisceralNetwork.sendToTrackers(e, MendBodyPacket.core(e.getId(), w.head, w.torso, true,
                c.pos.x, c.pos.y, c.pos.z));
        knockDown(e, REGROW_DOWN);
        e.level().playSound(null, c.pos.x, c.pos.y, c.pos.z, SoundEvents.SLIME_SQUISH_SMALL,
                SoundSource.NEUTRAL, 0.8f, 0.8f);
    }

    /**
     * Move the body to the given spot, raised in quarter blocks until it fits. Players are
     * teleported through their connection so the client follows.
     */
    static void moveTo(LivingEntity e, Vec3 at) {
        var to = at;
        // Tries nine heights from 0 to 2 blocks in quarter steps (8 × 0.25 = 2); if none fits, the
        // unraised spot is used.
        for (int up = 0; up <= RESCUE_RANGE; up++) {
            var q = at.add(0, up * 0.25, 0);
            if (e.level().noCollision(e, e.getBoundingBox().move(q.subtract(e.position())))) {
                to = q; break;
            }
        }
        if (e instanceof ServerPlayer p) {
            // Without a connection, teleportTo is used instead.
            if (p.connection != null) {
                p.connection.teleport(to.x, to.y, to.z, p.getYRot(), p.getXRot(),
                        EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
            } else {
                p.teleportTo(to.x, to.y, to.z);
            }
            DownedFalls.forget(p);
        } else {
            e.moveTo(to.x, to.y, to.z, e.getYRot(), e.getXRot());
            if (e instanceof Mob mob) Knockdowns.movedTo(mob);
        }
        // Clearing velocity and fall distance keeps the move from carrying momentum or piling up
        // fall damage.
        e.setDeltaMovement(Vec3.ZERO);
        e.resetFallDistance();
    }

    /** Announce a regrown part and start the clock on the next stage. */
    private static void next(LivingEntity e, Wreck w, long now, byte part) {
        // Called only from HEAD, TORSO and LIMBS, each moving to the next constant.
        w.stage++;
        w.stageAt = now;
        VisceralNetwork.sendToTrackers(e, MendBodyPacket.regrow(e.getId(), part));
        e.level().playSound(null, e.getX(), e.getY() + 0.8, e.getZ(),
                SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.NEUTRAL, 1f,
                part == 2 ? 0.7f : 0.9f);
    }

    /** Forget the body and, if it is alive, tell trackers to restore any missing parts. */
    static void end(LivingEntity e) {
        // All three maps are cleared even when no wreck existed, so trap timers and stale blows go
        // too.
        var w = WRECKS.remove(e);
        BLOWS.remove(e);
        STUCK.remove(e);
        if (w == null) return;

        // A dead or removed body gets no restore packet.
        if (!e.isAlive()) return;
        // Torso is bit 1 and head bit 2, e.g. both missing gives 3; nothing is sent when both are
        // whole.
        byte parts = (byte) ((w.torso ? 1 : 0) | (w.head != 0 ? 2 : 0));
        if (parts != 0) VisceralNetwork.sendToTrackers(e, MendBodyPacket.regrow(e.getId(), parts));
    }

    @SubscribeEvent
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        // Any other effect being removed is ignored.
        if (event.getEffect() != ChemEffects.REGEN_SERUM.get()) return;
        if (!event.getEntity().level().isClientSide()) end(event.getEntity());
    }

    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        var inst = event.getEffectInstance();
        // An expiry event without an instance is ignored.
        if (inst == null || !Effects.is(inst, ChemEffects.REGEN_SERUM.get())) return;
        if (!event.getEntity().level().isClientSide()) end(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity e)) return;
        // end runs only for bodies with a wreck in progress.
        if (!WRECKS.isEmpty() && WRECKS.containsKey(e))
            LogOnce.guard("a Perma-Mend body leaving the world", () -> end(e));
    }

    // ── Stuck mobs ─────────────────────────────────────────────────────────────────────

    /** Damage that keeps coming while a mob stays where it is. */
    static boolean traps(DamageSource source) {
        // Each of these keeps hitting while the mob stays put, so only they count toward the stuck
        // timer.
        return source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.LAVA) || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING);
    }

    /**
     * A Perma-Mend mob taking trap damage for longer than the configured limit is moved to a
     * safe spot nearby, or loses the serum if there is none.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        var e = event.getEntity();
        if (e.level().isClientSide() || !(e instanceof Mob mob)
                || !traps(event.getSource()) || !PermaMend.active(mob)) return;
        // A limit of zero or less turns the check off.
        int limit = stuckTicks();
        if (limit <= 0) return;
        long now = mob.level().getGameTime();
        long[] t = STUCK.get(mob);
        // A new stretch starts when none is recorded or the last hit was more than STUCK_GAP ago:
        // after a hit at 170, a hit at 240 continues the stretch, while one at 260 starts fresh
        // because 90 > 80.
        if (t == null || now - t[1] > STUCK_GAP) {
            t = new long[] {now, now};
            STUCK.put(mob, t);
        }
        t[1] = now;
        // Measured from the first hit: with a limit of 600 and a first hit at 100, the action
        // fires on the first hit at or after tick 700.
        if (now - t[0] < limit) return;
        // Cleared before acting so the next trap hit starts a new stretch.
        STUCK.remove(mob);
        LogOnce.guard("a stuck Perma-Mend mob", () -> {
            // With no spot found, the serum is taken away instead.
            if (!rescue(mob)) mob.removeEffect(Effects.ref(ChemEffects.REGEN_SERUM.get()));
        });
    }

    /**
     * Move the mob to the nearest dry, free spot on solid ground within {@link #RESCUE_RANGE}.
     * Returns whether a spot was found.
     */
    static boolean rescue(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        BlockPos at = mob.blockPosition();
        Vec3 best = null;
        double bestSq = Double.MAX_VALUE;
        // Scans dy from -3 to 4 and a square of ±RESCUE_RANGE, keeping only cells inside a sphere
        // of that radius; cells no closer than the current best are skipped, so among ties the
        // first found wins.
        for (int dy = -3; dy <= 4; dy++) {
            for (int dx = -RESCUE_RANGE; dx <= RESCUE_RANGE; dx++) {
                for (int dz = -RESCUE_RANGE; dz <= RESCUE_RANGE; dz++) {
                    double sq = dx * dx + dy * dy + dz * dz;
                    if (sq >= bestSq || sq > RESCUE_RANGE * RESCUE_RANGE) continue;
                    BlockPos p = at.offset(dx, dy, dz);
                    // Cells in unloaded chunks are skipped rather than loaded.
                    if (!level.hasChunkAt(p)) continue;
                    var feet = Vec3.atBottomCenterOf(p);
                    AABB box = mob.getBoundingBox().move(feet.subtract(mob.position()));
                    // A spot needs no fluid in the box, SharedBodies' approval, something solid
                    // within 0.3 blocks below the box, and a sturdy top face on the block under
                    // the feet.
                    if (dry(level, box) && SharedBodies.safeDragSpot(level, mob, box)
                            && !level.noCollision(mob, box.move(0, -0.3, 0))
                            && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
                        best = feet;
                        bestSq = sq;
                    }
                }
            }
        }
        if (best == null) return false;
        // Fire and air are reset so the mob does not keep suffering from what trapped it.
        mob.clearFire();
        mob.setAirSupply(mob.getMaxAirSupply());
        mob.moveTo(best.x, best.y, best.z, mob.getYRot(), mob.getXRot());
        mob.setDeltaMovement(Vec3.ZERO);
        mob.resetFallDistance();
        mob.getNavigation().stop();
        Knockdowns.movedTo(mob);
        return true;
    }

    /** No water or lava anywhere in the box. */
    private static boolean dry(ServerLevel level, AABB box) {
        // Deflated so that blocks merely touching the box's faces are not checked.
        return BlockPos.betweenClosedStream(box.deflate(0.001))
                .noneMatch(p -> level.getFluidState(p).is(FluidTags.WATER) || level.getFluidState(p).is(FluidTags.LAVA));
    }

    // ── Sync and shutdown ──────────────────────────────────────────────────────────────

    /** Tell a new viewer about a wreck already in progress. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        var w = WRECKS.get(event.getTarget());
        if (w != null && event.getEntity() instanceof ServerPlayer viewer) {
            int id = event.getTarget().getId();
            // Sent with the false flag and no throw velocity, unlike the live wreck packet.
            VisceralNetwork.sendTo(viewer, MendBodyPacket.wreck(id, w.head, w.torso, false));
            // The core position follows only while the stage is at most TORSO, so the viewer sees
            // where the head is or lies.
            if (w.core != null && (w.stage == FLYING || w.stage <= TORSO)) {
                VisceralNetwork.sendTo(viewer, MendBodyPacket.core(id, w.head, w.torso, w.core.landed,
                        w.core.pos.x, w.core.pos.y, w.core.pos.z));
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Statics outlive a server stop, so all three maps are emptied to keep no state for the
        // next start in the same process.
        WRECKS.clear();
        BLOWS.clear();
        STUCK.clear();
    }
}
