/*
 * Measures how hard a melee attacker's blow pushes what it hits. of returns 0 for anything but a
 * melee blow dealt directly by a living swinger, and the grab weight for a non-player. For a
 * player, player scales that weight by the Strength level and by how slow the weapon swings.
 * factor turns a heft and a target weight into a push factor, bounded below by the target's own
 * push factor and above by 4, with heavy targets damped by sturdiness.
 */
package dev.tomer.visceral.hit;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/// What a swung body weighs *against what it hits*: the attacker's heft, and the
/// push factor it gives against a target of a given weight.
public final class Heft {
    /// The attack speed at which a weapon adds no heft.
    static final double SWORD_SPEED = 1.6;
    /// The most a slow weapon multiplies the heft by.
    static final double MOST_WEAPON = 2.5;

    private Heft() {}

    /// A player's heft: body weight, scaled by strength and by how slow the held
    /// weapon is.
    public static double player(double mass, int strength, double attackSpeed) {
        // A slower weapon lands heavier; a missing or invalid attack speed leaves the
        // heft unscaled.
        double weapon = attackSpeed > 0.0 && Double.isFinite(attackSpeed)
                ? Math.max(1.0, Math.min(MOST_WEAPON, SWORD_SPEED / attackSpeed)) : 1.0;
        // Weapon scale is 1.6 over attack speed, clamped to 1..2.5; speed 0.8 gives 2.0 and speed 4
        // gives 1, and mass is floored at 0.001.
        return Math.max(0.001, mass) * GrabStrength.carryScale(strength) * weapon;
    }

    /// The push factor a blow of this heft gives against a target of this weight:
    /// never below the target's own push factor and never above 4.
    public static double factor(double heft, double bodyMass) {
        double push = BodyWeight.pushFactor(bodyMass);
        // Non-positive or non-finite heft, or a weightless target, falls back to the target's own
        // push factor.
        if (heft <= 0.0 || bodyMass <= 0.0 || !Double.isFinite(heft)) {
            return push;
        }
        // Equal heft and weight give 1 before damping, and far heavier heft approaches 2; heft 1
        // against weight 1 gives 1 / 1.125 ≈ 0.889, raised to push if that is larger.
        return Math.max(push, Math.min(4.0, 2.0 * heft / (heft + bodyMass)
                / sturdiness(bodyMass)));
    }

    /// How much harder a heavy body is to push: the cube root of its weight over
    /// 0.702, and 1 for anything lighter.
    public static double sturdiness(double weight) {
        // Weight 5.616, eight times 0.702, gives 2.
        return weight > 0.702 && Double.isFinite(weight) ? Math.cbrt(weight / 0.702) : 1.0;
    }

    public static double of(DamageSource source, HitInfo hit) {
        // Only a melee blow whose *direct* source is its swinger.
        if (hit.kind() != HitKind.MELEE || !(source.getEntity() instanceof LivingEntity attacker)
                || source.getDirectEntity() != attacker) {
            return 0.0;
        }
        // A non-player swinger's heft is its grab weight, unscaled.
        double weight = MobGrabs.weight(attacker);
        if (attacker instanceof Player player) {
            MobEffectInstance strength = player.getEffect(MobEffects.DAMAGE_BOOST);
            // Without an attack-speed attribute, read the default speed of 4.
            double speed = player.getAttributes().hasAttribute(Attributes.ATTACK_SPEED)
                    ? player.getAttributeValue(Attributes.ATTACK_SPEED) : 4.0;
            // The Strength level goes to GrabStrength.levelOf as a present flag plus amplifier,
            // with −1 when the effect is absent.
            return player(weight,
                    GrabStrength.levelOf(strength != null,
                            strength == null ? -1 : strength.getAmplifier()), speed);
        }
        return weight;
    }
}
