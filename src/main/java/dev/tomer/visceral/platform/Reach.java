/*
 * Reads a player's two interaction ranges, entity reach for attacking and block reach for
 * breaking, straight from the vanilla player methods.
 */
package dev.tomer.visceral.platform;

import net.minecraft.world.entity.player.Player;

/**
 * How far a player can reach: entity reach for hitting, block reach for breaking.
 */
public final class Reach {

    private Reach() {}

    public static double entity(Player player) {
        return player.entityInteractionRange();
    }

    public static double block(Player player) {
        return player.blockInteractionRange();
    }
}
