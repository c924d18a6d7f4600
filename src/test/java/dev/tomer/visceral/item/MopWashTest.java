/*
 * Checks that swiping a mop on the floor block under a blood pool washes most of the pool away and
 * costs one point of durability, and that a second swipe right after does nothing while the mop
 * cools down.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.blood.BloodPools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MopWashTest {
    @Test
    void aSwipeWashesThePoolOnTheClickedFloorThenWaitsOutItsCooldown() {
        ServerPlayer player = Joined.player("janitor");
        ServerLevel level = player.serverLevel();
        Vec3 pool = new Vec3(10.5, 5, 10.5);
        // The pool has amount 1 at the top face of block 10,4,10, and the wash must bring it under
        // half.
        BloodPools.add(level, pool, 1F, 0x800000, "test");
        ItemStack mop = new ItemStack(VisceralItems.MOP.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, mop);
        // The clicked block is the one the pool rests on, hit on its up face at the pool's point.
        BlockPos floor = new BlockPos(10, 4, 10);
        UseOnContext swipe = new UseOnContext(level, player, InteractionHand.MAIN_HAND, mop,
                new BlockHitResult(new Vec3(10.5, 5, 10.5), Direction.UP, floor, false));

        assertEquals(InteractionResult.CONSUME, mop.getItem().useOn(swipe));
        assertTrue(BloodPools.at(level, pool) < 0.5F);
        assertEquals(1, mop.getDamageValue());
        // The same swipe right after returns PASS and leaves the damage at 1, so the cooldown
        // blocks both the wash and the wear.
        assertEquals(InteractionResult.PASS, mop.getItem().useOn(swipe));
        assertEquals(1, mop.getDamageValue());
    }
}
