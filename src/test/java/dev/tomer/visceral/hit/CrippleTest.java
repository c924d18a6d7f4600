/*
 * Checks leg breaks from punches: a player standing 1.2 blocks before a zombie, pitched down 50
 * degrees, hits it once. A blow of 2 leaves the zombie walking. A blow of 30 cripples it but
 * leaves it alive, with lame legs and a crawling gait.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.Gait;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class CrippleTest {
    /** A zombie punched by a player standing before it, the blow landing where the player looks. */
    private static Zombie punched(ServerLevel level, float amount, double x, float pitch) {
        // This player is added to the level but not to the player list.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "boxer"));
        player.setPos(x, 0, 80);
        player.setXRot(pitch);
        level.addFreshEntity(player);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(x, 0, 81.2);
        level.addFreshEntity(zombie);
        // The source is the player's own attack, so where the blow lands follows his position and
        // pitch.
        zombie.hurt(level.damageSources().playerAttack(player), amount);
        return zombie;
    }

    @Test
    void aHeavyBlowOnALegBreaksItAndTheMobCrawlsForGoodWhereALightOneLeavesItWalking() {
        ServerLevel level = Started.level();
        // The two player and zombie pairs stand apart, at x 0 and x 10.
        Zombie light = punched(level, 2, 0, 50), heavy = punched(level, 30, 10, 50);
        assertFalse(Crippled.isCrippled(light));
        assertTrue(Crippled.isCrippled(heavy));
        // 30 is more than a zombie's 20 health, yet it must still be alive.
        assertTrue(heavy.isAlive());
        assertTrue(Combat.lameLegs(heavy) != 0);
        assertEquals(Gait.CRAWL, BodyPlans.gait(heavy));
    }
}
