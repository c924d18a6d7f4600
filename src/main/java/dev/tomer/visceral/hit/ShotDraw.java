/*
 * Judges arrows shot by living non-players against a fully drawn critical shot. scale() compares
 * the damage the arrow would deal at its speed and base with a full-draw crit from a bow of the
 * shooter's Power level, and returns their ratio between 1 and MAX_SCALE. drawnBase and drawnSpeed
 * give the base and speed such arrows are read at. The speed helpers raise a mob shot's speed to a
 * fixed floor. Tridents, player arrows and client-side arrows are left unscaled.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.platform.Enchants;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * How far a non-player's arrow falls short of a fully drawn critical shot, and the speeds and bases
 * its shots are read at. Tridents and players' arrows are left as they are.
 */
public final class ShotDraw {

    private ShotDraw() {}

    /** A fully drawn arrow's speed. */
    public static final double FULL_DRAW = 3.0;

    /** A critical shot's damage multiplier. */
    public static final double CRIT = 2.0 / 1.5;

    /** Below this speed an arrow counts as spent. */
    public static final double SPENT = 0.8;

    /** The most a mob's shot is scaled up by. */
    public static final double MAX_SCALE = 3.0;

    /** An arrow's base damage from a bow without Power. */
    public static final double PLAIN_BASE = 2.0;

    /** How much a mob's arrow behind {@code source} is scaled up, or {@code 1} for any other source. */
    public static double scale(DamageSource source) {
        AbstractArrow arrow = mobsArrow(source);
        if (arrow == null) return 1;
        // The cast holds because mobsArrow returned the arrow only when its owner is a
        // LivingEntity.
        return scale(arrow.getDeltaMovement().length(), arrow.getBaseDamage(),
            plainBase((LivingEntity) arrow.getOwner()));
    }

    /** The server-side non-trident arrow behind {@code source} if a living non-player shot it, else {@code null}. */
    @Nullable
    static AbstractArrow mobsArrow(DamageSource source) {
        Entity direct = source.getDirectEntity();
        // Non-null only for a server-side, non-trident arrow whose owner is living and not a
        // player.
        return direct instanceof AbstractArrow arrow && !(arrow instanceof ThrownTrident)
            && !arrow.level().isClientSide() && arrow.getOwner() instanceof LivingEntity owner && !(owner instanceof Player)
            ? arrow : null;
    }

    /** Whether {@code source} is a mob's arrow that isn't spent. */
    public static boolean mobsShot(DamageSource source) {
        AbstractArrow arrow = mobsArrow(source);
        // A mob's arrow slower than 0.8 is not counted as a shot.
        return arrow != null && arrow.getDeltaMovement().length() >= SPENT;
    }

    /** The base damage of {@code shooter}'s main-hand bow, from its Power level. */
    static double plainBase(@Nullable LivingEntity shooter) {
        // With no shooter, Power is taken as 0, giving the plain base of 2.
        int power = shooter == null ? 0 : Enchants.level(
            shooter.getMainHandItem(), Enchantments.POWER);
        return plainBase(power);
    }

    /** The base damage of a bow with Power {@code power}. */
    public static double plainBase(int power) {
        // Power 0 gives 2.0, Power 1 gives 3.0 and Power 3 gives 2 + 1.5 + 0.5 = 4.0.
        return PLAIN_BASE + (power > 0 ? power * 0.5 + 0.5 : 0);
    }

    /** {@link #scale(double, double, double)} with the arrow's own base as the plain one. */
    public static double scale(double speed, double base) {
        return scale(speed, base, base);
    }

    /**
     * The ratio of a fully drawn critical shot's damage to this shot's, between 1 and
     * {@link #MAX_SCALE}; {@code 1} for a spent or harmless arrow. A positive {@code plain} caps the
     * base the full shot is counted from.
     */
    public static double scale(double speed, double base, double plain) {
        // Written as a negation so NaN speeds or bases also return 1.
        if (!(speed >= SPENT && base > 0)) return 1;
        // The arrow's own damage is speed times base rounded up, and never less than 1.
        double own = Math.max(1, Math.ceil(speed * base));
        // A full draw at speed 3, counted from the smaller of base and a positive plain, times the
        // crit factor. For speed 1.6, base 2 and plain 2: own = ceil(3.2) = 4, full = 3 * 2 * 4/3
        // = 8, so the ratio is 2.
        double full = FULL_DRAW * Math.min(base, plain > 0 ? plain : base) * CRIT;
        // At speed 0.9 the ratio would be 8/2 = 4, so it is capped at 3. At speed 3 it is 8/6,
        // about 1.33.
        return Math.max(1, Math.min(MAX_SCALE, full / own));
    }

    /** A mob's arrow's base damage capped at its bow's plain base; other arrows keep theirs. */
    public static double drawnBase(AbstractArrow arrow) {
        boolean mobs = !(arrow instanceof ThrownTrident)
            && arrow.getOwner() instanceof LivingEntity owner && !(owner instanceof Player);
        // For a mob's arrow, a base above the bow's plain base is cut down to it.
        return mobs ? Math.min(arrow.getBaseDamage(), plainBase((LivingEntity) arrow.getOwner()))
            : arrow.getBaseDamage();
    }

    /** A mob's unspent arrow's speed raised to a full draw's; other speeds are kept. */
    public static double drawnSpeed(AbstractArrow arrow, double v) {
        boolean mobs = !(arrow instanceof ThrownTrident)
            && arrow.getOwner() instanceof LivingEntity owner && !(owner instanceof Player);
        // Spent mob arrows and all other arrows keep their speed. An unspent mob arrow moves at
        // least at full draw.
        return mobs && v >= SPENT ? Math.max(v, FULL_DRAW) : v;
    }

    /** {@code speed}, raised to the mobs' floor when the shot was scaled up. */
    public static float speed(float speed, double scale) {
        // A scale of exactly 1 means no raise.
        return speed(speed, scale > 1);
    }

    /** {@code speed}, raised to at least 60 for a mob's shot. */
    public static float speed(float speed, boolean mobs) {
        return mobs ? Math.max(speed, 60.0f) : speed;
    }
}
