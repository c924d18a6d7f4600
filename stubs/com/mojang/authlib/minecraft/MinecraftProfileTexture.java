/*
 * Stand-in for the host's com.mojang.authlib.minecraft.MinecraftProfileTexture: only the members the mod calls.
 */
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
}
