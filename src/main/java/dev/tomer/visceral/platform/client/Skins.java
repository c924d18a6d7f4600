/*
 * Reads a client player's skin texture and whether its arm model is the slim variant.
 */
package dev.tomer.visceral.platform.client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** Player skin resolution. */
public final class Skins {
    private Skins() {}

    public static ResourceLocation texture(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    public static boolean slim(AbstractClientPlayer player) {
        return player.getSkin().model() == PlayerSkin.Model.SLIM;
    }
}
