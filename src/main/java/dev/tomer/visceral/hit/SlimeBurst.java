/*
 * Detects when a slime on the server takes enough force to burst, from a hurt, a hit on a held
 * slime, a fall, or a fast stop against a wall or ceiling. It turns that into a death that jumps
 * straight to the split. For a living slime a Burst is stored in BURSTING before lethal damage;
 * onHurt forces the lethal amount, and onDeath fires the burst only on a death in that same game
 * tick. fire rolls the survivors, tells trackers and sets deathTime to 19; SlimeBrood.beforeSplit
 * reads the Burst through of, and over drops it. FLYING carries each fast slime's motion from one
 * tick to the next.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.RubberBones;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.SlimeBroodPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.Vec3;

/**
 * A slime hit hard enough bursts: it dies at once, and only part of its brood survives,
 * thrown along the blow. The force comes from blows, falls and wall impacts; at or above
 * the configured threshold the slime bursts.
 *
 * A living slime is killed with lethal damage while its burst is kept here, keyed to the
 * slime; the burst fires on the death it caused. A held slime is already dying and bursts
 * right away.
 */
public final class SlimeBurst {
    private SlimeBurst() {}

    /**
     * Both at and onHurt use this amount so that the hurt kills.
     */
    private static final float LETHAL = 1.0e6F;

    /**
     * Bursts are off when disabled in config, for types tagged as bosses, and for blacklisted
     * mobs.
     */
    private static boolean enabled(Slime slime) {
        return VisceralConfig.setting(VisceralConfig.COMMON.slimeBurst)
                && !slime.getType().is(Tags.EntityTypes.BOSSES)
                && !MobBlacklist.listed(slime);
    }

    /**
     * Every force this class works out is compared against this configured value.
     */
    private static double threshold() { return VisceralConfig.setting(VisceralConfig.COMMON.slimeBurstForce); }
    /** The speed at which a flying slime bursts; the same value as the force threshold. */
    public static double burstSpeed() { return threshold(); }

    /**
     * Bursts the slime with {@code force} (raised to the threshold) along {@code direction}.
     * A living slime is killed by {@code source}, or generic damage without one; a held slime
     * bursts right away.
     *
     * @return whether the slime burst
     */
    public static boolean at(Slime slime, double force, Vec3 direction) {
        return at(slime, force, direction, null);
    }

    public static boolean at(Slime slime, double force, Vec3 direction, @Nullable DamageSource source) {
        // An existing entry means a burst is already pending or has fired, so a second one is
        // refused until over removes it.
        if (slime.level().isClientSide() || slime.isRemoved() || !enabled(slime) || BURSTING.containsKey(slime))
            return false;
        // A force below the threshold is raised to it, so a burst is never weaker than the
        // threshold; the stored game time is what onDeath checks.
        Burst burst = new Burst(Math.max(force, threshold()), unit(direction), slime.level().getGameTime());
        if (slime.isDeadOrDying()) {
            // A dying slime bursts only while held; any other dying slime gives false.
            if (!SlimeBrood.isHeld(slime)) return false;
            fire(slime, burst);
            return true;
        }
        BURSTING.put(slime, burst);
        // Zeroing invulnerableTime stops the slime's recent-hit immunity from blocking the lethal
        // hurt.
        slime.invulnerableTime = 0;
        slime.hurt(source != null ? source : slime.damageSources().generic(), LETHAL);
        // If the hurt was cancelled or did not kill, the entry is removed so that no stale burst
        // is left.
        if (slime.isDeadOrDying()) return true;
        BURSTING.remove(slime);
        return false;
    }

    /** Forgets the burst once the split is done. */
    public static void over(Slime slime) {
        // The emptiness check skips the synchronized lookup when no burst exists, which is the
        // usual case.
        if (!BURSTING.isEmpty()) BURSTING.remove(slime);
    }

    /** Slimes with a pending or fired burst, until their split is done. */
    private static final Map<Slime, Burst> BURSTING = Collections.synchronizedMap(EntityKeys.weakMap());

    public static boolean isBursting(LivingEntity slime) {
        return slime instanceof Slime s && BURSTING.containsKey(s);
    }

    /** The burst of this slime, or null. */
    public static @Nullable Burst of(Slime slime) {
        return BURSTING.get(slime);
    }

    // a pending burst kills outright; a hit hard enough starts one
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Slime slime) || slime.level().isClientSide() || !enabled(slime)) return;
        // This is the hurt dealt by at; because this runs at LOW priority, the lethal amount is
        // set after normal-priority handlers have changed it.
        if (BURSTING.containsKey(slime)) {
            event.setAmount(LETHAL);
            return;
        }
        HitInfo hit = Combat.hitOf(slime);
        // Combat.hitOf gives the hit's kind, damage and direction; with no hit info there is no
        // burst.
        if (hit == null) return;
        double force = SlimeBurstMath.blowForce(hit.kind(), hit.damage());
        if (force >= threshold()) {
            // The burst is stored here directly rather than through at, because the slime is
            // already being hurt by this event.
            BURSTING.put(slime, new Burst(force, unit(hit.direction()), slime.level().getGameTime()));
            event.setAmount(LETHAL);
        }
    }

    /** A held slime is already dying, so a hit hard enough bursts it here. */
    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Slime slime) || slime.level().isClientSide()
                || !SlimeBrood.isHeld(slime)) return;
        var hit = HitResolver.resolve(slime, event.getSource(), event.getAmount());
        double force = SlimeBurstMath.blowForce(hit.kind(), hit.damage());
        // The slime is held, so at fires the burst at once instead of dealing damage.
        if (force >= threshold()) at(slime, force, hit.direction());
    }

    /** A hard enough fall bursts the slime, and the fall itself is cancelled. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Slime slime) || slime.level().isClientSide()) return;
        if (RubberBones.active(slime)) return;
        // The fall distance is measured against the configured fall setting, and the result is
        // scaled from the threshold.
        double force = SlimeBurstMath.fallForce(event.getDistance(), event.getDamageMultiplier(),
                VisceralConfig.setting(VisceralConfig.COMMON.slimeBurstFall), threshold());
        // The fall is cancelled only if the burst happened, so no fall damage is added on top; the
        // burst points straight up.
        if (force > 0 && at(slime, force, new Vec3(0, 1, 0), slime.damageSources().fall())) {
            event.setCanceled(true);
        }
    }

    /**
     * A fast slime stopped by a wall, or by a ceiling while moving up, bursts on the speed it
     * lost. Landing on the floor is left to {@link #onFall}.
     */
    /** Last motion of the slimes moving fast enough to burst. */
    private static final Map<Slime, Vec3> FLYING = Collections.synchronizedMap(EntityKeys.weakMap());

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Slime slime) || slime.level().isClientSide()) return;
        Vec3 now = slime.getDeltaMovement();
        // Each slime's entry is removed every tick and put back only while it is fast, so before
        // holds last tick's motion only if the slime was fast then.
        Vec3 before = FLYING.isEmpty() ? null : FLYING.remove(slime);
        // only slimes fast enough to burst are remembered
        if (now.lengthSqr() >= (threshold() / 20.0) * (threshold() / 20.0)) FLYING.put(slime, now);
        // A vertical collision counts only when the earlier motion was upward, that is, against a
        // ceiling.
        if (before == null || !slime.isAlive()
                || !(slime.horizontalCollision || (slime.verticalCollision && before.y > 0))
                || RubberBones.active(slime)) return;
        // Example: 0.8 blocks per tick dropping to 0.2 gives a force of 12.
        double force = SlimeBurstMath.stopped(before.x, before.y, before.z, now.x, now.y, now.z);
        if (force < threshold()) return;
        try {
            at(slime, force, before, slime.damageSources().flyIntoWall());
        } catch (RuntimeException e) {
            LogOnce.warn("a slime bursting on a wall", e);
        }
    }

    /** Bursts the slime at {@code speed} if that reaches the threshold. */
    public static boolean onLanding(Slime slime, float speed) {
        // speed is compared with the threshold as given, so callers must pass it in the same
        // units.
        return speed >= threshold() && at(slime, speed, slime.getDeltaMovement(), slime.damageSources().flyIntoWall());
    }

    /** Fires the burst on the death it caused in the same tick; any other death forgets it. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Slime slime) || slime.level().isClientSide()) return;
        Burst burst = BURSTING.get(slime);
        if (burst == null) return;
        // A cancelled death, or one in a later tick than the burst started, drops the record
        // without firing it.
        if (event.isCanceled() || burst.at != slime.level().getGameTime()) {
            BURSTING.remove(slime);
            return;
        }
        fire(slime, burst);
    }

    /** A burst: its force, direction, the game time it started, and how many of the brood survive it. */
    public static final class Burst {
        final double force;
        final Vec3 way;
        final long at;
        /**
         * Stays 0 until fire sets it.
         */
        int alive;           // set when the burst fires
        Burst(double force, Vec3 way, long at) { this.force = force; this.way = way; this.at = at; }

        /** How many of the brood survive the burst. */
        public int alive() { return alive; }
        /** The direction of the burst. */
        public Vec3 way() { return way; }
    }

    private static Vec3 unit(Vec3 v) {
        // A near-zero direction becomes straight up.
        return v.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : v.normalize();
    }

    private static void fire(Slime slime, Burst burst) {
        long seed = SlimeSplit.seed(slime.getUUID());
        // how many of the brood still inside survive
        burst.alive = SlimeBurstMath.aliveBrood(SlimeBrood.stillInside(slime), burst.force, threshold(), seed);
        // Stored again because a held slime reaches fire straight from at, with no entry yet.
        BURSTING.put(slime, burst);
        // The push is the burst direction scaled by the force; the stage 3 packet carries the
        // survivor count in the slot where other stages carry remaining ticks.
        Vec3 push = burst.way.scale(burst.force);
        VisceralNetwork.sendToTrackers(slime, new SlimeBroodPacket(
                slime.getId(), (byte) 3, seed, burst.alive, 0,
                (float) push.x, (float) push.y, (float) push.z));
        // the body is gone
        if (slime.level() instanceof ServerLevel level) {
            Revival.bodyGone(level, slime.getId(), slime.position());
            SharedBodies.dropRecord(level, slime.getId());
        }
        // jump to the end of the death, where the split happens
        slime.deathTime = 19;
    }
}
