/*
 * Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members the mod calls.
 */
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
