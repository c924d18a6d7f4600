/*
 * Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager: the files of the
 * loaded resource or data packs; the host hands one in.
 */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under the directory whose id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter);

    default InputStream open(ResourceLocation id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
