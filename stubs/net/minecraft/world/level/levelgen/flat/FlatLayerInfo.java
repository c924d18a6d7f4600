/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.flat.FlatLayerInfo: only the members the mod calls.
 */
package net.minecraft.world.level.levelgen.flat;

public class FlatLayerInfo {
}
