/*
 * Stand-in for the host's net.minecraftforge.client.event.RegisterClientReloadListenersEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final Consumer<PreparableReloadListener> sink;

    public RegisterClientReloadListenersEvent(Consumer<PreparableReloadListener> sink) { this.sink = sink; }

    public void registerReloadListener(PreparableReloadListener listener) { sink.accept(listener); }
}
