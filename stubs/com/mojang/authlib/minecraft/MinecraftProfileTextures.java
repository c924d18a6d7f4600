/*
 * Stand-in for the host's com.mojang.authlib.minecraft.MinecraftProfileTextures: the textures of a profile.
 */
package com.mojang.authlib.minecraft;

public record MinecraftProfileTextures(MinecraftProfileTexture skin) {
}
