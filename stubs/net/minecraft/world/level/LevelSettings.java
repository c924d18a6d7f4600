/*
 * Stand-in for the host's net.minecraft.world.level.LevelSettings: only the members the mod calls.
 */
package net.minecraft.world.level;

public class LevelSettings {
}
