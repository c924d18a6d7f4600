/*
 * Stand-in for the host's net.minecraft.world.level.ClipContext: only the members the mod calls.
 */
package net.minecraft.world.level;

public class ClipContext {
}
