/*
 * Exposes a server connection's private keep-alive state: whether a keep-alive is waiting for its
 * reply, and the challenge value sent with it.
 */
package dev.tomer.visceral.mixin;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerCommonPacketListenerImpl.class)
public interface KeepAliveAccessor {

    @Accessor("keepAlivePending")
    boolean visceral$keepAlivePending();

    @Accessor("keepAliveChallenge")
    long visceral$keepAliveChallenge();
}
