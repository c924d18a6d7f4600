/*
 * Checks the four mixin configs against the sources and the built classes. For each config, every
 * name in its mixins, client and server arrays must have a source file containing "@Mixin(" and,
 * where its class is on the classpath, a class carrying the annotation. Then every .class under
 * the config's package directory is read, and each one whose file name has no '$' must be a mixin.
 */
package dev.tomer.visceral;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

class MixinConfigTest {
    private static final List<String> CONFIGS = List.of("visceral.mixins.json", "visceral.forge.mixins.json",
            "visceral.classic.mixins.json", "visceral.create.mixins.json");

    /**
     * Reads only the class header, since SKIP_CODE leaves out method bodies. It searches the
     * invisible (class-retention) annotations by type descriptor, so a runtime-visible annotation
     * of that type would not count.
     */
    private static boolean mixin(InputStream in) throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        return node.invisibleAnnotations != null && node.invisibleAnnotations.stream()
                .anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"));
    }

    /**
     * Each name a config lists is a mixin of the tree, and every class built into a config's
     * package is a mixin: the mixin runtime refuses to load any other class from that package.
     */
    @Test
    void configsNameMixinsAndTheirPackagesHoldNothingElse() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        for (String name : CONFIGS) {
            JsonObject config;
            try (InputStream in = loader.getResourceAsStream(name)) {
                assertNotNull(in, name);
                config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // The dotted package becomes a slash path, used both for the source file and for the
            // classpath resource.
            String pkg = config.get("package").getAsString().replace('.', '/');
            // A set, so a name listed under more than one side is checked once.
            Set<String> named = new HashSet<>();
            for (String side : List.of("mixins", "client", "server")) {
                if (config.has(side)) for (JsonElement e : config.getAsJsonArray(side)) named.add(e.getAsString());
            }
            for (String n : named) {
                // A dotted name resolves to a subfolder, so "client.Foo" maps to pkg/client/Foo.
                String path = pkg + "/" + n.replace('.', '/');
                assertTrue(Files.readString(Path.of("src/main/java", path + ".java")).contains("@Mixin("), name + ": " + n);
                try (InputStream in = loader.getResourceAsStream(path + ".class")) {
                    // A class not found on the classpath passes here; only the source check above
                    // applies to it.
                    assertTrue(in == null || mixin(in), name + ": " + n + " is built without @Mixin");
                }
            }
            URL dir = loader.getResource(pkg);
            // A package with no directory on the classpath is skipped, so only the listed names
            // are checked for it.
            if (dir == null) continue;
            // Path.of(URI) needs the package to be a directory on the file system, not an entry
            // inside a jar.
            Path root = Path.of(dir.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    try (InputStream in = Files.newInputStream(p)) {
                        // Files with '$' in their name, which are nested or anonymous classes, are
                        // exempt from the @Mixin check.
                        assertTrue(p.getFileName().toString().contains("$") || mixin(in),
                                root.relativize(p) + " is in the mixin package of " + name);
                    }
                }
            }
        }
    }
}
