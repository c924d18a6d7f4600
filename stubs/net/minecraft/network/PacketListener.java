/*
 * Stand-in for the host's net.minecraft.network.PacketListener: what handles the packets that arrive on a connection.
 */
package net.minecraft.network;

public interface PacketListener {
}
