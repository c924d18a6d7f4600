/*
 * Checks that striking marks the sword. A player hits a zombie with an iron sword and
 * WeaponBlood.marked then reports the stack marked; the same blow on an iron golem leaves it
 * unmarked. Each strike gets its own player and target at a separate x, so the two runs don't
 * reach each other.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WeaponBloodTest {
    /** The sword a player struck a body of this type with. */
    private static ItemStack swordAfterStriking(ServerLevel level, EntityType<? extends LivingEntity> type, double x) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "butcher"));
        player.setPos(x, 0, 160);
        player.setXRot(25);
        level.addFreshEntity(player);
        // The helper returns this same stack, the one placed in the player's hand, and the test
        // reads the mark from it.
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        player.setItemInHand(InteractionHand.MAIN_HAND, sword);
        LivingEntity body = type.create(level);
        // The target stands 1.2 blocks in front of the player along z, within reach of the swing.
        body.setPos(x, 0, 161.2);
        level.addFreshEntity(body);
        // Six points is applied the same way to both body types, so the only difference between
        // the runs is what was struck.
        body.hurt(level.damageSources().playerAttack(player), 6);
        return sword;
    }

    @Test
    void aBladeThatDrawsBloodIsStainedAndOneThatStrikesIronIsNot() {
        ServerLevel level = Started.level();
        assertTrue(WeaponBlood.marked(swordAfterStriking(level, EntityType.ZOMBIE, 0)));
        assertFalse(WeaponBlood.marked(swordAfterStriking(level, EntityType.IRON_GOLEM, 10)));
    }
}
