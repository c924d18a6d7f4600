/*
 * Checks how gameplay presets work with the config. Applying a preset sets every knob it governs.
 * Choosing CUSTOM brings back the player's own values. Editing a knob away from a preset's value
 * turns the chosen preset into CUSTOM. Each test starts from the game's config folder and puts it
 * back afterward.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ConfigFolder;
import dev.tomer.visceral.config.GameplayPresets;
import dev.tomer.visceral.config.GameplayPresets.Preset;
import dev.tomer.visceral.config.VisceralConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class GameplayPresetTest {
    @AfterAll
    static void backToTheDefaults() {
        // Reloads the game folder so later tests don't inherit the preset left behind here.
        ConfigFolder.load(ConfigFolder.game());
    }

    @Test
    void choosingAPresetSetsEveryKnobItGovernsCustomBringsBackTheOwnValuesAndAnEditOffThePresetDropsIt() {
        ConfigFolder.load(ConfigFolder.game());
        VisceralConfig.Common c = VisceralConfig.COMMON;
        GameplayPresets.Store store = SettingsPages.presetStore();
        // 21 is an own value, set before any preset, that CUSTOM must restore later.
        c.clotSeconds.set(21);

        GameplayPresets.apply(store, Preset.REALISM);
        assertTrue(GameplayPresets.matches(store, Preset.REALISM));
        assertEquals(Preset.REALISM, c.gameplayPreset.get());
        GameplayPresets.apply(store, Preset.FANTASY);
        assertTrue(GameplayPresets.matches(store, Preset.FANTASY));
        GameplayPresets.apply(store, Preset.CUSTOM);
        // CUSTOM puts back the 21 that REALISM and FANTASY overwrote.
        assertEquals(21, c.clotSeconds.get());
        assertFalse(GameplayPresets.matches(store, Preset.FANTASY));

        GameplayPresets.apply(store, Preset.REALISM);
        // A value equal to the store's own current one is not an edit, so REALISM stays chosen.
        assertFalse(GameplayPresets.edited(store, "bleeding.clotSeconds", store.get("bleeding.clotSeconds")));
        // 22 differs from REALISM's value, so it counts as an edit and drops the preset to CUSTOM,
        // as the next line checks.
        assertTrue(GameplayPresets.edited(store, "bleeding.clotSeconds", 22));
        assertEquals(Preset.CUSTOM, c.gameplayPreset.get());
        GameplayPresets.apply(store, Preset.CUSTOM);
        // CUSTOM now gives 30, not the 21 from before, so the edit off REALISM has replaced the
        // own values that CUSTOM restores.
        assertEquals(30, c.clotSeconds.get());
    }
}
