/*
 * Stand-in for the host's net.minecraft.network.RegistryFriendlyByteBuf: a packet buffer that also carries the registries.
 */
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(FriendlyByteBuf buf, RegistryAccess registryAccess) {
        super(buf.source);
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() { return registryAccess; }
}
