package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Slime;
import org.junit.jupiter.api.Test;

class SlimeBroodTest {
    @Test
    void aBigSlimeOfTheBroodTagIsHeldWhenItDies() {
        ServerLevel level = Started.level();
        Slime slime = EntityType.SLIME.create(level);
        slime.setSize(2, true);
        slime.setPos(60, 0, 0);
        level.addFreshEntity(slime);

        assertTrue(slime.hurt(level.damageSources().generic(), 1000));
        assertTrue(SlimeBrood.isHeld(slime));
    }
}
