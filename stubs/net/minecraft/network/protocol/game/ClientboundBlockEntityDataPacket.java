/*
 * Stand-in for the host's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: only the members the mod calls.
 */
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
