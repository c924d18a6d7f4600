/*
 * Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: the client's
 * setup step on the mod bus. Work handed to enqueueWork runs on the posting thread.
 */
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
