/*
 * Stand-in for the host's net.minecraft.server.packs.resources.MultiPackResourceManager: the
 * packs' files. The packs here are the classpath's (the mod's jar or folder among them), read
 * under "data" or "assets".
 */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final String type;
    private final ClassLoader loader = MultiPackResourceManager.class.getClassLoader();

    public MultiPackResourceManager(String type) { this.type = type; }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        String file = type + "/" + id.getNamespace() + "/" + id.getPath();
        URL url = loader.getResource(file);
        // The first classpath entry that holds the file wins here, while the host takes it from
        // the topmost pack, the last one loaded.
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    /** Every file below {@code type/<namespace>/<directory>/} on the classpath; a name that is no valid id is left out. */
    @Override public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (String file : files()) {
            String[] parts = file.split("/", 3);
            if (parts.length < 3 || !parts[2].startsWith(directory + "/")) continue;
            ResourceLocation id = ResourceLocation.tryParse(parts[1] + ":" + parts[2]);
            // An id found under several roots is still opened from the first root that holds it,
            // whichever root put it in the map.
            if (id != null && filter.test(id)) out.put(id, new Resource(() -> loader.getResource(file).openStream()));
        }
        return out;
    }

    /** The paths below {@code type/} in every classpath folder and jar, as {@code type/namespace/path}. */
    private List<String> files() {
        List<String> files = new ArrayList<>();
        try {
            for (URL root : Collections.list(loader.getResources(type))) {
                if (root.getProtocol().equals("jar")) {
                    for (JarEntry e : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries()))
                        if (!e.isDirectory() && e.getName().startsWith(type + "/")) files.add(e.getName());
                } else if (root.getProtocol().equals("file")) {
                    Path base = Path.of(root.toURI()).getParent();
                    try (Stream<Path> walk = Files.walk(base.resolve(type))) {
                        walk.filter(Files::isRegularFile).forEach(p -> files.add(base.relativize(p).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }
}
