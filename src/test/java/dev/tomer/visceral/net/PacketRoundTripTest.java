/*
 * Round-trips ArmourHitPacket through one FriendlyByteBuf. It checks that the flags byte decodes
 * into separate ricochet and bullet bits and that each decode reads exactly what encode wrote.
 */
package dev.tomer.visceral.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class PacketRoundTripTest {
    @Test
    void anArmourAnswerKeepsItsRicochetAndBulletBitsApart() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The flags byte 2 must give bullet without ricochet, and material, damage and dy must
        // survive unchanged.
        ArmourHitPacket.encode(new ArmourHitPacket(1.5, 64.25, -3.0, 0, 1, 0, 0.6f, -0.8f, 0,
                (byte) 4, (byte) 2, 7.5f), buf);
        ArmourHitPacket bullet = ArmourHitPacket.decode(buf);
        assertTrue(bullet.bullet());
        assertFalse(bullet.ricochet());
        assertEquals(4, bullet.material());
        assertEquals(7.5f, bullet.damage());
        assertEquals(-0.8f, bullet.dy());
        // Nothing is left unread, so the same buffer can carry the next packet.
        assertEquals(0, buf.readableBytes());

        // The flags byte 1 must give ricochet alone, the other bit of the pair.
        ArmourHitPacket.encode(new ArmourHitPacket(0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0, (byte) 1, 0), buf);
        ArmourHitPacket glance = ArmourHitPacket.decode(buf);
        assertTrue(glance.ricochet());
        assertFalse(glance.bullet());
    }
}
