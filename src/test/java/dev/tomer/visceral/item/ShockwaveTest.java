/*
 * Checks the shockwave gauntlet's two uses. A plain use blasts a cone in front of the caster: the
 * zombie ahead is knocked down, the one behind isn't, and a player in the cone is pushed away
 * along +z. A sneaking use instead steps the gauntlet's stored level, wrapping to the minimum
 * after the maximum.
 */
package dev.tomer.visceral.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.hit.Knockdowns;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ShockwaveTest {
    private static Zombie zombie(ServerLevel level, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(1100, 0, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void theBlastDownsTheMobsInItsConeAndShovesAPlayerThere() {
        ServerPlayer caster = Joined.player("caster");
        ServerLevel level = caster.serverLevel();
        // Yaw 0 faces +z, so the zombie at z 5 and the player at z 8 lie ahead and the zombie at z
        // -5 lies behind.
        caster.moveTo(1100, 0, 0, 0, 0);
        Zombie ahead = zombie(level, 5);
        Zombie behind = zombie(level, -5);
        ServerPlayer struck = Joined.player("struck");
        struck.moveTo(1100, 0, 8);
        ItemStack gauntlet = new ItemStack(VisceralItems.SHOCKWAVE.get());
        caster.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);

        gauntlet.getItem().use(level, caster, InteractionHand.MAIN_HAND);
        assertTrue(Knockdowns.isDowned(ahead));
        assertFalse(Knockdowns.isDowned(behind));
        // The player is checked only for the shove: his velocity points away from the caster.
        assertTrue(struck.getDeltaMovement().z > 0);
    }

    @Test
    void aSneakingUseStepsTheLevelAndWrapsPastTheTop() {
        ServerPlayer player = Joined.player("tuner");
        player.setShiftKeyDown(true);
        ItemStack gauntlet = new ItemStack(VisceralItems.SHOCKWAVE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
        // A new gauntlet starts at level 3. Two steps from there reach MAX_LEVEL, and a third
        // wraps to MIN_LEVEL.
        assertEquals(3, ShockwaveItem.level(gauntlet));
        gauntlet.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        gauntlet.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(ShockwaveItem.MAX_LEVEL, ShockwaveItem.level(gauntlet));
        gauntlet.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(ShockwaveItem.MIN_LEVEL, ShockwaveItem.level(gauntlet));
    }
}
