/*
 * Tests how a dead body's pose is shared. A zombie killed between two players leaves a
 * SharedBodies.Body with one of them as owner. Pose packets sent as that player's client are
 * relayed by the server to the other witness and move the body. Only the owner with the current
 * epoch may move it, and a far jump is dropped. A player in reach can claim the body, becoming
 * grabber and owner and raising the epoch, while one out of reach is refused. The after-each hook
 * clears the client and the sink, so nothing leaks into later tests.
 */
package dev.tomer.visceral.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.net.BodyOwnerPacket;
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
    /**
     * One fixed encoded one-bone pose, carried by every pose packet the tests send; only its
     * presence matters here.
     */
    private static final byte[] POSE = RemainsPose.encode(List.of(new RemainsPose.Bone(0, 0.2, 0, 0, 0, 0, 1, 0)));

    @AfterEach
    void stopWatching() {
        Joined.asClient(null);
        SharedBodies.testSink(null);
    }

    /** Two players stand by a zombie at x; it dies there and leaves a body. */
    private static SharedBodies.Body deadZombieBy(ServerPlayer a, ServerPlayer b, double x) {
        ServerLevel level = Started.level();
        // The players stand 2 blocks either side of x and the zombie 2 blocks ahead at z 2002, so
        // both are near the death.
        a.moveTo(x - 2, 64, 2000, 0, 0);
        b.moveTo(x + 2, 64, 2000, 0, 0);
        Zombie z = new Zombie(EntityType.ZOMBIE, level);
        z.moveTo(x, 64, 2002, 0, 0);
        level.addFreshEntity(z);
        // 100 damage is far above a zombie's health, so it dies at once and the body is looked up
        // by its id.
        z.hurt(z.damageSources().generic(), 100.0F);
        return SharedBodies.body(level, z.getId());
    }

    private static void stream(ServerPlayer from, SharedBodies.Body body, byte flags, double x) {
        stream(from, body, body.epoch, flags, x);
    }

    private static void stream(ServerPlayer from, SharedBodies.Body body, int epoch, byte flags, double x) {
        Joined.asClient(from);
        // CLAIM and RELEASE go out as short hand packets with no pose. Every other flag sends a
        // full pose at the given x, y 64 and z 2002.
        VisceralNetwork.CHANNEL.sendToServer(flags == PoseStreamPacket.CLAIM || flags == PoseStreamPacket.RELEASE
                ? PoseStreamPacket.hand(body.id, epoch, flags)
                : new PoseStreamPacket(body.id, epoch, flags, 50, x, 64, 2002, POSE));
    }

    @Test
    void theOwnersClientStreamsADeadBodysPoseToTheOtherWitnessesAndNoOneElseMayMoveIt() {
        ServerPlayer a = Joined.player("Streamer");
        ServerPlayer b = Joined.player("Witness");
        SharedBodies.Body body = deadZombieBy(a, b, 2000);
        assertNotNull(body.record);
        ServerPlayer owner = body.owner;
        // Which player ends up owner is not fixed by the test, so the other witness is whichever
        // one the owner is not.
        ServerPlayer other = owner == a ? b : a;
        List<String> relayed = new ArrayList<>();
        SharedBodies.testSink((to, packet) -> {
            if (packet instanceof PoseRelayPacket p) relayed.add(to.getName().getString() + " " + p.rx());
        });

        // A non-owner's packet and the owner's packet stamped one epoch back are both dropped, so
        // nothing is relayed.
        stream(other, body, PoseStreamPacket.POSE, 2000.5);
        stream(owner, body, body.epoch - 1, PoseStreamPacket.POSE, 2000.5);
        assertEquals(List.of(), relayed);
        stream(owner, body, PoseStreamPacket.POSE, 2000.5);
        // The relay goes only to the other witness and carries the x that was sent.
        assertEquals(List.of(other.getName().getString() + " 2000.5"), relayed);
        // A jump from 2000.5 to 2020 is neither relayed nor applied, so the body stays at 2000.5.
        stream(owner, body, PoseStreamPacket.POSE, 2020);
        assertEquals(1, relayed.size());
        assertEquals(2000.5, body.x);
    }

    @Test
    void aPlayerInReachGrabsTheBodyAndStreamsItWhileOneOutOfReachIsRefused() {
        ServerPlayer a = Joined.player("Grabber");
        ServerPlayer b = Joined.player("Onlooker");
        SharedBodies.Body body = deadZombieBy(a, b, 2200);
        ServerPlayer taker = body.owner == a ? b : a;
        ServerPlayer far = Joined.player("Faraway");
        // At z 2030 this player is 28 blocks from the body at z 2002, out of reach for a claim.
        far.moveTo(2200, 64, 2030, 0, 0);
        List<Byte> refusals = new ArrayList<>();
        SharedBodies.testSink((to, packet) -> {
            if (to == far && packet instanceof BodyOwnerPacket p) refusals.add(p.flags());
        });

        stream(far, body, PoseStreamPacket.CLAIM, 0);
        // The refusal sent back to the far player has bit 8 set in its flags.
        assertTrue(refusals.size() == 1 && (refusals.get(0) & 8) != 0, refusals.toString());
        int epoch = body.epoch;
        stream(taker, body, PoseStreamPacket.CLAIM, 0);
        assertEquals(taker, body.grabber);
        assertEquals(taker, body.owner);
        // A successful claim raises the epoch by one, so packets still stamped with the old epoch
        // count as stale.
        assertEquals(epoch + 1, body.epoch);
        stream(taker, body, PoseStreamPacket.POSE, 2200.5);
        assertEquals(2200.5, body.x);
        stream(taker, body, PoseStreamPacket.RELEASE, 0);
        // Releasing clears the grabber.
        assertNull(body.grabber);
    }
}
