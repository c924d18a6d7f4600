/*
 * Stand-in for the host's net.minecraftforge.event.ForgeEventFactory: only the members the mod calls.
 */
package net.minecraftforge.event;

public class ForgeEventFactory {
}
