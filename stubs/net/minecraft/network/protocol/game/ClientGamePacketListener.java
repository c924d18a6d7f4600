/*
 * Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener: the
 * client's side of the game's packets.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
