/*
 * Checks splash vials from both ends. A thrown life vial that hits a zombie heals it fully and is
 * removed, using one vial from the stack. A knockout vial bursting with no thrower downs a nearby
 * zombie but leaves a nearby player standing.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.VialSplash;
import dev.tomer.visceral.hit.Knockdowns;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SplashVialTest {
    @Test
    void aThrownVialBurstsOnTheBodyItHitsAndDosesIt() {
        ServerPlayer player = Joined.player("thrower");
        ServerLevel level = player.serverLevel();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(2, 0, 0);
        level.addFreshEntity(zombie);
        // Health 3 leaves room to see the life dose heal the zombie back to its maximum.
        zombie.setHealth(3);
        ItemStack vials = new ItemStack(VisceralItems.VIALS.get(Liquid.LIFE).get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, vials);

        vials.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, vials.getCount());
        // The thrown entity is found in a small box around the thrower and its hit is driven by
        // hand, so the result doesn't depend on its flight.
        ThrownVial thrown = level.getEntitiesOfClass(ThrownVial.class, new AABB(-3, -3, -3, 3, 3, 3)).get(0);
        thrown.onHit(new EntityHitResult(zombie));

        assertEquals(zombie.getMaxHealth(), zombie.getHealth());
        assertTrue(thrown.isRemoved());
    }

    @Test
    void aVialBurstingWithNoThrowerSparesPlayersFromAHarmfulLiquid() {
        ServerPlayer player = Joined.player("bystander");
        ServerLevel level = player.serverLevel();
        player.moveTo(1000, 0, 1);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1000, 0, -1);
        level.addFreshEntity(zombie);

        // The burst point sits between the player at z 1 and the zombie at z -1. With a null
        // thrower it returns 1, and only the zombie is downed below.
        assertEquals(1, VialSplash.burst(level, new Vec3(1000, 0.5, 0), Liquid.KNOCKOUT, null));
        assertTrue(Knockdowns.isDowned(zombie));
        assertFalse(Knockdowns.isDowned(player));
    }
}
