/*
 * Holds only the Context interface that message handlers receive. Through it a handler can
 * schedule work with enqueueWork, read the sending player, mark the packet handled and see the
 * direction the packet arrived in.
 */
package dev.tomer.visceral.platform.net;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Namespace holder for the per-packet context interface, addressed as
 * {@code NetworkEvent.Context}.
 */
public final class NetworkEvent {
    /**
     * The private constructor means the holder can never be instantiated.
     */
    private NetworkEvent() {}

    /**
     * Per-packet context contract.
     */
    public interface Context {
        /**
         * Schedule work to run; returns a future for ordering.
         */
        CompletableFuture<Void> enqueueWork(Runnable runnable);

        /**
         * Returns the sender player, or {@code null} if there is none.
         */
        @Nullable
        ServerPlayer getSender();

        /**
         * Mark this packet as handled.
         */
        void setPacketHandled(boolean handled);

        /** Direction in which this packet was received. */
        NetworkDirection getDirection();
    }
}
