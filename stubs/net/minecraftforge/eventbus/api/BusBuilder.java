/*
 * Stand-in for the host's net.minecraftforge.eventbus.api.BusBuilder: only the members the mod calls.
 */
package net.minecraftforge.eventbus.api;

public class BusBuilder {
}
