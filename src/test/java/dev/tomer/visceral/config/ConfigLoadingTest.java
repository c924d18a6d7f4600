/*
 * Writes an older common config file into the game folder, loads it through ConfigFolder, and
 * checks the migration. Values the file set away from an old default stay, such as
 * knockdownThreshold 9.0, brainShotsOnPlayers false and torsoMultiplier 2.0. Others move:
 * armourMode goes from SIMPLE to DETAILED, limbMultiplier from 0.75 to 0.1 and clotSeconds from 20
 * to 14. tuningVersion goes from 2 to 6, both in memory and in the saved file. After all tests,
 * the config is loaded from the game folder again.
 */
package dev.tomer.visceral.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ConfigFolder;
import dev.tomer.visceral.combat.armour.ArmourMode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ConfigLoadingTest {
    @AfterAll
    static void backToTheDefaults() {
        ConfigFolder.load(ConfigFolder.game());
    }

    @Test
    void anOlderCommonFileMovesOnlyTheValuesStillAtAnOldDefaultAndIsSaved() throws Exception {
        Path game = ConfigFolder.game();
        Path file = game.resolve("config/visceral-common.toml");
        // Creating the directories first lets the write succeed on a fresh folder; it does nothing
        // if they already exist.
        Files.createDirectories(file.getParent());
        // Each TOML table header is followed by its keys, and the trailing empty string ends the
        // file with a newline.
        Files.writeString(file, String.join("\n",
                "[server]", "knockdownThreshold = 9.0", "brainShotsOnPlayers = false", "armourMode = \"SIMPLE\"",
                "[damage]", "limbMultiplier = 0.75", "torsoMultiplier = 2.0",
                "[bleeding]", "clotSeconds = 20",
                "[stagger]", "tuningVersion = 2", ""));
        ConfigFolder.load(game);

        VisceralConfig.Common c = VisceralConfig.COMMON;
        assertEquals(9.0, c.knockdownThreshold.get());
        assertFalse(c.brainShotsOnPlayers.get());
        assertEquals(ArmourMode.DETAILED, c.armourMode.get());
        assertEquals(0.1, c.limbMultiplier.get(), 1e-9);
        assertEquals(2.0, c.torsoMultiplier.get());
        assertEquals(14, c.clotSeconds.get());
        assertEquals(6, c.tuningVersion.get());
        // Reading the file back shows that loading also saved the migrated version.
        assertTrue(Files.readString(file).contains("tuningVersion = 6"));
    }
}
