package dev.tomer.visceral.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.net.PoseRelayPacket;
import dev.tomer.visceral.net.PoseStreamPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.remains.RemainsPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PoseStreamingTest {
    private static final byte[] POSE = RemainsPose.encode(List.of(new RemainsPose.Bone(0, 0.2, 0, 0, 0, 0, 1, 0)));

    @AfterEach
    void stopWatching() {
        Joined.asClient(null);
        SharedBodies.testSink(null);
    }

    @Test
    void theOwnersClientStreamsADeadBodysPoseToTheOtherWitnessesAndNoOneElseMayMoveIt() {
        ServerLevel level = Started.level();
        ServerPlayer a = Joined.player("Streamer");
        ServerPlayer b = Joined.player("Witness");
        a.moveTo(2000, 64, 2000, 0, 0);
        b.moveTo(2004, 64, 2000, 0, 0);
        Zombie z = new Zombie(EntityType.ZOMBIE, level);
        z.moveTo(2002, 64, 2002, 0, 0);
        level.addFreshEntity(z);
        z.hurt(z.damageSources().generic(), 100.0F);

        SharedBodies.Body body = SharedBodies.body(level, z.getId());
        assertNotNull(body.record);
        ServerPlayer owner = body.owner;
        ServerPlayer other = owner == a ? b : a;
        List<String> relayed = new ArrayList<>();
        SharedBodies.testSink((to, packet) -> {
            if (packet instanceof PoseRelayPacket p) relayed.add(to.getName().getString() + " " + p.rx());
        });

        Joined.asClient(other);
        VisceralNetwork.CHANNEL.sendToServer(new PoseStreamPacket(z.getId(), body.epoch, PoseStreamPacket.POSE, 50, 2002.5, 64, 2002, POSE));
        assertEquals(List.of(), relayed);
        Joined.asClient(owner);
        VisceralNetwork.CHANNEL.sendToServer(new PoseStreamPacket(z.getId(), body.epoch - 1, PoseStreamPacket.POSE, 50, 2002.5, 64, 2002, POSE));
        assertEquals(List.of(), relayed);
        VisceralNetwork.CHANNEL.sendToServer(new PoseStreamPacket(z.getId(), body.epoch, PoseStreamPacket.POSE, 50, 2002.5, 64, 2002, POSE));
        assertEquals(List.of(other.getName().getString() + " 2002.5"), relayed);
        VisceralNetwork.CHANNEL.sendToServer(new PoseStreamPacket(z.getId(), body.epoch, PoseStreamPacket.POSE, 100, 2020, 64, 2002, POSE));
        assertEquals(1, relayed.size());
        assertEquals(2002.5, body.x);
    }
}
