/*
 * Keeps a carnivore's stored growth and big-form flag in the entity's persistent data, and turns
 * them into a body scale factor. A meal calls ate, which adds volume·0.3 up to the cap from most,
 * or a quarter of that for a dead meal. toggle, setStored, burn and clear change the flag or the
 * amount, and they call BodySize.watch whenever a big body's size may change. The cap is kept
 * under KEY_MAX as growth, meaning scale minus one, and the key is absent for the default 3. The
 * pure helpers fed, factor, mostFor and toggled hold the arithmetic the stateful methods share.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.size.BodySize;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The carnivore's growth: eating stores growth, and a body wearing the big form is scaled by it.
 */
public final class CarnivoreGrowth {

    /** The stored growth, kept as a float in persistent data. */
    public static final String KEY = "visceral_carnivore_growth";
    /** Whether the big form is worn. */
    public static final String KEY_BIG = "visceral_carnivore_big";
    /** The player's own cap on stored growth; absent means {@link #MOST}. */
    public static final String KEY_MAX = "visceral_carnivore_most";

    /** The highest cap {@link #mostFor} gives. */
    public static final double CEILING = 31;
    /** Stored growth per cubic block of prey. */
    public static final double PER_CUBIC_BLOCK = 0.3;
    /** A dead meal yields this share of a living one. */
    public static final double DEAD_SHARE = 0.25;
    /** The default cap on stored growth. */
    public static final double MOST = 3.0;
    /** Below this stored growth the big form cannot be turned on, and is turned off. */
    public static final double LEAST = 0.02;

    private CarnivoreGrowth() {}

    /**
     * Growth after one meal: {@code stored + volume·0.3·share}, capped. Negative and non-finite input
     * counts as zero.
     */
    public static double fed(double stored, double volume) { return fed(stored, volume, false); }

    public static double fed(double stored, double volume, boolean dead) { return fed(stored, volume, dead, MOST); }

    /** {@link #fed} under the given cap. */
    public static double fed(double stored, double volume, boolean dead, double cap) {
        // Stored 1 plus a dead meal of volume 2 gives 1 + 2·0.3·0.25 = 1.15, under the default cap
        // of 3.
        double s = Double.isFinite(stored) ? Math.max(0, stored) : 0;
        double v = Double.isFinite(volume) ? Math.max(0, volume) : 0;
        // The cap is applied after adding, so stored growth already above the cap comes back cut
        // down to it.
        return Math.min(cap, s + v * PER_CUBIC_BLOCK * (dead ? DEAD_SHARE : 1.0));
    }

    /** The size factor the stored growth gives: {@code 1 + stored} in the big form, else 1. */
    public static double factor(double stored, boolean big) { return factor(stored, big, MOST); }

    public static double factor(double stored, boolean big, double cap) {
        // Stored growth is clamped into 0..cap first. Stored 5 with cap 3 gives 4.0 in the big
        // form; with the form off the result is 1.0 whatever is stored.
        return big ? 1.0 + Math.max(0, Math.min(cap, Double.isFinite(stored) ? stored : 0)) : 1.0;
    }

    /** The growth cap a maximum scale allows: {@code scale - 1}, within 0 and {@link #CEILING}. */
    public static double mostFor(double scale) {
        // Scale 2.5 gives 1.5, scale 40 gives 31 and scale 0.5 gives 0. A NaN or infinite scale
        // falls back to the default 3.
        return Double.isFinite(scale) ? Math.max(0, Math.min(CEILING, scale - 1.0)) : MOST;
    }

    /** The form after a toggle: on only from off and with at least {@link #LEAST} stored. */
    public static boolean toggled(boolean big, double stored) {
        // Turning off always succeeds, because a big value of true always returns false.
        return !big && stored >= LEAST;
    }

    /** The entity's growth cap, or the default. */
    public static double most(Entity e) {
        CompoundTag d = e.getPersistentData();
        // KEY_MAX holds a cap, so 1 is added back to make it a scale before mostFor, which clamps
        // it to 0..31 again.
        return d.contains(KEY_MAX) ? mostFor(1.0 + d.getDouble(KEY_MAX)) : MOST;
    }

    /** Sets the player's maximum scale; stored growth above the new cap is cut down to it. */
    public static void setMaxScale(ServerPlayer p, double scale) {
        double most = mostFor(scale);
        CompoundTag d = p.getPersistentData();
        // The default cap is kept as the absence of the key.
        if (Math.abs(most - MOST) < 1e-9) d.remove(KEY_MAX);
        else d.putDouble(KEY_MAX, most);
        // When stored growth exceeds the new cap, setStored cuts it and notifies. Otherwise told
        // is called here, so both paths report the change.
        if (d.contains(KEY) && d.getFloat(KEY) > most) setStored(p, most);
        else CarnivoreBite.told(p);
    }

    public static double stored(ServerPlayer p) { return stored((Entity) p); }

    /** Sets stored growth, clamped to the cap; below {@link #LEAST} the big form is turned off. */
    public static void setStored(ServerPlayer p, double stored) {
        // Clamped against most(p), so setMaxScale must write KEY_MAX before calling this.
        double s = Double.isFinite(stored) ? Math.max(0, Math.min(most(p), stored)) : 0;
        CompoundTag d = p.getPersistentData();
        // Zero growth is kept as an absent key, not as 0.
        if (s <= 0) d.remove(KEY); else d.putFloat(KEY, (float) s);
        if (CarnivoreGrowth.big(p)) {
            // A big body left with too little growth is switched off. watch runs either way,
            // because its size changes.
            if (s < LEAST) d.putBoolean(KEY_BIG, false);
            BodySize.watch(p);
        }
        CarnivoreBite.told(p);
    }

    public static double stored(Entity e) {
        CompoundTag d = e.getPersistentData();
        // Clamped on read too, so a value above a later, lower cap never reaches factor.
        return d.contains(KEY) ? Math.max(0, Math.min(most(e), d.getFloat(KEY))) : 0.0;
    }

    /** Whether the entity wears the big form. */
    public static boolean big(Entity e) {
        return e.getPersistentData().getBoolean(KEY_BIG);
    }

    /**
     * The scale factor this entity's body should have: server side, for a carnivore wearing the big form;
     * 1.0 otherwise.
     */
    public static double factor(Entity e) {
        // Client-side entities, non-carnivores and entities with a null level always get 1.0.
        if (e.level() == null || e.level().isClientSide() || !CarnivoreBite.carnivore(e)) return 1.0;
        CompoundTag d = e.getPersistentData();
        return d.getBoolean(KEY_BIG) ? factor(stored(e), true, most(e)) : 1.0;
    }

    /** Stores the growth from a meal. Returns whether growth actually rose. */
    public static boolean ate(ServerPlayer p, double volume) { return ate(p, volume, false); }

    public static boolean ate(ServerPlayer p, double volume, boolean dead) {
        double was = stored(p);
        double now = fed(was, volume, dead, most(p));
        // A meal that adds no more than 1e-9, including any meal eaten at the cap, leaves the data
        // untouched and returns false.
        if (now <= was + 1e-9) return false;
        p.getPersistentData().putFloat(KEY, (float) now);
        // Only a body wearing the form needs resizing, because stored growth alone does not change
        // the factor.
        if (big(p)) BodySize.watch(p);
        return true;
    }

    /**
     * Toggles the big form for a living carnivore. Turning it on needs stored growth and pays the
     * growth's hunger cost; the player is told why a toggle fails.
     */
    public static boolean toggle(ServerPlayer p) {
        if (!CarnivoreBite.carnivore(p) || !p.isAlive()) return false;
        boolean was = big(p);
        double stored = stored(p);
        boolean now = toggled(was, stored);
        // Off and staying off can only mean too little stored growth.
        if (!was && !now) {
            p.displayClientMessage(Component.translatable("visceral.form.carnivore.nothing_stored"), true);
            return false;
        }
        // Only turning on costs hunger, priced by the factor the body will have. If pay fails, the
        // form stays unchanged.
        if (now && !was && !CarnivoreHunger.pay(p, CarnivoreHunger.growCost(factor(stored, true, most(p))))) {
            p.displayClientMessage(Component.translatable("visceral.form.carnivore.too_hungry_to_grow"), true);
            return false;
        }
        p.getPersistentData().putBoolean(KEY_BIG, now);
        BodySize.watch(p);
        // Locale.ROOT fixes the decimal point regardless of the server's default locale.
        p.displayClientMessage(now
                ? Component.translatable("visceral.form.carnivore.grow_on", String.format(Locale.ROOT, "%.2f", factor(stored, true, most(p))))
                : Component.translatable("visceral.form.carnivore.grow_off"), true);
        return true;
    }

    /** Removes the stored growth, the form and the carnivore hunger; a body that was big is re-sized. */
    public static void clear(Entity e) {
        CompoundTag d = e.getPersistentData();
        boolean was = d.getBoolean(KEY_BIG);
        d.remove(KEY);
        d.remove(KEY_BIG);
        CarnivoreHunger.clear(e);
        // Only a body that was big is resized, and only on the server side.
        if (was && e instanceof LivingEntity l && !e.level().isClientSide()) BodySize.watch(l);
    }

    /** Lowers stored growth to {@code now}; below {@link #LEAST} it is cleared and the form turned off. */
    public static void burn(ServerPlayer p, double now) {
        // Same clamping as setStored. Below LEAST the form is forced off even when the body was
        // not big.
        double s = Double.isFinite(now) ? Math.max(0, Math.min(most(p), now)) : 0;
        CompoundTag d = p.getPersistentData();
        if (s < LEAST) {
            d.remove(KEY);
            d.putBoolean(KEY_BIG, false);
        } else d.putFloat(KEY, (float) s);
        // watch runs whether or not the form is on.
        BodySize.watch(p);
        CarnivoreBite.told(p);
    }

    /** For tests: sets stored growth directly, with the form off. */
    public static void testSet(Entity e, double stored) {
        // Clamped to the default cap rather than the entity's own cap, and the form flag is
        // written false instead of removed.
        e.getPersistentData().putFloat(KEY, (float) Math.max(0, Math.min(MOST, stored)));
        e.getPersistentData().putBoolean(KEY_BIG, false);
    }
}
