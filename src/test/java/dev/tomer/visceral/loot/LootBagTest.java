/*
 * Tests loot bags by killing a player who carries a sword and 40 arrows in a running server level,
 * then looking in a small box around the body. Each test uses its own x, so bodies and bags from
 * different tests don't overlap. With bags on, one bag holds the sword and nothing lies loose;
 * with the config off, both stacks drop as item entities. The other tests send a LootBodyPacket to
 * open the bag's chest and check that a looter who moves too far from both the bag and the body is
 * shut out after a tick.
 */
package dev.tomer.visceral.loot;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.LootBodyPacket;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LootBagTest {
    /** A player dies carrying a sword and arrows; the bags beside the body, and what fell loose there. */
    private static int bagsAfterDying(ServerLevel level, double x, List<ItemEntity> loose) {
        // Built directly rather than joined, so it only exists as an entity added to the level;
        // 1000 generic damage is far above a player's 20 health, so it dies at once.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "looted"));
        player.setPos(x, 0, 100);
        level.addFreshEntity(player);
        player.getInventory().add(new ItemStack(Items.IRON_SWORD));
        player.getInventory().add(new ItemStack(Items.ARROW, 40));
        player.hurt(level.damageSources().generic(), 1000);
        // Two blocks wide around x, from y -1 to 3 and z 99 to 101: enough to catch the body's bag
        // and drops without reaching another test's x.
        AABB near = new AABB(x - 1, -1, 99, x + 1, 3, 101);
        loose.addAll(level.getEntitiesOfClass(ItemEntity.class, near));
        return level.getEntitiesOfClass(LootBag.class, near).size();
    }

    @Test
    void aDeadPlayersThingsGoIntoABagByTheBodyUnlessBagsAreOff() {
        ServerLevel level = Started.level();
        List<ItemEntity> loose = new ArrayList<>();
        // The bag count and the loose items come from the same call, so the loose list also covers
        // x = 0.
        assertEquals(1, bagsAfterDying(level, 0, loose));
        assertTrue(loose.isEmpty());
        LootBag bag = level.getEntitiesOfClass(LootBag.class, new AABB(-1, -1, 99, 1, 3, 101)).get(0);
        assertEquals(Items.IRON_SWORD, bag.contents().getItem(0).getItem());

        // A shared config value; the finally block restores it so later tests still get bags.
        VisceralConfig.COMMON.lootBags.set(false);
        try {
            List<ItemEntity> kept = new ArrayList<>();
            assertEquals(0, bagsAfterDying(level, 10, kept));
            // The sword and the 40 arrows, each as its own item entity.
            assertEquals(2, kept.size());
        } finally {
            VisceralConfig.COMMON.lootBags.set(true);
        }
    }

    @Test
    void searchingABodysBagOpensItsChestAsThePlayersMenu() {
        ServerLevel level = Started.level();
        bagsAfterDying(level, 20, new ArrayList<>());
        LootBag bag = level.getEntitiesOfClass(LootBag.class, new AABB(19, -1, 99, 21, 3, 101)).get(0);
        ServerPlayer searcher = player(22, 100);
        // Sends the bag's id and position as a client would and runs the handler for the searcher.
        send(searcher, new LootBodyPacket(bag.getId(), bag.getX(), bag.getY(), bag.getZ(), true), LootBodyPacket::handle);
        ChestMenu chest = assertInstanceOf(ChestMenu.class, searcher.containerMenu);
        assertEquals(Items.IRON_SWORD, chest.getSlot(0).getItem().getItem());
    }

    @Test
    void aLooterOutOfReachOfTheBagAndItsBodyHasTheChestClosed() {
        ServerLevel level = Started.level();
        bagsAfterDying(level, 30, new ArrayList<>());
        LootBag bag = level.getEntitiesOfClass(LootBag.class, new AABB(29, -1, 99, 31, 3, 101)).get(0);
        // Both start within two blocks of the bag, and both open its chest.
        ServerPlayer near = player(32, 100), far = player(28, 100);
        for (ServerPlayer p : List.of(near, far))
            send(p, new LootBodyPacket(bag.getId(), bag.getX(), bag.getY(), bag.getZ(), true), LootBodyPacket::handle);
        // The body lies 5 blocks on from the bag, still moving, so the bag stays where it is.
        SharedBodies.testPose(level, bag.source(), new Vec3(bag.getX() + 5, bag.getY(), bag.getZ()), false);
        // Near ends 12 east of the bag, 7 from the body at +5; far ends 12 west, 17 from the body,
        // so only far is out of reach of both.
        near.setPos(bag.getX() + 12, bag.getY(), bag.getZ());
        far.setPos(bag.getX() - 12, bag.getY(), bag.getZ());
        // The reach check happens on a tick, so far's chest is still open before it.
        assertInstanceOf(ChestMenu.class, far.containerMenu);
        tick(1);
        assertInstanceOf(ChestMenu.class, near.containerMenu);
        // Closing puts the player's container menu back to its own inventory menu.
        assertEquals(far.inventoryMenu, far.containerMenu);
    }
}
