/*
 * Classifies a hit as a gunshot from how it arrived, the projectile's speed and the projectile's
 * class name. The DamageSource overload takes the class name from the direct entity and passes
 * everything to the pure overload, which holds the rules.
 */
package dev.tomer.visceral.hit;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Tells gun shots apart. Hitscan always is one. A projectile is one when it is fast
 * enough or when it is one of the gun mods' own bullet entities.
 *
 * <p>Pure: no registry touch, so it's unit-testable off the server.
 */
public final class GunShots {
    /** Projectiles faster than this count as bullets. */
    public static final float BULLET_SPEED = 80.0F;

    /**
     * Package prefixes of gun mods' bullet entities. A mod not listed here is still
     * caught by {@link #BULLET_SPEED} when its shots are fast.
     */
    private static final String[] GUN_PACKAGES = {
            "com.tacz.",
            "com.mrcrayfish.guns.",
            "com.vicmatskiv.pointblank.",
            "ttv.migami.jeg.",
            "com.paneedah.weaponlib.",
    };

    private GunShots() {
    }

    /**
     * Whether a hit signature is a gun shot.
     *
     * @param kind        how the damage arrived
     * @param speed       the projectile's speed
     * @param entityClass the projectile entity's class name, or null
     */
    public static boolean isBullet(HitKind kind, float speed, @Nullable String entityClass) {
        if (kind == HitKind.HITSCAN) return true;
        if (kind != HitKind.PROJECTILE) return false;
        // The bound is strict, so a speed of exactly 80 is not enough on its own.
        if (speed > BULLET_SPEED) return true;
        if (entityClass != null) {
            for (String prefix : GUN_PACKAGES) {
                // Each prefix ends with a dot, so only classes inside those packages match, not
                // packages whose names merely start the same way.
                if (entityClass.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    public static boolean isBullet(HitInfo hit, DamageSource source) {
        Entity direct = source.getDirectEntity();
        // The class name is used only when the direct entity differs from the causing entity, so a
        // hit whose direct entity is the attacker itself is judged by speed alone.
        String cls = direct != null && direct != source.getEntity()
                ? direct.getClass().getName() : null;
        return isBullet(hit.kind(), hit.projectileSpeed(), cls);
    }
}
