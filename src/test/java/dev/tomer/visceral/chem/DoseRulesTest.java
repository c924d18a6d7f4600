/*
 * Ticks the server to check timed doses on a zombie. Acid leaves full health for nine ticks and
 * takes health on the tenth. A LIFE dose then cancels what acid is left, and after 30 more ticks
 * the zombie is at full health again. In a second case, an IMMORTALITY dose keeps a zombie alive
 * at 1 health through a 1000-point hit.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class DoseRulesTest {
    private static Zombie zombie(ServerLevel level) {
        Zombie z = EntityType.ZOMBIE.create(level);
        z.setPos(900, 0, 0);
        level.addFreshEntity(z);
        return z;
    }

    private static void ticks(ServerLevel level, int n) {
        // Each call runs one full server tick, since the supplier answers that time is left.
        for (int i = 0; i < n; i++) level.getServer().tickServer(() -> true);
    }

    @Test
    void acidEatsOnEachTenthTickUntilALifeDoseCancelsWhatIsLeft() {
        ServerLevel level = Started.level();
        Zombie zombie = zombie(level);
        assertTrue(Chemistry.inject(zombie, Liquid.ACID, null));
        // Nine ticks leave health untouched, so the acid's first damage comes on the tenth tick
        // after the injection.
        ticks(level, 9);
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        ticks(level, 1);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());

        assertTrue(Chemistry.inject(zombie, Liquid.LIFE, null));
        ticks(level, 30);
        // Full health after 30 ticks shows the LIFE dose both stopped the acid and brought the
        // lost health back.
        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
    }

    @Test
    void anImmortalBodyIsLeftAtOneHealthByAKillingBlow() {
        ServerLevel level = Started.level();
        Zombie zombie = zombie(level);
        assertTrue(Chemistry.inject(zombie, Liquid.IMMORTALITY, null));
        zombie.hurt(level.damageSources().generic(), 1000);
        assertTrue(zombie.isAlive());
        assertEquals(1, zombie.getHealth());
    }
}
