/*
 * Checks gripping and throwing a downed zombie. A hand pose packet naming the zombie grips it only
 * for a hero whose surge has run. A launch packet then throws it along the look and spends gauge,
 * and a spike request drives it straight down for 25. Without the serum the grab grips nothing and
 * the launch leaves the zombie still.
 */
package dev.tomer.visceral.hero;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.HeroAskPacket;
import dev.tomer.visceral.net.HeroLaunchPacket;
import dev.tomer.visceral.net.PoseStreamPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class HeroThrowTest {
    private final ServerLevel level = Started.level();

    /**
     * Spawns a zombie at z 0 and knocks it down through Knockdowns, so the grab below has a downed
     * body to take.
     */
    private Zombie downedZombie(double x) {
        Zombie z = EntityType.ZOMBIE.create(level);
        z.setPos(x, 0, 0);
        level.addFreshEntity(z);
        Knockdowns.down(z, 400, null, 0.0);
        return z;
    }

    private static void grab(ServerPlayer hero, Zombie body) {
        // Sends the hand pose packet naming the body's id, handled with the hero as sender.
        send(hero, PoseStreamPacket.hand(body.getId(), 0, (byte) 4), PoseStreamPacket::handle);
    }

    @Test
    void aHeroGripsADownedMobAndThrowsItAlongTheLookPayingFromTheGauge() {
        ServerPlayer hero = player(-2600, 0);
        HeroSerum.inject(hero);
        // Right after injection the powers are not on yet.
        assertFalse(HeroSerum.active(hero));
        // The powers come once the surge has run.
        tick(HeroSurge.SURGE_TICKS, hero);
        assertTrue(HeroSerum.active(hero));
        Zombie z = downedZombie(-2599);
        grab(hero, z);
        assertEquals(z.getId(), HeroGrip.heldId(hero));
        tick(60, hero, z);
        // Read just before the launch, so the drop checked below is the throw's cost.
        double before = HeroSerum.power(hero);
        // Looking along +z (yaw 0) with a full charge.
        send(hero, new HeroLaunchPacket(1.0f, 1.0f), HeroLaunchPacket::handle);
        assertFalse(HeroGrip.gripping(hero));
        assertTrue(HeroSerum.power(hero) < before);
        assertTrue(z.getDeltaMovement().z > 0.5, z.getDeltaMovement().toString());
    }

    @Test
    void withoutTheSerumAGrabIsNoGripAndALaunchThrowsNothing() {
        ServerPlayer plain = player(-2620, 0);
        Zombie z = downedZombie(-2619);
        grab(plain, z);
        assertFalse(HeroGrip.gripping(plain));
        send(plain, new HeroLaunchPacket(1.0f, 1.0f), HeroLaunchPacket::handle);
        // A zero squared length means the launch added no motion in any direction.
        assertEquals(0.0, z.getDeltaMovement().lengthSqr());
    }

    @Test
    void aSpikeDrivesTheHeldBodyStraightDown() {
        ServerPlayer hero = player(-2640, 0);
        HeroSerum.inject(hero);
        tick(HeroSurge.SURGE_TICKS, hero);
        Zombie z = downedZombie(-2639);
        grab(hero, z);
        double before = HeroSerum.power(hero);
        send(hero, new HeroAskPacket(HeroAskPacket.SPIKE), HeroAskPacket::handle);
        assertFalse(HeroGrip.gripping(hero));
        // The spike costs exactly 25, taken at once with no tick between.
        assertEquals(before - 25.0, HeroSerum.power(hero), 1e-6);
        // Straight down here means negative y with zero horizontal speed.
        assertTrue(z.getDeltaMovement().y < 0 && z.getDeltaMovement().horizontalDistance() == 0, z.getDeltaMovement().toString());
    }
}
