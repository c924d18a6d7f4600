/*
 * Stand-in for the host's net.minecraft.client.renderer.FogRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
