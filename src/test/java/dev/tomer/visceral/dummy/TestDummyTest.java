/*
 * Puts a player 1.2 blocks behind a test dummy along z, pitched down 25 degrees, and hits the
 * dummy as that player. A light blow must be reported to the player as a torso hit out of 20 HP. A
 * 1000-point blow is survived at full health while god mode is on, with a line saying it would
 * have killed. After one interaction turns god mode off, the same blow kills.
 */
package dev.tomer.visceral.dummy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

class TestDummyTest {
    @Test
    void theDummyReportsEachBlowAndDiesOnlyOnceGodModeIsClickedOff() {
        ServerLevel level = Started.level();
        ServerPlayer player = Joined.player("Trainee");
        player.setPos(0, 0, 120);
        player.setXRot(25);
        TestDummy dummy = VisceralEntities.TEST_DUMMY.get().create(level);
        dummy.setPos(0, 0, 121.2);
        level.addFreshEntity(dummy);
        // The asserts below read the first line as the blow's report, so anything already sent to
        // the player is read here and dropped.
        Joined.lines(player);

        dummy.hurt(level.damageSources().playerAttack(player), 6);
        List<String> lines = Joined.lines(player);
        assertTrue(lines.get(0).startsWith("torso  "), lines.toString());
        assertTrue(lines.get(0).contains(" / 20 HP"), lines.toString());

        // Far past 20 HP, yet health must stay at the maximum and a message must say the blow
        // would have killed.
        dummy.hurt(level.damageSources().playerAttack(player), 1000);
        assertTrue(dummy.isAlive());
        assertEquals(dummy.getMaxHealth(), dummy.getHealth());
        assertTrue(Joined.lines(player).contains("That would have killed it (god mode)"));

        // One main-hand interaction clears god mode, and isGod is read back before the killing
        // blow.
        dummy.interact(player, InteractionHand.MAIN_HAND);
        assertFalse(dummy.isGod());
        dummy.hurt(level.damageSources().playerAttack(player), 1000);
        assertFalse(dummy.isAlive());
    }
}
