package dev.tomer.visceral;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Start;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

class StartTest {
    /** The one start of the mod in this JVM (the tests after it share it through Started). */
    @Test
    void theHostStartsTheModAndItRegistersItsContentCommandsPacketsAndListeners() throws Exception {
        // The game folder outlives the test: the started mod keeps its config files bound there.
        Path game = Files.createTempDirectory("visceral");
        String was = System.getProperty("user.dir");
        System.setProperty("user.dir", game.toString());
        String out;
        try {
            out = Start.run(Dist.DEDICATED_SERVER);
        } finally {
            System.setProperty("user.dir", was);
        }
        assertTrue(out.matches("(?s).*entities: \\[.*remains.*test_dummy.*\\].*"), out);
        assertTrue(out.matches("(?s).*blocks: \\[hand_carved_pumpkin, quicksand\\].*"), out);
        assertTrue(out.matches("(?s).*items: \\[.*syringe.*\\].*"), out);
        assertTrue(out.contains("commands: [visceral]"), out);
        assertTrue(out.matches("(?s).*packets: \\[.*LimbPacket.*\\].*"), out);
        assertTrue(out.matches("(?s).*listeners: [1-9]\\d* on the game bus.*"), out);
        assertTrue(game.resolve("config/visceral-common.toml").toFile().isFile());
    }
}
