/*
 * Stand-in for the host's net.minecraft.client.resources.DefaultPlayerSkin: only the members the mod calls.
 */
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULT_SKINS = {
        skin("textures/entity/player/slim/alex.png", PlayerSkin.Model.SLIM),
        skin("textures/entity/player/wide/steve.png", PlayerSkin.Model.WIDE)};

    private static PlayerSkin skin(String path, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(path), null, null, null, model, true);
    }

    public static ResourceLocation getDefaultTexture() { return DEFAULT_SKINS[1].texture(); }

    /** One of the default skins, picked from the id so that one player always gets the same one. */
    public static PlayerSkin get(UUID id) { return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)]; }
}
