/*
 * Stand-in for the host's com.mojang.authlib.minecraft.MinecraftSessionService: the sign-in service's profile look-ups. Not rebuilt: the host hands one in.
 */
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

public interface MinecraftSessionService {
    MinecraftProfileTextures getTextures(GameProfile profile);
}
