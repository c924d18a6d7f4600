/*
 * Stand-in for the host's net.minecraft.client.resources.SkinManager: only the members the mod calls.
 */
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

/** Fetches skins from the skin server in the host; the stand-in has none, so each profile gets its default skin. */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) { return DefaultPlayerSkin.get(profile.getId()); }
}
