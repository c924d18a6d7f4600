/*
 * Checks the launch move. A hero whose surge has run holds the launch for 30 ticks and lets go.
 * Standing on the ground, the release throws the hero upward and spends gauge. In the air the hold
 * winds up nothing, so motion stays zero and the gauge is untouched.
 */
package dev.tomer.visceral.hero;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.net.HeroAskPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class HeroLeapTest {
    /**
     * Injects the serum and runs the full surge, so the powers are active before any move is asked
     * for.
     */
    private static ServerPlayer hero(double x) {
        ServerPlayer hero = player(x, 0);
        HeroSerum.inject(hero);
        tick(HeroSurge.SURGE_TICKS, hero);
        return hero;
    }

    /** Holds the launch 30 ticks and lets go; the gauge as it was before letting go. */
    private static double windUpAndLetGo(ServerPlayer hero) {
        send(hero, new HeroAskPacket(HeroAskPacket.LAUNCH_HOLD), HeroAskPacket::handle);
        // By HeroMath.launchCharge, 30 held ticks give a charge of 0.5.
        tick(30, hero);
        // Read after the 30 held ticks, so only what the release costs is compared, not any change
        // during the hold.
        double before = HeroSerum.power(hero);
        send(hero, new HeroAskPacket(HeroAskPacket.LAUNCH_GO), HeroAskPacket::handle);
        return before;
    }

    @Test
    void aLaunchWoundUpOnTheGroundThrowsTheHeroUpAndPays() {
        ServerPlayer hero = hero(-3100);
        hero.setOnGround(true);
        double before = windUpAndLetGo(hero);
        assertTrue(hero.getDeltaMovement().y > 0, hero.getDeltaMovement().toString());
        assertTrue(HeroSerum.power(hero) < before);
    }

    @Test
    void noLaunchWindsUpInTheAir() {
        ServerPlayer hero = hero(-3120);
        hero.setOnGround(false);
        double before = windUpAndLetGo(hero);
        assertEquals(Vec3.ZERO, hero.getDeltaMovement());
        // The tight tolerance means no cost at all may be taken when nothing wound up.
        assertEquals(before, HeroSerum.power(hero), 1e-9);
    }
}
