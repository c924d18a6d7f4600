/*
 * Decides whether a killing hit gibs the target, choosing the bar by HitKind. Bars scale with max
 * health, which is floored at 4. Direct hits need a large force, and head hits have lower bars.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;

/**
 * Decides whether a killing blow tears the body apart, by the kind of damage
 * and how much of it landed.
 */
public final class GibRule {

    private GibRule() {}

    /**
     * True when a killing hit gibs the body.
     *
     * @param killing          whether the hit kills
     * @param kind             how the damage reached in
     * @param weapon           the weapon type, for a melee kind
     * @param projectileSpeed  the projectile's speed, for a projectile
     * @param head             whether the hit landed on the head
     * @param force            the damage that landed
     * @param maxHealth        the target's max health
     */
    public static boolean gibs(boolean killing, HitKind kind, WeaponType weapon,
                               double projectileSpeed, boolean head, double force, double maxHealth) {
        if (!killing) return false;
        double health = Math.max(4.0, maxHealth);
        return switch (kind) {
            // With max health 20 an explosion needs force 10; small bodies still need at least 10.
            case EXPLOSION -> force >= Math.max(10.0, health * 0.5);
            case FALL -> force >= 17.0;
            // A killing crush always gibs, whatever the force.
            case CRUSH -> true;
            case PUSH, OTHER -> false;
            default -> {
                // slow projectiles and piercing melee weapons never gib
                boolean pierces = (kind == HitKind.PROJECTILE && projectileSpeed < 90.0)
                        || (kind == HitKind.MELEE && weapon == WeaponType.PIERCE);
                if (pierces) yield false;
                // With max health 20 a body hit needs force 50, and never less than 30.
                if (force >= Math.max(30.0, health * 2.5)) yield true;
                if (!head) yield false;
                // head hits gib at a lower bar, lower still for blunt melee
                boolean blunt = kind == HitKind.MELEE && weapon == WeaponType.BLUNT;
                // With max health 20, a blunt melee head hit gibs at 12 and any other head hit at
                // 20.
                yield (blunt && force >= Math.max(8.0, health * 0.6))
                        || force >= Math.max(12.0, health);
            }
        };
    }
}
