package dev.tomer.visceral.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

class LootBagTest {
    /** A player's death drops, as the host posts them; what is left to fall, and the bags beside the body. */
    private static int bagsAfterDrops(ServerLevel level, double x, List<ItemEntity> drops) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "looted"));
        player.setPos(x, 0, 100);
        level.addFreshEntity(player);
        drops.add(new ItemEntity(level, x, 0, 100, new ItemStack(Items.IRON_SWORD)));
        drops.add(new ItemEntity(level, x, 0, 100, new ItemStack(Items.ARROW, 40)));
        player.setHealth(0);
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(player, level.damageSources().generic(), drops, true));
        return level.getEntitiesOfClass(LootBag.class, new AABB(x - 1, -1, 99, x + 1, 3, 101)).size();
    }

    @Test
    void aDeadPlayersThingsGoIntoABagByTheBodyUnlessBagsAreOff() {
        ServerLevel level = Started.level();
        List<ItemEntity> drops = new ArrayList<>();
        assertEquals(1, bagsAfterDrops(level, 0, drops));
        assertTrue(drops.isEmpty());
        LootBag bag = level.getEntitiesOfClass(LootBag.class, new AABB(-1, -1, 99, 1, 3, 101)).get(0);
        assertEquals(Items.IRON_SWORD, bag.contents().getItem(0).getItem());

        VisceralConfig.COMMON.lootBags.set(false);
        try {
            List<ItemEntity> kept = new ArrayList<>();
            assertEquals(0, bagsAfterDrops(level, 10, kept));
            assertEquals(2, kept.size());
        } finally {
            VisceralConfig.COMMON.lootBags.set(true);
        }
    }
}
