/*
 * Checks the sleep liquid's timing on a zombie. Injection sets the drowsiness level to
 * Drowsy.SERUM_DROWSY_LEVEL at once. The zombie is still awake after 79 server ticks, knocked out
 * after the 80th, and an adrenaline injection then brings it out of sleep.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.sleep.Drowsy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class SleepSerumTest {
    @Test
    void aSleepSerumMakesDrowsyThenKnocksOutOnALaterTickAndAdrenalineWakes() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(700, 0, 0);
        level.addFreshEntity(zombie);

        assertTrue(Chemistry.inject(zombie, Liquid.SLEEP, null));
        assertEquals(Drowsy.SERUM_DROWSY_LEVEL, Drowsy.level(zombie));
        // 79 ticks followed by exactly one more pins the knockout to the 80th tick after
        // injection, not earlier.
        for (int i = 0; i < 79; i++) level.getServer().tickServer(() -> true);
        assertFalse(Drowsy.asleep(zombie));
        level.getServer().tickServer(() -> true);
        assertTrue(Drowsy.knockedOut(zombie));

        assertTrue(Chemistry.inject(zombie, Liquid.ADRENALINE, null));
        assertFalse(Drowsy.asleep(zombie));
    }
}
