/*
 * Static entry points for the Iron Carnivore combined form; both methods pass straight through to
 * IronCarnivore.
 */
package dev.tomer.visceral.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Player forms. */
public final class VisceralForms {
    private VisceralForms() {}

    /**
     * Turn the Iron Carnivore's combined form on or off.
     *
     * @return the result reported by {@code IronCarnivore.set}
     */
    public static boolean combineIronCarnivore(ServerPlayer p, boolean on) {
        // The player and flag are passed through unchanged, and IronCarnivore's result is returned
        // as it is.
        return dev.tomer.visceral.chem.IronCarnivore.set(p, on);
    }

    /** True while {@code e} is in the Iron Carnivore's combined form. Mirrors
     *  {@code IronCarnivore.is}. */
    public static boolean isCombined(LivingEntity e) {
        return dev.tomer.visceral.chem.IronCarnivore.is(e);
    }
}
