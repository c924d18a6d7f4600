/*
 * Drives the server's fire and water packets through the network into a joined client and checks
 * what they do there. The ash packet is sent for one zombie before both zombies die, so the two
 * corpses differ only by that mark. Stains are then laid on a stone floor, and two wash packets
 * test the reach: one far off and one on the stains.
 */
package dev.tomer.visceral.client;

import static dev.tomer.visceral.ClientStarted.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.Joined;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.net.FireWaterPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FireWaterOnClientTest {
    /** The server's fire and water packets: ASH crumbles the marked zombie's corpse to ash, WASH washes the stains it reaches. */
    @Test
    void anAshPacketCrumblesTheMarkedCorpseAndAWashPacketWashesTheStainsItReaches() {
        ClientLevel level = ClientStarted.joined();
        ServerPlayer watcher = Joined.player("Watcher");
        Zombie ashed = new Zombie(EntityType.ZOMBIE, level), plain = new Zombie(EntityType.ZOMBIE, level);
        ashed.setPos(3, 66, 0);
        plain.setPos(-3, 66, 0);
        level.addFreshEntity(ashed);
        level.addFreshEntity(plain);
        // The ash mark is sent while the zombie still lives, before its corpse exists, so the
        // corpse it leaves must pick the mark up.
        VisceralNetwork.sendTo(watcher, FireWaterPacket.ash(ashed.getId()));
        // Both zombies die by the same path, zero health and then the client's dying tick, so only
        // the ash mark can set their corpses apart.
        for (Zombie zombie : new Zombie[]{ashed, plain}) {
            zombie.setHealth(0);
            VisceralHooks.client().onDyingTick(zombie);
        }
        Corpse burnt = RagdollManager.get().corpseOf(ashed), kept = RagdollManager.get().corpseOf(plain);
        // One frame is run, so whatever the ash mark does to its corpse has to happen within it.
        frame();
        assertTrue(burnt.reachedEndOfLife(), "crumbles to ash");
        assertFalse(kept.reachedEndOfLife());

        // A 5 by 5 floor of stone at y 63, flagged 3, gives the splat at y 64 facing up a surface
        // to land on.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        DecalManager.addSplat(new Vec3(0, 64, 0), Direction.UP, 0.5F, 0x8A0303, RenderState.now());
        int stains = DecalManager.count();
        assertTrue(stains > 0);
        // This splash is 40 blocks along z from the stains at the origin, so the count must stay
        // the same.
        VisceralNetwork.sendTo(watcher, FireWaterPacket.wash(new Vec3(0, 64, 40), 4, 2, 8));
        assertEquals(stains, DecalManager.count(), "a splash far off");
        VisceralNetwork.sendTo(watcher, FireWaterPacket.wash(new Vec3(0, 64, 0), 4, 2, 8));
        assertEquals(0, DecalManager.count(), "a splash on the stains");
    }
}
