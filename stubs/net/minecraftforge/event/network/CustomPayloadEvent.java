/*
 * Stand-in for the host's net.minecraftforge.event.network.CustomPayloadEvent: only the members the
 * mod calls. Its Context tells a message's handler where it arrived and from whom.
 */
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class CustomPayloadEvent extends Event {
    public static class Context {
        private final boolean serverSide;
        private final ServerPlayer sender;
        private boolean handled;

        public Context(boolean serverSide, ServerPlayer sender) {
            this.serverSide = serverSide;
            this.sender = sender;
        }

        /** Runs the work on the receiving side's main thread: here, the one that delivers the message. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public ServerPlayer getSender() { return sender; }
        public boolean isServerSide() { return serverSide; }
        public void setPacketHandled(boolean value) { handled = value; }
    }
}
