/*
 * Drives the hero's beam through move-request packets, handled as if sent by the hero, with ticks
 * advanced by hand. The first test checks that the beam needs the finished surge, hurts a zombie
 * in its line and drains the gauge only while it is on. The second turns on block breaking in the
 * common config and checks how long stone takes to melt, and that bedrock holds while the beam
 * keeps running.
 */
package dev.tomer.visceral.hero;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.HeroAskPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class HeroBeamTest {
    private final ServerLevel level = Started.level();

    /**
     * Wraps a one-byte move in a request packet and hands it to the packet's own handler, with the
     * hero as sender.
     */
    private static void ask(ServerPlayer hero, byte move) {
        send(hero, new HeroAskPacket(move), HeroAskPacket::handle);
    }

    @Test
    void theBeamBurnsWhatItCrossesWhileHeldAndSpendsTheGauge() {
        ServerPlayer hero = player(-2800, 0);
        Zombie z = EntityType.ZOMBIE.create(level);
        z.setPos(-2800, 0, 4);
        level.addFreshEntity(z);
        // Before the surge has run there is no beam.
        HeroSerum.inject(hero);
        ask(hero, HeroAskPacket.BEAM_ON);
        // Asked before the surge ticks have passed, the request throws nothing but leaves no beam
        // running.
        assertFalse(HeroSerum.beaming(hero));
        tick(HeroSurge.SURGE_TICKS, hero);

        // Looking along +z (yaw 0) at the zombie's middle.
        hero.setXRot(-5);
        // Read right before switching on, so the drop checked after five ticks is what the beam
        // spent.
        double before = HeroSerum.power(hero);
        ask(hero, HeroAskPacket.BEAM_ON);
        assertTrue(HeroSerum.beaming(hero));
        tick(5, hero, z);
        assertTrue(z.getHealth() < z.getMaxHealth(), "health " + z.getHealth());
        assertTrue(HeroSerum.power(hero) < before);
        ask(hero, HeroAskPacket.BEAM_OFF);
        assertFalse(HeroSerum.beaming(hero));
        // After switch-off the health must stay at this value for five more ticks, so the beam
        // hurts nothing once off.
        float after = z.getHealth();
        tick(5, hero, z);
        assertEquals(after, z.getHealth());
    }

    @Test
    void withBlockBreakingOnTheBeamMeltsStoneInItsTimeButNeverBedrock() {
        ServerPlayer hero = player(-2850, 0);
        HeroSerum.inject(hero);
        tick(HeroSurge.SURGE_TICKS, hero);
        BlockPos stone = new BlockPos(-2850, 1, 3);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        // This is shared config, so the finally block turns it off again even if an assert fails.
        VisceralConfig.COMMON.heroBreaksBlocks.set(true);
        try {
            ask(hero, HeroAskPacket.BEAM_ON);
            // Stone's hardness of 1.5 takes 45 ticks.
            tick(44, hero);
            assertTrue(level.getBlockState(stone).is(Blocks.STONE));
            // The 45th tick is the one that melts it.
            tick(1, hero);
            assertTrue(level.getBlockState(stone).isAir());

            // Longer on bedrock than stone took, with the beam still running.
            level.setBlock(stone, Blocks.BEDROCK.defaultBlockState(), 3);
            // 46 ticks is one more than stone took. Bedrock must survive them, and the hard block
            // must not have shut the beam off.
            tick(46, hero);
            assertTrue(level.getBlockState(stone).is(Blocks.BEDROCK));
            assertTrue(HeroSerum.beaming(hero));
        } finally {
            VisceralConfig.COMMON.heroBreaksBlocks.set(false);
        }
    }
}
