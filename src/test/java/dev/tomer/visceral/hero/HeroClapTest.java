/*
 * Checks the thunderclap on a hero whose surge has run. Asked for by packet, it costs exactly 35
 * from the gauge and throws a zombie standing 3 blocks ahead further along +z. Thirty ticks later
 * a direct call is refused and charges nothing, so the move is still waiting out its cooldown
 * then.
 */
package dev.tomer.visceral.hero;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.net.HeroAskPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class HeroClapTest {
    private final ServerLevel level = Started.level();

    @Test
    void aClapThrowsNearbyMobsAwayAndWaitsOutItsCooldown() {
        // The hero looks along +z (yaw 0); the clap throws what is in front.
        ServerPlayer hero = player(-2900, 0);
        HeroSerum.inject(hero);
        tick(HeroSurge.SURGE_TICKS, hero);
        Zombie z = EntityType.ZOMBIE.create(level);
        z.setPos(-2900, 0, 3);
        level.addFreshEntity(z);
        double before = HeroSerum.power(hero);
        send(hero, new HeroAskPacket(HeroAskPacket.CLAP), HeroAskPacket::handle);
        // No tick runs between the two reads, so the drop is exactly the clap's price of 35.
        assertEquals(before - 35.0, HeroSerum.power(hero), 1e-6);
        Vec3 thrown = z.getDeltaMovement();
        assertTrue(thrown.z > 0, thrown.toString());

        tick(30, hero);
        double now = HeroSerum.power(hero);
        // The gauge is read just before this call, so a refused clap shows as no change at all.
        assertFalse(HeroMoves.thunderclap(hero));
        assertEquals(now, HeroSerum.power(hero), 1e-6);
    }
}
