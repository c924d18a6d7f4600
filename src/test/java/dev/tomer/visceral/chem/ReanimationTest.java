/*
 * Checks that a REANIMATION syringe used on a discarded zombie's position raises exactly one
 * zombie within 5 blocks, marked Reanimated. It has a different UUID from the body, so a new
 * entity is made rather than the old one brought back. The filled syringe in hand is replaced by
 * an empty SYRINGE.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.item.VisceralItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ReanimationTest {
    @Test
    void aReanimationSyringeInADeadBodyRaisesItMarkedAndSpendsTheSyringe() {
        ServerPlayer player = Joined.player("necromancer");
        ServerLevel level = player.serverLevel();
        player.moveTo(500, 0, 0);
        Zombie dead = EntityType.ZOMBIE.create(level);
        dead.setPos(501, 0, 0);
        level.addFreshEntity(dead);
        dead.hurt(level.damageSources().magic(), 100);
        // 100 magic damage kills it and discard removes it from the level, so any zombie found in
        // the box afterward must have been made by the injection.
        dead.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VisceralItems.FILLED.get(Liquid.REANIMATION).get()));

        SyringeItem.injectCorpse(player, InteractionHand.MAIN_HAND, dead.getId(), dead.position());

        List<Zombie> risen = level.getEntitiesOfClass(Zombie.class, new AABB(495, -5, -5, 505, 5, 5));
        assertEquals(1, risen.size());
        assertTrue(Reanimated.is(risen.get(0)));
        // A different UUID shows the risen zombie is a new entity, not the discarded one.
        assertNotEquals(dead.getUUID(), risen.get(0).getUUID());
        assertSame(VisceralItems.SYRINGE.get(), player.getMainHandItem().getItem());
    }
}
