/*
 * Kills a zombie grown two steps with a blow from the -z side and follows SizeTopple as it falls.
 * The giant must be toppling at once and finish within 100 ticks. On the way it must hurt a zombie
 * standing 2.5 on the far side and push it toward +z.
 */
package dev.tomer.visceral.size;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class GiantToppleTest {
    /**
     * Every zombie shares x = 1900, so only z separates them.
     */
    private static Zombie zombie(ServerLevel level, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1900, 0, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void aDeadGiantFallsAwayFromTheBlowOntoWhatStandsThere() {
        ServerLevel level = Started.level();
        Zombie giant = zombie(level, 0);
        for (int i = 0; i < 2; i++) assertTrue(Chemistry.inject(giant, Liquid.GROWTH, null));
        // Waits at most 400 ticks for the scale to come within 0.001 of SizeMath.scale(2).
        for (int i = 0; i < 400 && BodySize.scale(giant) < SizeMath.scale(2) - 1e-3; i++) level.getServer().tickServer(() -> true);
        Zombie attacker = zombie(level, -2);
        Zombie under = zombie(level, 2.5);

        // 1000 damage kills it, and the blow comes from the attacker at z = -2.
        giant.hurt(level.damageSources().mobAttack(attacker), 1000);
        assertTrue(SizeTopple.toppling(giant));
        for (int i = 0; i < 100 && SizeTopple.toppling(giant); i++) level.getServer().tickServer(() -> true);
        assertFalse(SizeTopple.toppling(giant));
        assertTrue(under.getHealth() < under.getMaxHealth());
        // Pushed toward +z, the side away from the attacker, where the giant falls.
        assertTrue(under.getDeltaMovement().z > 0);
    }
}
