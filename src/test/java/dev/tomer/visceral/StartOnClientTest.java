/*
 * Checks that the client-side start printed each kind of registration by name: items, commands,
 * key mappings, renderers and overlays. ClientStarted starts the mod once per JVM, and every
 * client test shares that start.
 */
package dev.tomer.visceral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartOnClientTest {
    @Test
    void theClientStartRegistersTheModsContentCommandsKeysRenderersAndOverlays() {
        String out = ClientStarted.printed();
        assertTrue(out.matches("(?s).*items: \\[.*syringe.*\\].*"), out);
        assertTrue(out.contains("commands: [visceral]"), out);
        assertTrue(out.matches("(?s).*key mappings: \\[.*key\\.visceral\\.menu.*\\].*"), out);
        // Requires test_dummy to come somewhere before hand_carved_pumpkin, and
        // hand_carved_pumpkin to be the last entry in the list.
        assertTrue(out.matches("(?s).*renderers: \\[.*test_dummy.*hand_carved_pumpkin\\].*"), out);
        assertTrue(out.matches("(?s).*overlays: \\[.*kill_moment.*\\].*"), out);
        // The first and last index of "gui_pre" are equal only when it appears exactly once, or
        // not at all, where both are -1.
        assertEquals(out.indexOf("gui_pre"), out.lastIndexOf("gui_pre"), out);
    }
}
