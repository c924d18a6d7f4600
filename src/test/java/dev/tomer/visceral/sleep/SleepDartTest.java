/*
 * Runs the blowgun and sleeping darts end to end. Each use by a player carrying darts spends one
 * dart, wears the gun by one point and spawns a SleepDart. Each dart that lands raises the
 * zombie's drowsiness by one, and the fifth puts it to sleep, with the shooter recorded as the one
 * who darted it. A mod tick then downs the sleeper, and a 10-point hit wakes it. A second test
 * shows that a gun with no darts returns FAIL, spawns nothing and takes no wear.
 */
package dev.tomer.visceral.sleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.hit.Knockdowns;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

class SleepDartTest {
    @Test
    void fiveDartsPutAMobToSleepOnTheGroundAndAHardBlowWakesIt() {
        ServerPlayer hunter = Joined.player("hunter");
        ServerLevel level = hunter.serverLevel();
        // Each test puts its player at its own x (400 here, 450 below), so each box search around
        // that x finds only that test's darts.
        hunter.moveTo(400, 0, 0);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(400, 0, 5);
        level.addFreshEntity(zombie);
        ItemStack gun = new ItemStack(SleepRegistry.BLOWGUN.get());
        hunter.setItemInHand(InteractionHand.MAIN_HAND, gun);
        ItemStack darts = new ItemStack(SleepRegistry.SLEEPING_DART.get(), 5);
        hunter.getInventory().add(darts);

        // Calls the item's use directly, without any click handling; five calls spend the whole
        // stack of five, which the asserts confirm with an empty stack and five points of wear.
        for (int i = 0; i < 5; i++) gun.getItem().use(level, hunter, InteractionHand.MAIN_HAND);
        assertTrue(darts.isEmpty());
        assertEquals(5, gun.getDamageValue());
        List<SleepDart> shot = level.getEntitiesOfClass(SleepDart.class, new AABB(395, -5, -5, 405, 5, 5));
        assertEquals(5, shot.size());
        // Darts are landed by calling doPostHurtEffects directly, with no flight. Four of them
        // leave drowsiness at 4, one short of sleep.
        for (int i = 0; i < 4; i++) shot.get(i).doPostHurtEffects(zombie);
        assertEquals(4, Drowsy.level(zombie));
        assertFalse(Drowsy.asleep(zombie));
        shot.get(4).doPostHurtEffects(zombie);
        assertTrue(Drowsy.asleep(zombie));
        assertEquals(hunter.getUUID(), Drowsy.dartedBy(zombie));

        // Posting a tick event runs only the mod's per-tick handlers on this zombie, which is
        // enough to put the sleeper down.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(zombie));
        assertTrue(Knockdowns.isDowned(zombie));
        // A generic 10-point hit counts as the hard blow. Waking is only seen after the next tick
        // event.
        zombie.hurt(level.damageSources().generic(), 10);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(zombie));
        assertFalse(Drowsy.asleep(zombie));
    }

    @Test
    void aBlowgunWithNoDartsFailsAndShootsNothing() {
        ServerPlayer hunter = Joined.player("unarmed");
        hunter.moveTo(450, 0, 0);
        ItemStack gun = new ItemStack(SleepRegistry.BLOWGUN.get());
        hunter.setItemInHand(InteractionHand.MAIN_HAND, gun);
        // With no darts anywhere in the inventory, use returns FAIL, no dart appears in the box
        // and the gun stays unworn.
        assertEquals(InteractionResult.FAIL, gun.getItem().use(hunter.level(), hunter, InteractionHand.MAIN_HAND).getResult());
        assertTrue(hunter.level().getEntitiesOfClass(SleepDart.class, new AABB(445, -5, -5, 455, 5, 5)).isEmpty());
        assertEquals(0, gun.getDamageValue());
    }
}
