/*
 * The client's registries, for stacks that are saved or read on the physical client when no
 * server runs there.
 */
package dev.tomer.visceral.platform.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;

/** The registries of the level the client is in. */
public final class ClientRegistries {
    private ClientRegistries() {}

    public static HolderLookup.Provider get() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) throw new IllegalStateException("Visceral: no registries yet");
        return level.registryAccess();
    }
}
