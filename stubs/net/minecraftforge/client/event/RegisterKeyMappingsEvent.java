/*
 * Stand-in for the host's net.minecraftforge.client.event.RegisterKeyMappingsEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Consumer<KeyMapping> sink;

    public RegisterKeyMappingsEvent(Consumer<KeyMapping> sink) { this.sink = sink; }

    public void register(KeyMapping key) { sink.accept(key); }
}
