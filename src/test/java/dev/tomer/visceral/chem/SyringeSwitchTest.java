/*
 * Checks the common syringes setting. With the iron form and immortality running on a zombie,
 * switching the setting off and ticking once removes the material form and the chemistry memory.
 * New doses are then refused with the key visceral.chem.refused.off, and inject returns false. The
 * finally block puts the setting back for later tests on the same server, and after one more tick
 * a dose is accepted again.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class SyringeSwitchTest {
    @Test
    void turningTheSwitchOffEndsRunningChemistryAndRefusesNewDoses() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(2200, 0, 0);
        level.addFreshEntity(zombie);
        assertTrue(Chemistry.inject(zombie, Liquid.IRON, null));
        assertTrue(Chemistry.inject(zombie, Liquid.IMMORTALITY, null));

        boolean was = VisceralConfig.COMMON.syringes.get();
        VisceralConfig.COMMON.syringes.set(false);
        try {
            // One server tick is needed before the switch shows on chemistry that is already
            // running.
            level.getServer().tickServer(() -> true);
            assertNull(MaterialForms.of(zombie));
            assertFalse(Chemistry.remembers(zombie));
            assertEquals("visceral.chem.refused.off", Chemistry.refusal(zombie, Liquid.LIFE, null));
            assertFalse(Chemistry.inject(zombie, Liquid.LIFE, null));
        } finally {
            VisceralConfig.COMMON.syringes.set(was);
        }
        // A tick with the setting restored comes before the next dose is checked.
        level.getServer().tickServer(() -> true);
        assertTrue(Chemistry.inject(zombie, Liquid.LIFE, null));
    }
}
