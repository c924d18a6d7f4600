/*
 * A RemotePlayer that stands in for a dead player's body, so the player renderer draws it with
 * that player's skin. Player info comes live from the connection whenever the player is listed;
 * otherwise it comes from a PlayerInfo built from the profile at construction. The arm model is
 * fixed once at construction by modelOf, and getSkin applies it over whatever model the skin
 * lookup reports.
 */
package dev.tomer.visceral.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import dev.tomer.visceral.LogOnce;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/**
 * The body a player left behind: the dead player's own model and skin.
 *
 * A player with live info in the player list uses that; otherwise the info built from the profile
 * is used.
 */
final class RemainsPlayer extends RemotePlayer {
    /** Info built from the profile, used when no live one exists. */
    private final PlayerInfo info;
    /** The skin model ("slim" or "default"), resolved once from the profile. */
    private final String model;

    RemainsPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.info = new PlayerInfo(profile, false);
        this.model = modelOf(profile);
    }

    /**
     * Looked up again on every call, so live info takes over whenever the player appears in the
     * list.
     */
    protected PlayerInfo getPlayerInfo() {
        PlayerInfo live = online(getUUID());
        return live != null ? live : info;
    }

    @Nullable
    private static PlayerInfo online(UUID id) {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        // Null when there is no connection, the id is null or the player isn't listed.
        return c != null && id != null ? c.getPlayerInfo(id) : null;
    }

    @Override
    public PlayerSkin getSkin() {
        PlayerSkin s = super.getSkin();
        // Copies every field of the resolved skin but replaces its model with the one fixed at
        // construction.
        return new PlayerSkin(s.texture(), s.textureUrl(), s.capeTexture(), s.elytraTexture(),
                "slim".equals(model) ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, s.secure());
    }

    /**
     * The model the profile's skin should be rendered with: the live info's first, the session
     * service's texture metadata second, and the default skin's model for the profile's id last.
     */
    private static String modelOf(GameProfile profile) {
        PlayerInfo live = online(profile.getId());
        if (live != null) return live.getSkin().model() == PlayerSkin.Model.SLIM ? "slim" : "default";
        try {
            MinecraftProfileTexture skin = Minecraft.getInstance().getMinecraftSessionService()
                    .getTextures(profile).skin();
            // A "model" metadata value of "slim" gives slim; any other value, or none, gives
            // default.
            if (skin != null) return "slim".equals(skin.getMetadata("model")) ? "slim" : "default";
        } catch (RuntimeException e) {
            LogOnce.warn("reading a skin for remains", e);
        }
        // Reached when there is no live info, the profile has no skin texture or the texture
        // lookup threw.
        return DefaultPlayerSkin.get(profile.getId()).model() == PlayerSkin.Model.SLIM ? "slim" : "default";
    }
}
