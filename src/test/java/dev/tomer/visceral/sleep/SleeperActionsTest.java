/*
 * Checks what a knocked-out player may do. While out for 200 ticks, the player's attack and
 * right-click events are cancelled, and a direct player attack on a zombie does no harm. After
 * Drowsy.wake the player is awake but still drowsy, and attacks go through again.
 */
package dev.tomer.visceral.sleep;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SleeperActionsTest {
    @Test
    void aKnockedOutPlayerCanNeitherAttackNorUseAndWakesGroggy() {
        ServerPlayer player = Joined.player("sleeper");
        Zombie zombie = EntityType.ZOMBIE.create(player.level());
        player.level().addFreshEntity(zombie);
        assertTrue(Drowsy.knockOut(player, 200));

        // EVENT_BUS.post returns true when a handler cancelled the event, so true here means the
        // action was blocked.
        assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, zombie)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
        // This goes past the events and hurts the zombie directly; hurt returning false shows that
        // the sleeper's hit lands no damage.
        assertFalse(zombie.hurt(player.damageSources().playerAttack(player), 5));

        Drowsy.wake(player);
        assertFalse(Drowsy.asleep(player));
        // Drowsiness above zero after waking is the grogginess the test name refers to.
        assertTrue(Drowsy.level(player) > 0);
        assertFalse(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, zombie)));
    }
}
