/*
 * Stand-in for the host's net.minecraftforge.eventbus.api.IEventBus: only the members the mod calls.
 */
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
