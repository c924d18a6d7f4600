/*
 * Stand-in for the host's net.minecraftforge.event.network.CustomPayloadEvent: only the members the mod calls.
 */
package net.minecraftforge.event.network;

public class CustomPayloadEvent {
}
