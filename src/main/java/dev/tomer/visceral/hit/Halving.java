/*
 * Decides whether a hit cuts a living target in two. The entity overload consults the target's
 * material, then the float overload applies the config, weapon and damage-threshold checks.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.world.entity.LivingEntity;

/**
 * Decides when an edged melee hit cuts a body in half.
 */
public final class Halving {
    private Halving() {
    }

    /** Whether halving is enabled and this is a bladed or chopping melee hit. */
    static boolean edged(HitInfo hit) {
        return VisceralConfig.setting(VisceralConfig.COMMON.halving)
                && hit.kind() == HitKind.MELEE
                && (hit.weapon() == WeaponType.BLADE || hit.weapon() == WeaponType.CHOP);
    }

    /**
     * Whether the hit halves the target: a cut that went through always does; otherwise
     * a severable target is halved against its max health scaled by its toughness.
     */
    public static boolean splits(HitInfo hit, LivingEntity target) {
        // A cut that went through returns true here, before the config or weapon checks run.
        if (hit.cut() != null && hit.cut().through()) return true;
        CreatureMaterial mat = Materials.of(target);
        if (mat.severEase <= 0.0F || !mat.severable) return false;
        // Effective health is max health times toughness for the hit's damage kind, so 20 health
        // at toughness 1.5 needs 30 damage.
        return splits(hit, target.getMaxHealth() * mat.toughness(DamageKind.of(hit)));
    }

    /**
     * An edged hit halves when its damage reaches the greater of 16 and {@code maxHealth}.
     *
     * @param maxHealth the target's effective max health
     */
    public static boolean splits(HitInfo hit, float maxHealth) {
        if (!edged(hit)) return false;
        // The 16 floor means weak targets still need a real hit: 20 damage halves a 10-health
        // target, but 15 does not.
        return hit.damage() >= Math.max(16.0F, maxHealth);
    }

}
