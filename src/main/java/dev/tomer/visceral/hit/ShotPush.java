/*
 * Collects the damaging hits that land on mobs and turns them into one push per burst. note() adds
 * each server-side hit to that mob's Volley for the current game tick. At the end of each server
 * tick, settleNow empties the queue and settles each volley. A volley joins the mob's Burst when
 * it comes from the same firing tick and lands within BURST_TICKS of the burst's first volley;
 * otherwise it starts a new burst. Settling runs a knockdown check on the burst as one summed hit.
 * If the summed force reaches STRONG_SHOT, it then flinches the mob at most once per burst and
 * shoves it only by what the burst has not yet given.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.CeExecutions;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Gathers the shots landing on a mob in a tick and settles them once, at the end of the server tick:
 * a knockdown check, then for a strong enough burst a flinch and a shove.
 */
public final class ShotPush {

    /** The hits a mob took this tick. */
    private static final class Volley {
        final long tick;
        final HitInfo first;
        float force;
        /** Bullets counted, a bullet hitting again straight after itself counting once. */
        int shots;
        Vec3 direction = Vec3.ZERO;
        float speed, knockback;
        @Nullable
        Entity lastBullet;
        /** The tick the first bullet was fired, or the volley's tick without a bullet. */
        long fired;

        /**
         * fired starts at the landing tick and is changed only when the volley's first counted hit
         * comes with a bullet.
         */
        Volley(long tick, HitInfo first) { this.tick = tick; this.first = first; this.fired = tick; }
    }

    /** The least summed force of a burst that can flinch or shove. */
    public static final float STRONG_SHOT = 5;
    /** The most speed a single shove gives. */
    public static final double MOST_SHOVE = 0.8;

    /**
     * Reads and writes of this map are guarded by synchronizing on the map itself, in note and
     * settleNow.
     */
    private static final Map<LivingEntity, Volley> VOLLEYS = EntityKeys.weakMap();

    /** How many ticks after its first volley a burst still takes volleys from the same shot. */
    public static final int BURST_TICKS = 4;

    /** The volleys a mob took from one shot, summed, with what the shot has already done to it. */
    static final class Burst {
        final long fired, first;
        float force;
        Vec3 direction = Vec3.ZERO;
        float speed, knockback;
        HitInfo firstHit;
        /** Whether this burst has already made the mob flinch. */
        boolean flinched;
        /** The shove speed this burst has already given. */
        double shoved;

        Burst(long fired, long first, HitInfo hit) {
            this.fired = fired;
            this.first = first;
            this.firstHit = hit;
        }

        boolean takes(long fired, long tick) {
            return ShotPush.sameShot(this.fired, first, fired, tick);
        }
    }

    /** Whether a volley fired at {@code fired} and landing at {@code now} belongs to the burst. */
    public static boolean sameShot(long burstFired, long burstFirst, long fired, long now) {
        // For a burst fired at 100 whose first volley landed at 102, a volley fired at 100 joins
        // if it lands at 102 to 106 and starts a new burst at 107. A different firing tick never
        // joins.
        return fired == burstFired && now >= burstFirst && now - burstFirst <= BURST_TICKS;
    }

    private static final Map<LivingEntity, Burst> BURSTS
        = Collections.synchronizedMap(EntityKeys.<LivingEntity, Burst>weakMap());

    private ShotPush() {}

    /** Queues a damaging hit on a mob, server side, for this tick's settle. */
    public static void note(LivingEntity target, HitInfo hit, @Nullable Entity bullet) {
        // Only damaging hits on mobs, on the server, are queued. The negated test also drops NaN
        // damage.
        if (!(target instanceof Mob) || target.level().isClientSide()
            || !(hit.damage() > 0)) return;
        long now = target.level().getGameTime();
        synchronized (VOLLEYS) {
            Volley v = VOLLEYS.get(target);
            // An entry from an earlier tick that was never settled is replaced, not added to.
            if (v == null || v.tick != now) {
                v = new Volley(now, hit);
                VOLLEYS.put(target, v);
            }
            v.force += hit.damage();
            // Null bullets always count, and the same bullet twice in a row counts once.
            if (bullet == null || bullet != v.lastBullet) v.shots++;
            // The first bullet's age dates when the shot was fired.
            if (v.shots == 1 && bullet != null) v.fired = now - Math.max(0, bullet.tickCount);
            v.lastBullet = bullet;
            // Unit directions add up, so the push follows their mean.
            v.direction = v.direction.add(hit.direction().normalize());
            // Speed and knockback keep the highest single value, while force is summed.
            v.speed = Math.max(v.speed, hit.projectileSpeed());
            v.knockback = Math.max(v.knockback, hit.knockback());
        }
    }

    /** Settles the queued volleys at the end of each server tick. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Running at END lets every hit of this tick be queued first.
        if (event.phase == TickEvent.Phase.END) settleNow();
    }

    /** Takes every queued volley off the queue and settles it. */
    public static void settleNow() {
                List<Map.Entry<LivingEntity, Volley>> due;
                synchronized (VOLLEYS) {
                    // The queue is copied and cleared under the lock, and settled outside it. Hits
                    // noted during settling go to a fresh queue for the next tick.
                    if (VOLLEYS.isEmpty()) return;
                    due = new ArrayList<>(VOLLEYS.entrySet());
                    VOLLEYS.clear();
                }
                for (Map.Entry<LivingEntity, Volley> e : due) {
                    LogOnce.guard("a gunshot's push",
                        () -> settle(e.getKey(), e.getValue()));
                }
    }

    /** Adds a volley to its mob's burst, then checks a knockdown and, for a strong burst, flinches and shoves. */
    private static void settle(LivingEntity target, Volley v) {
        // Dead, removed or executed mobs drop the volley, and their burst is left as it was.
        if (!(target instanceof Mob mob)
            || !mob.isAlive() || mob.isRemoved()
            || CeExecutions.executed(mob)) return;
        // A volley from another shot, or too late for this one, starts a new burst.
        Burst b = BURSTS.get(mob);
        if (b == null || !b.takes(v.fired, v.tick)) {
            b = new Burst(v.fired, v.tick, v.first);
            BURSTS.put(mob, b);
        }
        // Force and direction sum across the burst's volleys, while speed and knockback keep their
        // maximum.
        b.force += v.force;
        b.direction = b.direction.add(v.direction);
        b.speed = Math.max(b.speed, v.speed);
        b.knockback = Math.max(b.knockback, v.knockback);
        // If the summed directions cancel out, such as shots from opposite sides, the first hit's
        // direction is used.
        Vec3 dir = b.direction.lengthSqr() > 1.0e-8
            ? b.direction.normalize() : b.firstHit.direction();
        HitInfo first = b.firstHit;
        // The whole burst as one hit, carrying the first hit's details.
        HitInfo shot = new HitInfo(first.point(), dir, first.rayOrigin(), first.kind(), first.hint(), b.force, b.knockback,
            b.speed, first.weapon(), first.burning(), null, first.calibre());
        // A mob already downed or crippled gets no knockdown check, flinch or shove from this
        // volley.
        if (Knockdowns.isDowned(mob) || Crippled.isCrippled(mob)) return;
        Knockdowns.onServerHit(mob, shot, 0, 0);
        // A mob that has just gone down, been crippled or is crawling is neither flinched nor
        // shoved.
        if (Knockdowns.isDowned(mob) || Crippled.isCrippled(mob) || Combat.isCrawling(mob)) return;
        // The burst's summed force is tested, so two volleys of 3 each reach the threshold on the
        // second.
        if (b.force < STRONG_SHOT) return;
        double dv = ImpulseCurve.deltaV(shot, 1, 100)
            * MobGrabs.pushFactor(mob);
        double knockAt = ((Double) VisceralConfig.COMMON.knockdownThreshold.get()).doubleValue()
            * Materials.of(mob).knockdownResistance;
        // A burst makes its mob flinch at most once.
        double seconds = StrongHitMath.flinchSeconds(dv, knockAt, false);
        // The flinch is also skipped while one is running or the mob feels no pain. In those cases
        // flinched stays false, so a later volley of the same burst may still flinch it.
        if (seconds > 0 && !b.flinched && !StrongHits.isFlinching(mob) && !Chemistry.painless(mob)) {
            StrongHits.flinch(mob, shot, dv, seconds);
            b.flinched = true;
        }
        // Only the part of the shove this burst hasn't given yet.
        double shove = shove(dv) * ((Double) VisceralConfig.setting(VisceralConfig.COMMON.gunPush)).doubleValue();
        // If the first volley gave 0.3 and the burst's shove grows to 0.5, this volley adds 0.2. A
        // shove that stays level or drops adds nothing.
        double push = Math.max(0, shove - b.shoved);
        // Push along the ground only, with a small lift.
        double flat = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // A straight up or down direction has no ground part to push along.
        if (!(push > 0 && flat > 0.0001)) return;
        // The lift is a quarter of the push, capped at 0.12: a push of 0.2 lifts by 0.05, and a
        // push of 0.8 lifts by 0.12.
        mob.setDeltaMovement(mob.getDeltaMovement().add(dir.x / flat * push,
            Math.min(0.12, push * 0.25), dir.z / flat * push));
        // Marks the mob so its changed velocity is sent to clients.
        mob.hurtMarked = true;
        // Counts what was given, so later volleys only add the difference.
        b.shoved += push;
    }

    /** The shove speed for a change in velocity {@code dv}: none below 1.5, capped at 0.8. */
    public static double shove(double dv) {
        if (!(dv >= 1.5)) return 0;
        // A dv of 10 gives 0.6, 14 gives 0.84 cut to 0.8, and 1.4 or NaN give 0.
        return Math.min(0.8, dv * 0.06);
    }
}
