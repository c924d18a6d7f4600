/*
 * Shrinks a zombie with six shrink doses and ticks the server until it reaches the scale for six
 * steps down. A normal zombie then spawns on the same spot, and the small one is expected to be
 * hurt or killed within four ticks.
 */
package dev.tomer.visceral.size;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class CrushUnderfootTest {
    @Test
    void aBodyShrunkToAnEighthIsCrushedByOneStandingOnIt() {
        ServerLevel level = Started.level();
        Zombie small = EntityType.ZOMBIE.create(level);
        small.setPos(1300, 0, 0);
        level.addFreshEntity(small);
        // Six rungs down, an eighth of the size: the standing body then weighs over STEP_RATIO times more.
        for (int i = 0; i < 6; i++) assertTrue(Chemistry.inject(small, Liquid.SHRINK, null));
        // Up to 400 ticks, stopping once the scale is within 0.001 of SizeMath.scale(-6), since
        // the shrink arrives over ticks rather than at once.
        for (int i = 0; i < 400 && BodySize.scale(small) > SizeMath.scale(-6) + 1e-3; i++) level.getServer().tickServer(() -> true);

        Zombie big = EntityType.ZOMBIE.create(level);
        big.setPos(1300, 0, 0);
        // Set on the ground, as a standing body, at the small zombie's exact position.
        big.setOnGround(true);
        level.addFreshEntity(big);
        float before = small.getHealth();
        for (int i = 0; i < 4; i++) level.getServer().tickServer(() -> true);
        // Either outcome passes, because the crush may kill the small zombie outright.
        assertTrue(small.getHealth() < before || !small.isAlive(), "health " + small.getHealth());
    }
}
