/*
 * Stand-in for the host's net.minecraft.network.protocol.Packet: a message sent to the listener on
 * the other side.
 */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
