package dev.tomer.visceral.adapt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.WeaponType;

import org.junit.jupiter.api.Test;

class WeaponTableTest {
    /** The shipped table loads through builtIn(): a sword by its glob, a mace by its category. */
    @Test
    void theShippedTableIsFoundByGlobAndByCategory() {
        WeaponTable table = WeaponTable.builtIn();
        assertEquals(WeaponType.BLADE, table.find("Minecraft:Iron_Sword", null).type());
        WeaponTable.Entry mace = table.find("somemod:thing", "SomeMod:Mace");
        assertEquals(WeaponType.BLUNT, mace.type());
        assertEquals(BluntMath.Head.FLANGED, mace.head());
        assertNull(table.find("minecraft:stick", null));
    }
}
