/*
 * Stand-in for the host's net.minecraftforge.event.level.BlockEvent: only the members the mod calls.
 */
package net.minecraftforge.event.level;

public class BlockEvent {
}
