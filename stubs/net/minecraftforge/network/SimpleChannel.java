/*
 * Stand-in for the host's net.minecraftforge.network.SimpleChannel: only the members the mod calls.
 */
package net.minecraftforge.network;

public class SimpleChannel {
}
