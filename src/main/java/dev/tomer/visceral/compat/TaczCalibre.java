/*
 * Classifies a TaCZ projectile's calibre and wound size. It reads the round's ammo id, its damage
 * at its own position, its armour piercing and its pellet count through reflection, then hands
 * them to Calibre and GunWoundSize. Reflective handles are cached across calls and looked up again
 * when a bullet of another class arrives. Config-derived maps are rebuilt only when the config
 * returns a different list object. A failed classification sets a shared flag, after which of()
 * and woundSize() give their neutral answers.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.GunWoundSize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Reads a TaCZ round's calibre from the projectile itself, the same way
 * {@link TaczHits} reads its armour piercing: ammo id, damage, armour
 * piercing, pellet count and the configured ammo-id overrides go to
 * {@link Calibre#classify}.
 *
 * <p>Only a TaCZ round is touched ({@link TaczHits#isTaczRound}); a read that
 * throws turns the calibre reading off.
 */
public final class TaczCalibre {
    /**
     * Cached handles; each one is looked up again when the current bullet is not an instance of
     * the cached member's declaring class.
     */
    @Nullable
    private static Method ammoId;
    @Nullable
    private static Method damageAt;
    @Nullable
    private static Field damageModifier; // found on the bullet's class or a superclass
    /**
     * Set by read() on failure, and checked by both read() and woundSize().
     */
    private static boolean broken;

    /**
     * The identity of the config list the overrides were last built from; null forces the first
     * build.
     */
    @Nullable
    private static List<? extends String> readFrom;
    private static Map<String, Calibre> overrides = Map.of();
    private static Map<Calibre, Float> scales = Map.of();
    @Nullable
    private static List<? extends String> scalesFrom;

    private TaczCalibre() {
    }

    /** The calibre of {@code bullet}, or {@code NONE} when it isn't a readable round. */
    public static Calibre of(@Nullable Entity bullet) {
        if (bullet == null || !TaczHits.isTaczRound(bullet)) {
            return Calibre.NONE;
        }
        // Calibre.live receives the classified value, which is NONE when reading is off or has
        // failed.
        return Calibre.live(read(bullet));
    }

    /**
     * The calibre as classified, or NONE when reading is turned off or fails.
     */
    static Calibre read(Entity bullet) {
        if (broken) {
            return Calibre.NONE;
        }
        try {
            String id = ammoIdOf(bullet);
            // Armour piercing comes from TaczHits; the other three inputs are read here.
            float ap = TaczHits.armourPiercing(bullet);
            int pellets = pelletsOf(bullet);
            float damage = damageOf(bullet);
            return Calibre.classify(id, damage, ap, pellets, overrides());
        } catch (RuntimeException | LinkageError e) {
            broken = true; // don't keep failing on the tick path
            LogOnce.warn("a TaCZ round's calibre (holes are as before now)", e);
            return Calibre.NONE;
        }
    }

    private static Map<String, Calibre> overrides() {
        List<? extends String> raw;
        try {
            raw = VisceralConfig.COMMON.gunCalibres.get();
        } catch (IllegalStateException config) {
            return Map.of(); // spec not built yet
        }
        // This is a reference comparison: an equal list in a new object still triggers a rebuild,
        // and an unchanged object skips the parse.
        if (raw != readFrom) { // rebuild only when the config list changes
            readFrom = raw;
            overrides = Calibre.overrides(raw);
        }
        return overrides;
    }

    /**
     * The wound size for {@code bullet}, or 1 when there's nothing to size by
     * (not a readable round, reading off, old holes in dev). It is the class
     * scale from {@code gunWoundSizes} combined with a damage factor (1 for a
     * round named by id) and, when range wounds are on and {@code at} is given,
     * a factor for the distance from the shooter's eyes to {@code at}
     * ({@link GunWoundSize}).
     */
    public static float woundSize(@Nullable Entity bullet, @Nullable Vec3 at) {
        if (bullet == null || broken || !TaczHits.isTaczRound(bullet) || Calibre.devOldHoles()) {
            return 1.0F;
        }
        try {
            Calibre c = read(bullet);
            // NONE here also covers a read that has just failed and set broken.
            if (c == Calibre.NONE) {
                return 1.0F;
            }
            String id = ammoIdOf(bullet);
            // A round named by id takes no damage factor.
            double byDamage = Calibre.namedById(id, overrides()) ? 1.0 : GunWoundSize.damageFactor(c, damageOf(bullet));
            double range = 1.0;
            // by class: a configured entry sets its size
            Float scale = classScales().get(c);
            boolean byRange = true; double strength = 1.0;
            // If the config spec is not built yet, range wounds default to on with strength 1.
            try { byRange = (Boolean) VisceralConfig.setting(VisceralConfig.COMMON.gunRangeWounds); strength = (Double) VisceralConfig.setting(VisceralConfig.COMMON.gunRangeStrength); } catch (IllegalStateException config) { /* spec not built: defaults */ }
            // Without a hit point the range factor stays at 1, so only the class scale and the
            // damage factor shape the size.
            if (byRange && at != null) {
                double d = shooterDistance(bullet, at);
                range = GunWoundSize.rangeFactor(d, strength);
            }
            // A calibre with no configured scale uses 1.0.
            return GunWoundSize.size(c, scale == null ? 1.0 : scale.floatValue(), byDamage, range);
        } catch (RuntimeException | LinkageError e) {
            LogOnce.warn("a TaCZ round's wound size (now as its calibre's)", e);
            return 1.0F;
        }
    }

    static double shooterDistance(Entity bullet, Vec3 at) {
        Entity owner = bullet instanceof Projectile p ? p.getOwner() : null;
        // NaN marks an unknown distance: no owner, a bullet that is not a Projectile, or an owner
        // in another level. GunWoundSize.rangeFactor receives it as it is.
        return owner == null || owner.level() != bullet.level() ? Double.NaN : owner.getEyePosition().distanceTo(at);
    }

    private static Map<Calibre, Float> classScales() {
        List<? extends String> raw;
        try {
            raw = VisceralConfig.setting(VisceralConfig.COMMON.gunWoundSizes);
        } catch (IllegalStateException config) {
            return Map.of(); // spec not built yet
        }
        if (raw != scalesFrom) {
            scalesFrom = raw;
            scales = GunWoundSize.classScales(raw);
        }
        return scales;
    }

    @Nullable
    private static String ammoIdOf(Entity bullet) {
        try {
            // Resolving on the runtime class also finds an inherited public getAmmoId.
            if (ammoId == null || !ammoId.getDeclaringClass().isInstance(bullet)) {
                ammoId = bullet.getClass().getMethod("getAmmoId");
            }
            Object id = ammoId.invoke(bullet);
            return id == null ? null : id.toString();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static float damageOf(Entity bullet) {
        try {
            if (damageAt == null || !damageAt.getDeclaringClass().isInstance(bullet)) {
                damageAt = bullet.getClass().getMethod("getDamage", Vec3.class);
            }
            // A non-Float result, NaN or infinity all read as zero damage.
            return damageAt.invoke(bullet, bullet.position()) instanceof Float f && Float.isFinite(f) ? f : 0.0F;
        } catch (ReflectiveOperationException e) {
            return 0.0F;
        }
    }

    private static int pelletsOf(Entity bullet) {
        // The damageModifier field is 1 for one pellet and a share for a load spread
        // over many, so the pellet count is its rounded reciprocal; zero pellets
        // means the field did not answer.
        try {
            if (damageModifier == null || !damageModifier.getDeclaringClass().isInstance(bullet)) {
                damageModifier = null;
                // Walks up from the bullet's class, stopping below Entity, and takes the nearest
                // declaration of the field; if none is found, the cache stays null and the next
                // bullet searches again.
                for (Class<?> c = bullet.getClass(); c != null && c != Entity.class && damageModifier == null; c = c.getSuperclass()) {
                    try { Field f = c.getDeclaredField("damageModifier"); f.setAccessible(true); damageModifier = f; } catch (NoSuchFieldException absent) { /* try the superclass */ }
                }
                if (damageModifier == null) return 0;
            }
            return pellets(damageModifier.getFloat(bullet));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** A pellet count from a raw modifier — zero when there is nothing to read (see {@link Calibre#classify}). */
    static int pellets(float share) {
        // A non-finite, zero or negative share, or one clearly above one, means the field gave no
        // usable answer.
        if (!Float.isFinite(share) || share <= 0.0F || share > 1.0001F) {
            return 0;
        }
        // Worked examples: share 1 gives 1, 0.125 gives 8, and 0.3 gives round(3.33) = 3; a share
        // of 1.0001, just above one, still rounds to one pellet.
        return Math.max(1, Math.round(1.0F / share));
    }
}
