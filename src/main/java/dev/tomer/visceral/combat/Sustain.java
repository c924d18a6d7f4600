/*
 * Computes a per-target divisor that shrinks how much of each blow's damage counts toward a kill.
 * of picks the configured player or mob factor, and for mobs multiplies in head's undead
 * multiplier. Blacklisted targets, IronBody targets and targets that are neither players nor mobs
 * get 1. cost divides damage by the factor, and blowsToKill counts blows from that cost.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.IronBody;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.MobKinds;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Sustain: a divisor on the damage a blow costs a body, taken from the config.
 */
public final class Sustain {
    private Sustain() {
    }

    /** The sustain factor for this target, at least 1. */
    public static float of(LivingEntity target) {
        if (MobBlacklist.listed(target) || IronBody.is(target)) {
            return 1;
        }
        double factor;
        if (target instanceof Player) {
            factor = VisceralConfig.setting(VisceralConfig.COMMON.playerSustain);
        } else if (target instanceof Mob) {
            // Example: an undead mob with sustain 2 and undead sustain 1.5 gets a factor of 3.
            factor = VisceralConfig.setting(VisceralConfig.COMMON.sustain) * head(target);
        } else {
            return 1;
        }
        // Flooring at 1 means the factor never raises damage; a configured 0.5 becomes 1.
        return (float) Math.max(1, factor);
    }

    /** Whether the target is an undead mob, by kind or by material. */
    public static boolean undead(LivingEntity target) {
        // A mob counts as undead either by MobKinds or when its material id is "undead".
        return target instanceof Mob && (MobKinds.undead(target) || "undead".equals(Materials.of(target).id));
    }

    /** The undead multiplier on top of {@link #of}: 1 for any other kind. */
    public static float head(LivingEntity target) {
        return undead(target) ? (float) Math.max(1,
            VisceralConfig.setting(VisceralConfig.COMMON.undeadSustain)) : 1;
    }

    /** As {@link #of}, except 1 for sources that bypass invulnerability. */
    public static float of(LivingEntity target, DamageSource source) {
        // Sources tagged to bypass invulnerability always cost full damage.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) ? 1 : of(target);
    }

    /** What each blow costs toward a kill. */
    public static float cost(float dealt, float factor) {
        // Factors of 1 or below leave the damage unchanged.
        return factor > 1 ? dealt / factor : dealt;
    }

    /** The blows a kill takes from this health, when every blow lands as dealt. */
    public static int blowsToKill(float health, float dealt, float factor) {
        float each = cost(dealt, factor);
        // A cost of zero or less can never finish a kill, hence MAX_VALUE. The small subtraction
        // stops float error from adding a blow: health 20 at cost 5 gives 4 even if the division
        // lands just above 4.
        return each <= 0 ? Integer.MAX_VALUE : (int) Math.ceil(health / each - 1.0e-4);
    }
}
