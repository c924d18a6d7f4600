/*
 * Keeps the named grab providers that other mods hand over, along with the index layout of the
 * array their pick returns. register turns each offer into a GrabProvider, either directly or
 * wrapped by ReflectedProvider, drops any older entry of the same name and appends the new one.
 * Callers read the list through any, providers and registered. They report a throwing provider
 * through broke, which removes it so it is not called again.
 */
package dev.tomer.visceral.api.grab;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The registry of other mods' grab providers. Thread-safe; duplicate names
 * replace.
 */
public final class VisceralGrab {

    public static final int VERSION = 1;

    /** Layout of the array returned by {@link GrabProvider#pick}. */
    public static final int PICK_SIZE = 8;
    /**
     * A pick array therefore reads: the id at 0, the hit point's x, y, z at 1 to 3, the normal's
     * x, y, z at 4 to 6, and the mass at 7, eight values in all.
     */
    public static final int PICK_ID = 0;
    public static final int PICK_HIT = 1;
    public static final int PICK_NORMAL = 4;
    public static final int PICK_MASS = 7;
    private static final Logger LOG = LogUtils.getLogger();

    private record Named(String name, GrabProvider provider) {}

    /**
     * Copy-on-write, so the loops in providers, registered and broke each walk a snapshot and
     * never fail while another thread registers or removes a provider.
     */
    private static final List<Named> PROVIDERS = new CopyOnWriteArrayList<>();

    private VisceralGrab() {}

    /**
     * Register {@code provider} under a readable {@code name}, replacing any
     * provider of the same name.
     *
     * <p>The provider is taken as an {@code Object}: a {@link GrabProvider} is
     * used as it is, any other object carrying the contract's method shapes is
     * wrapped through reflection ({@link ReflectedProvider}), and anything else
     * is refused with a warning.
     *
     * @return {@code true} if the provider was usable and now registered,
     *         {@code false} if refused.
     */
    public static boolean register(String name, Object provider) {
        if (name == null || provider == null) {
            return false;
        }
        GrabProvider calls;
        if (provider instanceof GrabProvider p) {
            calls = p;
        } else {
            try {
                calls = ReflectedProvider.of(provider);
            } catch (NoSuchMethodException e) {
                LOG.warn("Visceral: grab provider '{}' ({}) is not one: {}",
                        name, provider.getClass().getName(), e.getMessage());
                return false;
            }
        }
        // Removing first keeps names unique. The new entry goes to the end of the list, not into
        // the old one's place.
        unregister(name);
        PROVIDERS.add(new Named(name, calls));
        LOG.info("Visceral: its hand can now take hold of {}'s objects", name);
        return true;
    }

    /** Unregister by name. */
    public static boolean unregister(String name) {
        return PROVIDERS.removeIf(n -> n.name.equals(name));
    }

    /** Whether any grab provider is registered. */
    public static boolean any() {
        return !PROVIDERS.isEmpty();
    }

    /** A snapshot of the registered providers. */
    public static List<GrabProvider> providers() {
        List<GrabProvider> out = new ArrayList<>(PROVIDERS.size());
        for (Named n : PROVIDERS) {
            out.add(n.provider);
        }
        return out;
    }

    /** Is {@code provider} the very object currently registered (identity, not equality)? */
    public static boolean registered(GrabProvider provider) {
        for (Named n : PROVIDERS) {
            // Compares references, so a provider that is equal but a different instance does not
            // count, and neither does the raw object behind a ReflectedProvider wrapper.
            if (n.provider == provider) {
                return true;
            }
        }
        return false;
    }

    /**
     * The provider threw: switch it off, but only if it is still registered,
     * so it is logged once.
     */
    public static void broke(GrabProvider provider, Throwable t) {
        for (Named n : PROVIDERS) {
            if (n.provider == provider) {
                // Removing during the loop is allowed because the loop walks the copy-on-write
                // snapshot. A second broke for the same provider finds nothing and logs nothing.
                PROVIDERS.remove(n);
                LOG.warn("Visceral: grab provider '{}' failed and is switched off", n.name, t);
                return;
            }
        }
    }
}
