/*
 * Stand-in for the host's net.minecraft.client.resources.language.I18n: only the members the mod calls.
 */
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

/** The loaded language's translations; the stand-in loads no language files, so it holds none until some are put in. */
public class I18n {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    public static boolean exists(String key) { return TRANSLATIONS.containsKey(key); }
}
