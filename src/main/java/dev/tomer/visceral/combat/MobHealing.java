/*
 * Gives mobs slow health regeneration outside combat. onDamage records the game time of each
 * positive hit on a server-side mob in LAST_HURT. serverTick calls heal once a second, and heal
 * checks the exclusions, then tracks the health it last saw in SEEN to spot healing from other
 * sources. It heals only when both quiet periods have passed since the last hit and since the last
 * outside healing. The two maps are shared static state keyed by entity, and only onDamage writes
 * LAST_HURT outside the test seam.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.Reanimated;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;

import java.util.Collections;
import java.util.Map;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Out-of-combat regeneration for mobs: a slow trickle of healing once they
 * have been left alone for a while.
 *
 * <h3>Who it does NOT heal</h3>
 *
 * <ul>
 *   <li><b>Anything that just took damage.</b> The whole point of out-of-combat
 *       is "not during the fight".</li>
 *   <li><b>Anything still bleeding</b> — see {@link Combat#isBleeding}.</li>
 *   <li><b>Anything that healed by other means recently</b>, has regeneration,
 *       is a boss, is blacklisted or is reanimated.</li>
 * </ul>
 *
 * Tracking is server-only and ephemeral — a reload forgets the last-hurt times.
 */
public final class MobHealing {

    /** {@linkplain #LAST_HURT Quiet} period before a mob may regenerate after being struck. */
    static final int QUIET_TICKS = 200;

    /** Entity → game time of its last {@link LivingDamageEvent}. */
    private static final Map<Entity, Long> LAST_HURT = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Quiet period after a mob was seen healing by other means. */
    static final int OWN_QUIET_TICKS = 200;
    /**
     * Per-mob bookkeeping: the health last observed, and when the mob last healed
     * by other means. Separate from {@link #LAST_HURT}.
     */
    private static final Map<Entity, Seen> SEEN = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * ownAt starts at Long.MIN_VALUE / 2 rather than MIN_VALUE so that now − ownAt cannot overflow
     * to a negative value, which would make the quiet period seem never to end.
     */
    private static final class Seen {
        float health;
        /** When the mob last healed by other means; far in the past if never. */
        long ownAt = Long.MIN_VALUE / 2;
        Seen(float health) {
            this.health = health;
        }
    }

    private MobHealing() {
    }

    /**
     * Stamps the time so {@link #heal} won't regenerate a mob until
     * {@link #QUIET_TICKS} elapse. Only server-side mobs taking positive
     * damage are stamped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob)) return;
        // The negated comparison also rejects a NaN amount, and zero-damage events never reset the
        // quiet period.
        if (!(event.getAmount() > 0F)) return;
        LAST_HURT.put(event.getEntity(), event.getEntity().level().getGameTime());
    }

    /** Runs {@link #heal} once a second. */
    public static void serverTick(Mob mob) {
        // The remainder of 13 staggers the check within each second; the mob heals only on ticks
        // 13, 33, 53 and so on.
        if (mob.tickCount % 20 == 13) heal(mob);
    }

    /**
     * Heals {@code mob} by one second's worth at the configured rate, unless it is
     * excluded or was hurt, or healed by other means, too recently.
     *
     * @return whether health went up (exposed for tests)
     */
    public static boolean heal(Mob mob) {
        double rate = VisceralConfig.COMMON.mobHealing.get();
        // These cheap exclusions run before any map is touched, so mobs at full health, bleeding
        // or listed never gain a SEEN entry from this call.
        if (rate <= 0D
                || !mob.isAlive()
                || mob.getHealth() >= mob.getMaxHealth()
                || mob.hasEffect(MobEffects.REGENERATION)
                || mob.getType().is(Tags.EntityTypes.BOSSES)
                || Combat.isBleeding(mob)
                || MobBlacklist.listed(mob)
                || Reanimated.is(mob)) {
            return false;
        }
        long now = mob.level().getGameTime();

        // A rise in health since it was last seen counts as healing of its own;
        // then both quiet periods must have passed.
        float before = mob.getHealth();
        // On first sight, the entry is seeded with the current health, so the first call can never
        // count as healing by other means.
        Seen seen = SEEN.computeIfAbsent(mob, m -> new Seen(before));
        if (healsOwnWay(seen.health, before)) {
            seen.ownAt = now;
        }
        // The stored health is updated before the quiet checks, so a rise is counted once rather
        // than on every following second.
        seen.health = before;
        Long hurt = LAST_HURT.get(mob);
        // A mob never hurt has no LAST_HURT entry and passes that test. Example: with a hit at
        // tick 1000, heal refuses until tick 1200.
        if ((hurt != null && now - hurt < QUIET_TICKS)
                || now - seen.ownAt < OWN_QUIET_TICKS) {
            return false;
        }
        mob.heal(Healing.perSecond(rate, mob.getMaxHealth()));
        // Recording health after this mod's own heal keeps that heal from being taken as outside
        // healing next second.
        seen.health = mob.getHealth();
        return mob.getHealth() > before;
    }

    /** Whether health rose since it was last seen. */
    static boolean healsOwnWay(float seen, float health) {
        // The 1e-3 margin ignores float noise: 10.0 to 10.0005 does not count, while 10.0 to 10.5
        // does.
        return health > seen + 1e-3F;
    }

    /**
     * Test seam: records a last-hurt time directly so {@link #heal} can be
     * exercised without firing a real {@link LivingDamageEvent}.
     */
    public static void testHurtAgo(Mob mob, long ticksAgo) {
        LAST_HURT.put(mob, mob.level().getGameTime() - ticksAgo);
    }
}
