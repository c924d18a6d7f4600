/*
 * Checks restless undead with limb loss on. A zombie dealt a 30-point blow by a player standing
 * 1.5 blocks away survives it headless, at 40% of its max health, and a second such blow kills it.
 * Both config values are set before the first blow and reset in finally, so other tests see them
 * off.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class RestlessUndeadTest {
    @Test
    void aRestlessZombieStruckDeadOnTheHeadLosesItAndKeepsGoingUntilStruckDeadAgain() {
        ServerLevel level = Started.level();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "hunter"));
        player.setPos(0, 0, 260);
        level.addFreshEntity(player);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(0, 0, 261.5);
        level.addFreshEntity(zombie);
        VisceralConfig.COMMON.restlessUndead.set(Halloween.Mode.ON);
        VisceralConfig.COMMON.limbLoss.set(true);
        try {
            zombie.hurt(level.damageSources().playerAttack(player), 30);
            // With the mode on, a blow that would kill costs the zombie its head instead.
            assertTrue(zombie.isAlive());
            assertTrue(RestlessUndead.isHeadless(zombie));
            // For a default zombie of 20 max health that is 20 × 0.4 = 8; the 1e-4 tolerance
            // absorbs float rounding.
            assertEquals(zombie.getMaxHealth() * 0.4f, zombie.getHealth(), 1e-4f);
            zombie.hurt(level.damageSources().playerAttack(player), 30);
            // Being already headless, the zombie gets no second reprieve.
            assertFalse(zombie.isAlive());
        } finally {
            VisceralConfig.COMMON.restlessUndead.set(Halloween.Mode.OFF);
            VisceralConfig.COMMON.limbLoss.set(false);
        }
    }
}
