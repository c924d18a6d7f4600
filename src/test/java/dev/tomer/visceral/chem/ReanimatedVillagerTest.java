/*
 * Checks that a REANIMATION syringe used on a dead villager raises an AbstractVillager marked
 * Reanimated. A trade attempt on it, posted as a Forge interact event, comes back cancelled with a
 * FAIL result. The villager is killed and discarded first, so injectCorpse gets only its id and
 * position. Exactly one villager is expected in the 5-block box around the body.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.item.VisceralItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class ReanimatedVillagerTest {
    @Test
    void aReanimatedVillagerRisesAsItselfAndWillNotTrade() {
        ServerPlayer player = Joined.player("trader");
        ServerLevel level = player.serverLevel();
        player.moveTo(2700, 0, 0);
        AbstractVillager dead = EntityType.VILLAGER.create(level);
        dead.setPos(2701, 0, 0);
        level.addFreshEntity(dead);
        dead.hurt(level.damageSources().magic(), 100);
        dead.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VisceralItems.FILLED.get(Liquid.REANIMATION).get()));
        SyringeItem.injectCorpse(player, InteractionHand.MAIN_HAND, dead.getId(), dead.position());

        // The dead villager was discarded, so the one villager found here is the risen one.
        List<AbstractVillager> risen = level.getEntitiesOfClass(AbstractVillager.class, new AABB(2695, -5, -5, 2705, 5, 5));
        assertEquals(1, risen.size());
        assertTrue(Reanimated.is(risen.get(0)));
        // Posting EntityInteract straight to the bus checks the listener's cancellation without
        // opening the game's trade screen.
        PlayerInteractEvent.EntityInteract trade = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, risen.get(0));
        MinecraftForge.EVENT_BUS.post(trade);
        assertTrue(trade.isCanceled());
        assertEquals(InteractionResult.FAIL, trade.getCancellationResult());
    }
}
