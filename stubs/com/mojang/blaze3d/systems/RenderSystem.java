/*
 * Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem: only the members the mod calls.
 */
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
