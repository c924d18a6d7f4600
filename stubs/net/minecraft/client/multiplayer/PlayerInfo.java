/*
 * Stand-in for the host's net.minecraft.client.multiplayer.PlayerInfo: only the members the mod calls.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(profile.getId()); }
}
