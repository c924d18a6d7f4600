/*
 * Client start-up on Forge. init binds the client events and initialises the client at once, and
 * leaves client setup and config loading to listeners on the mod bus.
 */
package dev.tomer.visceral.forge.client;

import dev.tomer.visceral.client.VisceralClient;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Forge's client entrypoint: binds the client events, initialises the client and hooks client setup and
 * client config loading on the mod bus.
 */
public final class VisceralForgeClient {
    private VisceralForgeClient() {}

    /**
     * @param modBus The mod event bus, which is what the client and config setup events actually ride.
     */
    public static void init(final IEventBus modBus) {
        ForgeClientEvents.bindAll();
        VisceralClient.init();

        // event::enqueueWork is passed in, so clientSetup's work is queued through the setup event
        // rather than run inside the listener.
        modBus.addListener((final FMLClientSetupEvent event) ->
            VisceralClient.clientSetup(event::enqueueWork)
        );

        modBus.addListener((final ModConfigEvent.Loading event) -> {
            // Loading fires once per config, so every spec except the client one is ignored.
            // Migration runs only after the loaded data has been handed over.
            if (event.getConfig().getSpec() != VisceralConfig.CLIENT_SPEC) return;

            VisceralConfig.clientLoaded(event.getConfig().getConfigData());
            VisceralConfig.migrate();
        });
    }
}
