/*
 * Tracks each living body's fire damage on the server so that, when the body dies, one verdict
 * decides whether it turns to ash. onDamage records two things: the span of the current burn,
 * where hits within BURN_GAP_TICKS extend it, and the health and damage of the last fire hit.
 * ashes later reads both records, feeds them with config values into the pure turnsToAsh rule,
 * caches the verdict per body, and tells tracking clients when the answer is ash. All three maps
 * are weak-keyed by entity, so despawned bodies drop out without explicit cleanup.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.FireWaterPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Decides whether a body killed by fire turns to ash: by how far the last
 *  fire hit overshot its health, or by how long it had been burning.
 *  Players never turn to ash. */
public final class FireAsh {

    /** Fire damage within this many ticks of the last extends the same burn
     *  rather than starting a new one. */
    static final long BURN_GAP_TICKS = 50L;

    /** living -> {first tick burning, last tick burning}. Weak-keyed: a
     *  despawn takes the record with it. */
    private static final Map<LivingEntity, long[]> BURNING = EntityKeys.weakMap();

    /** living -> {health, damage} at the last fire hit. Damage minus health
     *  is the overkill. */
    private static final Map<LivingEntity, float[]> LAST_BURN = EntityKeys.weakMap();

    /** Verdicts already given by ashes(), so each body is decided once. */
    private static final Map<LivingEntity, Boolean> DECIDED = EntityKeys.weakMap();

    private FireAsh() {}

    /** Records fire damage on the server: the burn's span and the last hit. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Registered at LOWEST priority, so it runs after other listeners of this event.
        LivingEntity e = event.getEntity();
        // Only the server's clock and records matter, so client-side events are ignored.
        if (e.level().isClientSide()) return;
        if (!FireWounds.fire(event.getSource())) return;
        long now = e.level().getGameTime();
        long[] b = BURNING.get(e);
        // The now < b[1] test restarts the burn if game time has gone backwards, so a negative
        // span is never kept.
        if (b == null || now - b[1] > BURN_GAP_TICKS || now < b[1]) {
            // No burn on record, the last one lapsed, or the clock went back.
            BURNING.put(e, new long[] {now, now});
        } else {
            // The burn continues: only its end tick moves, and the start is kept.
            b[1] = now;
        }
        // Overwritten on every fire hit, so ashes sees only the most recent hit's health and
        // damage.
        LAST_BURN.put(e, new float[] {e.getHealth(), event.getAmount()});
    }

    /** Seconds continuously burning — zero once the gap has lapsed, whether
     *  or not the record has been swept yet. */
    public static double burnSeconds(LivingEntity e) {
        long[] b = BURNING.get(e);
        // Uses the same gap rule as onDamage, so a stale record reads as zero without needing a
        // write.
        if (b == null || e.level().getGameTime() - b[1] > BURN_GAP_TICKS) return 0.0;
        // Ticks to seconds. For example, a burn recorded from tick 100 to tick 160 gives 3.0
        // seconds.
        return (b[1] - b[0]) / 20.0;
    }

    /** Did being burned make this body into ash? Decided once per body; an
     *  ash verdict is sent to everyone tracking it. */
    public static boolean ashes(LivingEntity dead, @Nullable DamageSource source) {
        // Off the server this returns false without caching anything, so a later server call still
        // decides.
        if (!(dead.level() instanceof ServerLevel)) return false;
        Boolean known = DECIDED.get(dead);
        // A cached false is returned too, so a body judged not ash stays that way even if asked
        // again.
        if (known != null) return known;
        boolean ash = false;
        // Players skip the rule and are cached as false.
        if (!(dead instanceof Player) && FireWounds.fire(source)) {
            float[] last = LAST_BURN.get(dead);
            // No recorded fire hit counts as zero overkill.
            float overkill = last == null ? 0.0F : last[1] - last[0];
            // The literal true reflects that FireWounds.fire already passed in the condition
            // above.
            ash = turnsToAsh(
                    VisceralConfig.setting(VisceralConfig.COMMON.ashOnFireDeath), true,
                    overkill, dead.getMaxHealth(), burnSeconds(dead),
                    VisceralConfig.setting(VisceralConfig.COMMON.ashOverkill),
                    VisceralConfig.setting(VisceralConfig.COMMON.ashBurnSeconds));
        }
        DECIDED.put(dead, ash);
        // Only an ash verdict is sent to clients, and the DECIDED check above means it is sent at
        // most once per body.
        if (ash) VisceralNetwork.sendToTrackers(dead, FireWaterPacket.ash(dead.getId()));
        return ash;
    }

    /** The verdict tree, pure: feature off or not a fire death -> no;
     *  overkill at or past the set share of max health (any overkill when the
     *  share is not positive) -> yes; burning at least burnNeeded seconds -> yes. */
    public static boolean turnsToAsh(boolean on, boolean byFire, float overkill,
            float maxHealth, double burnSeconds, double overkillShare, int burnNeeded) {
        if (!on || !byFire) return false;
        // With a non-positive share, any non-negative overkill counts. For example, with a share
        // of 0.5 and 20 max health, the overkill must reach 10.
        boolean overkilled = overkillShare <= 0.0
                ? overkill >= 0.0F
                : overkill >= overkillShare * Math.max(1.0F, maxHealth);
        // A burnNeeded of zero or less turns the burn-time path off entirely.
        boolean burntLong = burnNeeded > 0 && burnSeconds >= burnNeeded;
        return overkilled || burntLong;
    }

    /** Drops every record. */
    public static void resetForTests() {
        BURNING.clear();
        LAST_BURN.clear();
        DECIDED.clear();
    }
}
