/*
 * Stand-in for the host's net.minecraft.server.network.ServerCommonPacketListenerImpl: only the members the mod calls.
 */
package net.minecraft.server.network;

public class ServerCommonPacketListenerImpl {
}
