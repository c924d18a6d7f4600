/*
 * Stand-in for the host's net.minecraft.server.WorldLoader: loads a world's data packs.
 */
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public class WorldLoader {
    public record DataLoadContext(RegistryAccess.Frozen datapackWorldgen) {
    }
}
