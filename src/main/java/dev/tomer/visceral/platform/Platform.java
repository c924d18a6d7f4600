/*
 * Holds one lazily created PlatformServices and one ClientPlatformServices; each is built by
 * reflection the first time it is asked for and then reused by every caller. The class to
 * instantiate is named from the loader's name, so the common code never links to loader classes
 * directly.
 */
package dev.tomer.visceral.platform;

/**
 * Where the loader-specific services come from. Each is loaded once, on first use, by a class
 * name built from the loader's name.
 */
public final class Platform {

    private Platform() {}

    /**
     * Volatile, so the double-checked locking in services and client publishes a fully built
     * instance to other threads.
     */
    private static volatile PlatformServices services;
    private static volatile ClientPlatformServices client;

    public static PlatformServices services() {
        PlatformServices s = services;
        if (s == null) {
            synchronized (Platform.class) {
                s = services;
                if (s == null) {
                    // A failed load throws before the field is set, so the next call tries again.
                    services = s = load("Platform", PlatformServices.class);
                }
            }
        }
        return s;
    }

    public static ClientPlatformServices client() {
        ClientPlatformServices c = client;
        if (c == null) {
            synchronized (Platform.class) {
                c = client;
                if (c == null) {
                    client = c = load("client.ClientPlatform", ClientPlatformServices.class, "ClientPlatform");
                }
            }
        }
        return c;
    }

    /** The loader's event bridge. */
    public static EventBridge events() {
        return services().events();
    }

    public static boolean isModLoaded(String modId) {
        return services().isModLoaded(modId);
    }

    private static <T> T load(String suffix, Class<T> type) {
        return load(suffix, type, "Platform");
    }

    /** Instantiates {@code dev.tomer.visceral.<loader>.<package of path><Loader><simpleName>}. */
    private static <T> T load(String path, Class<T> type, String simpleName) {
        String loader = "forge";
        String capital = Character.toUpperCase(loader.charAt(0)) + loader.substring(1);
        if (loader.equals("neoforge")) {
            capital = "NeoForge";
        }
        String pkg = path.contains(".") ? path.substring(0, path.lastIndexOf('.') + 1) : "";
        // With loader forge, services builds dev.tomer.visceral.forge.ForgePlatform and client
        // builds dev.tomer.visceral.forge.client.ForgeClientPlatform; the client. prefix of the
        // path becomes a subpackage.
        String name = "dev.tomer.visceral." + loader + "." + pkg + capital + simpleName;
        try {
            // The class needs a no-argument constructor reachable from here; any reflective
            // failure becomes an IllegalStateException naming the class tried.
            return type.cast(
                    Class.forName(name, true, Platform.class.getClassLoader())
                            .getDeclaredConstructor()
                            .newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Visceral: no " + type.getSimpleName() + " for " + loader + " (" + name + ")", e);
        }
    }
}
