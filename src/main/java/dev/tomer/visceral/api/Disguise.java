/*
 * Static facade that answers disguise questions and teaches disguises by delegating each call to
 * Mimic. Null entities short-circuit to false where a null check is shown.
 */
package dev.tomer.visceral.api;

import dev.tomer.visceral.chem.Mimic;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Entities running a disguise.
 */
public final class Disguise {
    private Disguise() {}

    /** Is this entity in disguise? */
    public static boolean of(@Nullable Entity e) {
        return e != null && Mimic.disguised(e);
    }

    /** True when {@code wearer}'s disguise is hidden from {@code viewer}. */
    public static boolean hides(@Nullable Entity viewer, @Nullable Entity wearer) {
        // Only a null wearer short-circuits; a null viewer is passed to Mimic as it is.
        return wearer != null && Mimic.hiddenFrom(viewer, wearer);
    }

    /** Teach {@code viewer} what {@code disguised} really is – call from your own discovery
     *  mechanics. */
    public static void reveal(Entity viewer, Player disguised) {
        Mimic.know(viewer, disguised);
    }

    /** The name Visceral speaks for this entity. */
    public static Component name(Entity e) {
        // No null check is made here, so e goes straight to Mimic.name.
        return Mimic.name(e);
    }
}
