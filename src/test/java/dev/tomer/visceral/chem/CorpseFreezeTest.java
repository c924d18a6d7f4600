/*
 * Checks SyringeItem.injectCorpse with a flash-freeze syringe on a zombie that has been killed and
 * discarded, so only its id and position are left. Aimed at a point 10 blocks from the body, it
 * freezes nothing: corpseLeft stays 0 and the same filled stack stays in hand. Aimed at the body's
 * position, the corpse gets freeze time and the hand then holds an empty SYRINGE.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.item.VisceralItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CorpseFreezeTest {
    @Test
    void aFlashFreezeSyringeInADeadBodyFreezesItButNotOneOutOfReach() {
        ServerPlayer player = Joined.player("embalmer");
        ServerLevel level = player.serverLevel();
        player.moveTo(2600, 0, 0);
        Zombie dead = EntityType.ZOMBIE.create(level);
        dead.setPos(2601, 0, 0);
        level.addFreshEntity(dead);
        // 100 magic damage kills the zombie, and discard removes it, so injectCorpse has to go by
        // the id and the point passed to it.
        dead.hurt(level.damageSources().magic(), 100);
        dead.discard();
        ItemStack syringe = new ItemStack(VisceralItems.FILLED.get(Liquid.FLASH_FREEZE).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, syringe);

        SyringeItem.injectCorpse(player, InteractionHand.MAIN_HAND, dead.getId(), dead.position().add(10, 0, 0));
        // Read at the current game time, 0 means no freeze time is left for this corpse id.
        assertEquals(0, FlashFreeze.corpseLeft(dead.getId(), level.getGameTime()));
        // The very same stack object is still in hand, so the missed attempt used up nothing.
        assertSame(syringe, player.getMainHandItem());

        SyringeItem.injectCorpse(player, InteractionHand.MAIN_HAND, dead.getId(), dead.position());
        assertTrue(FlashFreeze.corpseLeft(dead.getId(), level.getGameTime()) > 0);
        assertSame(VisceralItems.SYRINGE.get(), player.getMainHandItem().getItem());
    }
}
