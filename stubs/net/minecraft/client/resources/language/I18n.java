/*
 * Stand-in for the host's net.minecraft.client.resources.language.I18n: only the members the mod calls.
 */
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;

/** The English translations of the classpath's assets (lang/en_us.json of each namespace), loaded on first use. */
public class I18n {
    private static Map<String, String> translations;

    public static boolean exists(String key) { return translations().containsKey(key); }

    /** The key's text with its arguments put in ({@code %s}, {@code %1$s}); a key with no text shows as itself. */
    public static String get(String key, Object... args) {
        String text = translations().getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return args.length == 0 ? text : String.format(text, shown);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            Map<String, String> loaded = new HashMap<>();
            for (Resource file : new MultiPackResourceManager("assets").listResources("lang", id -> id.getPath().endsWith("/en_us.json")).values()) {
                try (Reader in = file.openAsReader()) {
                    JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> loaded.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            translations = loaded;
        }
        return translations;
    }
}
