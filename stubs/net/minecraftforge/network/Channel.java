/*
 * Stand-in for the host's net.minecraftforge.network.Channel: only the members the mod calls.
 */
package net.minecraftforge.network;

public class Channel {
}
