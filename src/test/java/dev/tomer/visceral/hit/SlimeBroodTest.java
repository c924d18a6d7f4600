/*
 * Checks that a size-2 slime struck by a huge generic blow is held instead of dying, and that a
 * later iron sword cut on it frees exactly one size-1 slime nearby.
 */
package dev.tomer.visceral.hit;

import static dev.tomer.visceral.ServerTicks.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SlimeBroodTest {
    @Test
    void aBigSlimeOfTheBroodTagIsHeldWhenItDiesAndASwordCutFreesOneOfItsBrood() {
        ServerLevel level = Started.level();
        Slime slime = EntityType.SLIME.create(level);
        // Size 2 is the big slime, and its brood is counted below as size-1 slimes.
        slime.setSize(2, true);
        slime.setPos(60, 0, 0);
        level.addFreshEntity(slime);

        // hurt returns true because the blow lands, and the slime is held rather than killed and
        // split.
        assertTrue(slime.hurt(level.damageSources().generic(), 1000));
        assertTrue(SlimeBrood.isHeld(slime));

        ServerPlayer swordsman = player(62, 0);
        swordsman.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        slime.hurt(level.damageSources().playerAttack(swordsman), 6);
        // The box spans about three blocks around x 60 and takes in the swordsman at 62; counting
        // only size-1 slimes leaves the held big slime out of the count.
        assertEquals(1, level.getEntitiesOfClass(Slime.class, new AABB(57, -2, -3, 63, 4, 3), s -> s.getSize() == 1).size());
    }
}
