/*
 * Checks two levels of a player's sword hit on a grounded zombie standing 1.5 blocks in front of
 * the player. A 3-point hit puts blood on the zombie's skin but leaves BloodPools.at at 0 under
 * it. An 8-point hit makes the pool there greater than 0.
 */
package dev.tomer.visceral.blood;

import static dev.tomer.visceral.ServerTicks.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class BloodiedBlowTest {
    private final ServerLevel level = Started.level();

    @Test
    void aSwordBlowBloodiesTheBodyAndAHeavyOneOnTheGroundPoolsUnderIt() {
        ServerPlayer p = player(-3000, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Zombie z = EntityType.ZOMBIE.create(level);
        z.setPos(-3000, 0, 1.5);
        z.setOnGround(true);
        level.addFreshEntity(z);
        // Going through hurt with a player-attack source sends the blow through the game's damage
        // path with the sword in hand, as a real hit would.
        z.hurt(level.damageSources().playerAttack(p), 3);
        assertTrue(SkinBlood.most(z) > 0f);
        assertEquals(0f, BloodPools.at(level, z.position()));
        z.hurt(level.damageSources().playerAttack(p), 8);
        assertTrue(BloodPools.at(level, z.position()) > 0f);
    }
}
