package dev.tomer.visceral;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartOnClientTest {
    @Test
    void theClientStartRegistersTheModsContentAndCommands() {
        String out = ClientStarted.printed();
        assertTrue(out.matches("(?s).*items: \\[.*syringe.*\\].*"), out);
        assertTrue(out.contains("commands: [visceral]"), out);
    }
}
