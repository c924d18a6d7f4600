/*
 * Stand-in for the host's net.minecraftforge.network.PacketDistributor: only the members the mod calls.
 */
package net.minecraftforge.network;

public class PacketDistributor {
}
