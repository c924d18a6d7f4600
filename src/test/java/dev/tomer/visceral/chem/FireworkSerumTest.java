/*
 * Checks the FIREWORK dose stage by stage. The zombie is lit at once and is still alive after
 * FIZZ_TICKS. After FLIGHT_TICKS more ticks plus 5 spare, it is dead and no longer lit.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class FireworkSerumTest {
    @Test
    void aLitBodyFizzesClimbsAndBurstsDead() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1600, 0, 0);
        level.addFreshEntity(zombie);

        assertTrue(Chemistry.inject(zombie, Liquid.FIREWORK, null));
        assertTrue(Fireworks.lit(zombie));
        for (int i = 0; i < Fireworks.FIZZ_TICKS; i++) level.getServer().tickServer(() -> true);
        assertTrue(zombie.isAlive());
        // The 5 extra ticks give the burst time to happen after the flight ends.
        for (int i = 0; i < Fireworks.FLIGHT_TICKS + 5; i++) level.getServer().tickServer(() -> true);
        assertFalse(zombie.isAlive());
        assertFalse(Fireworks.lit(zombie));
    }
}
