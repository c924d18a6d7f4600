/*
 * Checks how ArmourKind.of sorts a piece from its item id and its equip sound key. A material
 * named in the id wins over the sound, the sound decides when the id names none, and a piece whose
 * id and sound both name nothing is HARD.
 */
package dev.tomer.visceral.combat.armour;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArmourKindTest {
    @Test
    void theItemIdDecidesBeforeTheEquipSound() {
        // The id gives SOFT even though the sound says iron.
        assertEquals(ArmourKind.SOFT, ArmourKind.of("wool_tunic", "item.armor.equip_iron"));
        assertEquals(ArmourKind.CHAIN, ArmourKind.of("chainmail_chestplate", "item.armor.equip_gold"));
        // An id that names no material falls to the sound: gold gives GOLD, leather gives SOFT.
        assertEquals(ArmourKind.GOLD, ArmourKind.of("mystery_helmet", "item.armor.equip_gold"));
        assertEquals(ArmourKind.SOFT, ArmourKind.of("mystery_helmet", "item.armor.equip_leather"));
    }

    @Test
    void aPieceThatNamesNothingIsPlate() {
        assertEquals(ArmourKind.HARD, ArmourKind.of("", "item.armor.equip_generic"));
    }
}
