/*
 * Checks that a stone-form zombie takes cracks only from a creature's blow: 6 magic damage leaves
 * the crack total at zero, while 6 damage from a mob attack raises it.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class StoneCracksTest {
    @Test
    void aBlowCracksAStoneBodyButMagicDoesNot() {
        ServerLevel level = Started.level();
        Zombie stone = EntityType.ZOMBIE.create(level);
        stone.setPos(2100, 0, 0);
        level.addFreshEntity(stone);
        Zombie attacker = EntityType.ZOMBIE.create(level);
        attacker.setPos(2100, 0, -1);
        level.addFreshEntity(attacker);
        assertTrue(Chemistry.inject(stone, Liquid.STONE, null));

        // Magic damage comes first, so the zero reading cannot be a leftover from the blow.
        stone.hurt(level.damageSources().magic(), 6);
        assertEquals(0, HardForm.body(stone).totalCracked());
        stone.hurt(level.damageSources().mobAttack(attacker), 6);
        assertTrue(HardForm.body(stone).totalCracked() > 0);
    }
}
