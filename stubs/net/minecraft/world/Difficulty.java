/*
 * Stand-in for the host's net.minecraft.world.Difficulty: a world's difficulty.
 */
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
