/*
 * Stand-in for the host's net.minecraft.world.level.block.state.properties.Half: only the members the mod calls.
 */
package net.minecraft.world.level.block.state.properties;

public class Half {
}
