/*
 * Grows a zombie two steps with growth serum and waits on server ticks for the scale to arrive.
 * Its hit must then push a target standing 2 east of it along +x. A normal zombie's hit on another
 * zombie must leave no motion at all.
 */
package dev.tomer.visceral.size;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class GiantBlowTest {
    @Test
    void aGiantsBlowThrowsItsTargetAwayWhereANormalOneDoesNot() {
        ServerLevel level = Started.level();
        Zombie giant = EntityType.ZOMBIE.create(level);
        giant.setPos(2900, 0, 0);
        level.addFreshEntity(giant);
        for (int i = 0; i < 2; i++) assertTrue(Chemistry.inject(giant, Liquid.GROWTH, null));
        // At most 400 ticks, ending once the scale is within 0.001 of SizeMath.scale(2).
        for (int i = 0; i < 400 && BodySize.scale(giant) < SizeMath.scale(2) - 1e-3; i++) level.getServer().tickServer(() -> true);
        Zombie target = EntityType.ZOMBIE.create(level);
        target.setPos(2902, 0, 0);
        level.addFreshEntity(target);

        target.hurt(level.damageSources().mobAttack(giant), 2);
        // The target stands 2 east of the giant, so away from the blow means positive x.
        assertTrue(target.getDeltaMovement().x > 0, "motion " + target.getDeltaMovement());

        Zombie other = EntityType.ZOMBIE.create(level);
        other.setPos(2898, 0, 0);
        level.addFreshEntity(other);
        // The attacker here is the unchanged target, and the test expects the squared speed to be
        // exactly 0.
        other.hurt(level.damageSources().mobAttack(target), 2);
        assertEquals(0, other.getDeltaMovement().lengthSqr());
    }
}
