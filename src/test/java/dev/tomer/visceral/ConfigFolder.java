package dev.tomer.visceral;

import dev.tomer.visceral.forge.ForgePlatform;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Loads the started mod's configs through its loading context, as the host does, from a config folder of the test's own. */
public final class ConfigFolder {
    private ConfigFolder() {}

    /** A game folder that outlives the test, so the configs bound to its files can still be saved. */
    public static Path game() {
        try {
            return Files.createTempDirectory("visceral-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void load(Path game) {
        Started.level();
        String was = System.getProperty("user.dir");
        System.setProperty("user.dir", game.toString());
        try {
            ForgePlatform.context().loadConfigs();
        } finally {
            System.setProperty("user.dir", was);
        }
    }
}
