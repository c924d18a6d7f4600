/*
 * Decides on each hit whether a blunt melee blow to the head knocks the target out. onHit filters
 * by config, body region, hit kind, weapon and attacker, then by target type and material. It then
 * computes the strength and the need, rolls the chance, and hands the tick count to
 * Drowsy.knockOut. Config reads fall back to fixed defaults when they throw, and Drowsy also
 * consults immune before a knockout or the serum.
 */
package dev.tomer.visceral.sleep;

import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Head knockouts: a blunt melee hit to the head may put the target to sleep
 * through {@link Drowsy#knockOut}, with a chance and duration from
 * {@link KnockOutMath}.
 */
public final class KnockOuts {

    private KnockOuts() {}

    public static boolean on() {
        // Enabled when the config can't be read.
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.headKnockOuts);
        } catch (RuntimeException absent) {
            return true;
        }
    }

    private static boolean players() {
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.knockOutPlayers);
        } catch (RuntimeException absent) {
            // Players are excluded when the setting can't be read.
            return false;
        }
    }

    /** A setting, or the fallback when the config can't be read. */
    private static double setting(ForgeConfigSpec.DoubleValue what, double fallback) {
        try {
            return VisceralConfig.setting(what);
        } catch (RuntimeException absent) {
            return fallback;
        }
    }

    /** Bosses and blacklisted mobs can't be knocked out. */
    public static boolean immune(LivingEntity target) {
        return Chemistry.boss(target) || MobBlacklist.listed(target);
    }

    /** The hit's damage, scaled by the blunt profile's head stun if any. */
    static double strength(HitInfo hit, @Nullable BluntBlows.Blow blunt) {
        // Without a blunt profile the strength is the raw damage; with one, the damage is
        // multiplied by the head stun value.
        return hit.damage() * (blunt != null ? BluntMath.stun(blunt.profile().head()) : 1.0);
    }

    /** The strength needed to knock this target out at the given health. */
    public static double need(LivingEntity target, double healthAfter) {
        // The base force defaults to 6.0 when it can't be read; the target's bounding box and max
        // health set the other factors.
        return KnockOutMath.need(setting(VisceralConfig.COMMON.knockOutForce, 6.0),
                target.getBbWidth(), target.getBbHeight(),
                target.getMaxHealth(), healthAfter);
    }

    /** @return true when this hit knocked the target out (or it already was
     *  for longer). */
    public static boolean onHit(LivingEntity target, DamageSource source, HitInfo hit,
                                @Nullable BodyRegion region, float amount, @Nullable BluntBlows.Blow blunt) {
        // Any mismatch returns false before a roll or any change of state.
        if (target.level().isClientSide() || !on()
                || region != BodyRegion.HEAD || hit.kind() != HitKind.MELEE
                || hit.weapon() != WeaponType.BLUNT
                // Only a direct hit from another living attacker.
                || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker || attacker == target) {
            return false;
        }
        // A hit that leaves no health is lethal and is not turned into a knockout, for example 8
        // damage against 8 health.
        if (!target.isAlive() || amount >= target.getHealth() || immune(target)) {
            return false;
        }
        // Players qualify only when the setting allows it, and never in creative or spectator
        // mode; living entities that are not mobs never qualify.
        if (target instanceof Player player) {
            if (!players() || player.isCreative() || player.isSpectator()) {
                return false;
            }
        } else if (!(target instanceof Mob)) {
            return false;
        }
        // Only targets whose material has organs, and that didn't deflect the hit, can be knocked
        // out.
        if (Materials.of(target).organs && !Combat.deflected(target)) {
            double strength = strength(hit, blunt);
            // The need is taken at the health left after this hit, so the wound the hit makes also
            // lowers its own need.
            double need = need(target, target.getHealth() - amount);
            double odds = KnockOutMath.chance(strength, need);
            // Roll only when the chance is neither none nor certain.
            if (odds <= 0) {
                return false;
            }
            // nextDouble falls in [0, 1), so odds of 0.35 succeed when the draw is below 0.35.
            if (odds < 1 && target.getRandom().nextDouble() >= odds) {
                return false;
            }
            // Defaults of 10 and 60 seconds apply when the settings can't be read.
            int ticks = KnockOutMath.ticks(strength, need,
                    setting(VisceralConfig.COMMON.knockOutMinSeconds, 10.0),
                    setting(VisceralConfig.COMMON.knockOutMaxSeconds, 60.0));
            // Also true when a longer sleep was already running.
            return Drowsy.knockOut(target, ticks);
        }
        return false;
    }
}
