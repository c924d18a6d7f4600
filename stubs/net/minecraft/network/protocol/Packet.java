/*
 * Stand-in for the host's net.minecraft.network.protocol.Packet: only the members the mod calls.
 */
package net.minecraft.network.protocol;

public class Packet {
}
