/*
 * Stand-in for the host's net.minecraft.world.level.material.FogType: what the camera is inside.
 */
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
