/*
 * Stand-in for the host's net.minecraftforge.network.ChannelBuilder: only the members the mod calls.
 */
package net.minecraftforge.network;

public class ChannelBuilder {
}
