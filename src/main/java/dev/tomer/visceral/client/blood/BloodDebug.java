/*
 * Collects debug lines, each written to the log and kept for a short on-screen list, while the
 * bloodDebug client option is on. say drops a line repeated within two seconds, keeps the twelve
 * newest, and draw shows only the ones under six seconds old. The statics are shared by every
 * caller with no locking.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Prints, one line at a time, what set a splat down somewhere other than where it landed,
 * to the log and on screen.
 *
 * Off until the config turns it on.
 */
public final class BloodDebug {
    /** How long a spoken line stays on the screen. */
    static final long SHOW_MS = 6_000L;

    /** The same line said again within this time is dropped. */
    static final long REPEAT_MS = 2_000L;

    /** The spoken lines, oldest first, with when each was said. */
    private static final ArrayDeque<Object[]> LINES = new ArrayDeque<>();

    /** When each distinct line was last said, for the repeats to be dropped. */
    private static final Map<String, Long> SAID = new HashMap<>();

    private BloodDebug() {}

    public static boolean on() {
        try {
            // A read that throws a RuntimeException counts as off, so every entry point quietly
            // does nothing until the config can be read.
            return VisceralConfig.CLIENT.bloodDebug.get();
        } catch (RuntimeException e) {
            return false; // the config is not loaded yet
        }
    }

    /** Says {@code text} about entity {@code e}, under the heading {@code what}. */
    public static void note(Entity e, String what, String text) {
        if (!on()) return;
        say(name(e) + " " + what, text);
    }

    /** Logs a line and shows it on screen, unless the same line was said within REPEAT_MS. */
    public static void say(String key, String text) {
        if (!on()) return;
        long now = System.currentTimeMillis();
        // Repeats are judged on key and text together, so the same text about two entities is
        // never dropped as a repeat.
        String full = key + ": " + text;
        Long last = SAID.get(full);
        if (last != null && now - last < REPEAT_MS) return; // said this, recently
        // Keep the map from growing without bound; forgotten lines may be said again.
        if (SAID.size() > 512) SAID.clear();
        SAID.put(full, now);
        Visceral.LOGGER.info("Visceral blood: {}", full);
        // Each entry is {text, time said}; the list is trimmed to the twelve newest right after
        // adding.
        LINES.addLast(new Object[] { full, now });
        while (LINES.size() > 12) LINES.removeFirst();
    }

    /** The entity type's path and the entity's id, e.g. {@code pig#42}. */
    public static String name(Entity e) {
        // An entity type with no registry key is shown as "?".
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return (id == null ? "?" : id.getPath()) + "#" + e.getId();
    }

    /** Draws the lines said within SHOW_MS at the top left of the screen. */
    static void draw(GuiGraphics g) {
        if (LINES.isEmpty() || !on()) return;
        long now = System.currentTimeMillis();
        // Lines expire only when drawn, so between draws the list may hold old lines, at most
        // twelve.
        Iterator<Object[]> it = LINES.iterator();
        while (it.hasNext()) if (now - (long) it.next()[1] > SHOW_MS) it.remove();

        Font font = Minecraft.getInstance().font;
        // Lines start 2 pixels from the top and sit 10 pixels apart, in opaque light red with a
        // shadow.
        int y = 2;
        for (Object[] line : LINES) {
            g.drawString(font, "Visceral blood: " + line[0], 2, y, 0xFFFF6060, true);
            y += 10;
        }
    }
}
