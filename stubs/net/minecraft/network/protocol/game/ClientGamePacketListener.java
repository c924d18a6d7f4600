/*
 * Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener: only the members the mod calls.
 */
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
