/*
 * Checks that a FLASH_FREEZE dose given by a player freezes a zombie and downs it at once. A
 * 10-point player attack then kills it, although a zombie's health is higher than that.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.hit.Knockdowns;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class FlashFreezeTest {
    @Test
    void aFrozenMobIsFlooredAndAHardBlowShattersIt() {
        ServerPlayer player = Joined.player("icebreaker");
        ServerLevel level = player.serverLevel();
        player.moveTo(1500, 0, 0);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1500, 0, 1);
        level.addFreshEntity(zombie);

        assertTrue(Chemistry.inject(zombie, Liquid.FLASH_FREEZE, player));
        assertTrue(FlashFreeze.frozen(zombie));
        assertTrue(Knockdowns.isDowned(zombie));
        zombie.hurt(level.damageSources().playerAttack(player), 10);
        // If the blow does not kill, the failure message reports how much health is left.
        assertFalse(zombie.isAlive(), "health " + zombie.getHealth());
    }
}
