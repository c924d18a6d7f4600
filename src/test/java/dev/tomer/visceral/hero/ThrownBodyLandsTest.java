/*
 * Lays a stone floor one block below y 0, four blocks wide (x -2702 to -2699) and 66 long (z -2 to
 * 63). A hero whose surge has run then grips a downed zombie and throws it at full charge along
 * +z. After 40 ticks the body must lie on the floor at y 0, past z 1, with health lost to the
 * landing.
 */
package dev.tomer.visceral.hero;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.HeroLaunchPacket;
import dev.tomer.visceral.net.PoseStreamPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ThrownBodyLandsTest {
    @Test
    void aZombieFlungAlongAStoneFloorLandsOnItAndTakesTheLandingBlow() {
        ServerLevel level = Started.level();
        for (int x = -2702; x <= -2699; x++)
            for (int z = -2; z < 64; z++) level.setBlock(new BlockPos(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer hero = player(-2700, 0);
        HeroSerum.inject(hero);
        tick(HeroSurge.SURGE_TICKS, hero);
        Zombie body = EntityType.ZOMBIE.create(level);
        body.setPos(-2699, 0, 0);
        level.addFreshEntity(body);
        Knockdowns.down(body, 400, null, 0.0);
        send(hero, PoseStreamPacket.hand(body.getId(), 0, (byte) 4), PoseStreamPacket::handle);
        send(hero, new HeroLaunchPacket(1.0f, 1.0f), HeroLaunchPacket::handle);
        tick(40, hero, body);
        // Exactly 0.0 means it rests on the top face of the stone at y -1, neither through it nor
        // above it.
        assertEquals(0.0, body.getY(), body.position().toString());
        assertTrue(body.getZ() > 1 && body.getHealth() < body.getMaxHealth(), body.getZ() + " " + body.getHealth());
    }
}
