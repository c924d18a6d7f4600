/*
 * Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent: the setup
 * step on the mod bus. Work handed to enqueueWork runs on the posting thread, the loader's main one.
 */
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
