package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.chem.Liquid;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Test;

class SplashVialTest {
    private static ServerPlayer joined(String name) {
        ServerLevel level = Started.level();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name));
        level.getServer().getPlayerList().placeNewPlayer(new Connection(), player);
        return player;
    }

    @Test
    void aThrownVialBurstsOnTheBodyItHitsAndDosesIt() {
        ServerPlayer player = joined("thrower");
        ServerLevel level = player.serverLevel();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(2, 0, 0);
        level.addFreshEntity(zombie);
        zombie.setHealth(3);
        ItemStack vials = new ItemStack(VisceralItems.VIALS.get(Liquid.LIFE).get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, vials);

        vials.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, vials.getCount());
        ThrownVial thrown = level.getEntitiesOfClass(ThrownVial.class, new AABB(-3, -3, -3, 3, 3, 3)).get(0);
        thrown.onHit(new EntityHitResult(zombie));

        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        assertTrue(thrown.isRemoved());
    }
}
