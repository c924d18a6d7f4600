/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.WorldOptions: a new world's seed and generation switches.
 */
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
