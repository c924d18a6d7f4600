/*
 * Stand-in for the host's net.minecraft.network.RegistryFriendlyByteBuf: only the members the mod calls.
 */
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
