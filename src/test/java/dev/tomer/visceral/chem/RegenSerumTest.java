/*
 * Checks that the regeneration liquid, injected into a zombie that has lost its left arm and is at
 * 10 health, heals first and regrows the limb later. Both effects only appear as the server ticks,
 * so the test waits in two stages and checks each stage.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class RegenSerumTest {
    @Test
    void theRegenSerumHealsAndRegrowsALostLimbAfterItsWait() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1700, 0, 0);
        level.addFreshEntity(zombie);
        assertTrue(Combat.removeLimb(zombie, BodyRegion.LEFT_ARM));
        // 10 is half a zombie's vanilla maximum of 20, so any rise in health shows healing.
        zombie.setHealth(10);

        assertTrue(Chemistry.inject(zombie, Liquid.REGEN, null));
        // Waits half of PermaMend.REGROW_TICKS. That is long enough for health to rise but short
        // enough that the arm must still be missing.
        for (int i = 0; i < PermaMend.REGROW_TICKS / 2; i++) level.getServer().tickServer(() -> true);
        assertTrue(zombie.getHealth() > 10);
        assertNotEquals(0, Combat.lostLimbs(zombie));
        // A further full REGROW_TICKS brings the total to one and a half times the wait since
        // injection, which is past the regrow point.
        for (int i = 0; i < PermaMend.REGROW_TICKS; i++) level.getServer().tickServer(() -> true);
        assertEquals(0, Combat.lostLimbs(zombie));
    }
}
