/*
 * Describes one fired projectile's path, sent to clients so each client tests the path against its
 * own bodies. The canonical constructor normalises calibre and wound size so that a built packet
 * equals what decode rebuilds. seed gives every receiver the same hole identity from a bullet and
 * body id.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.GunWoundSize;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

// Broadcast when a projectile is fired; each client handles the path against its own bodies.
public record ShotPathPacket(int bulletId, boolean byPlayer, Vec3 from, Vec3 to, float speed, float damage,
        // what hole it should cut; crosses the wire by ordinal. NONE is the default
        Calibre calibre,
        // the shell's deviation factor (see GunWoundSize); 1 is the default
        float woundSize) {

    /**
     * A null calibre becomes NONE, and woundSize is passed through the byte encoding so the field
     * holds only values that one byte can carry.
     */
    public ShotPathPacket {
        if (calibre == null) calibre = Calibre.NONE;
        // the wound is folded at construction, so a hand-built value travels
        // only in a size the byte can hold and compares with what decode rebuilt
        woundSize = GunWoundSize.decode(GunWoundSize.encode(woundSize));
    }

    /**
     * Defaults the wound size to 1.
     */
    public ShotPathPacket(int bulletId, boolean byPlayer, Vec3 from, Vec3 to, float speed, float damage,
            Calibre calibre) {
        this(bulletId, byPlayer, from, to, speed, damage, calibre, 1F);
    }

    /**
     * Defaults the calibre to NONE and the wound size to 1.
     */
    public ShotPathPacket(int bulletId, boolean byPlayer, Vec3 from, Vec3 to, float speed, float damage) {
        this(bulletId, byPlayer, from, to, speed, damage, Calibre.NONE);
    }

    public static void encode(ShotPathPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.bulletId);
        buf.writeBoolean(p.byPlayer);
        buf.writeDouble(p.from.x);
        buf.writeDouble(p.from.y);
        buf.writeDouble(p.from.z);
        buf.writeDouble(p.to.x);
        buf.writeDouble(p.to.y);
        buf.writeDouble(p.to.z);
        buf.writeFloat(p.speed);
        buf.writeFloat(p.damage);
        // The calibre crosses as its ordinal in one byte and is read back through Calibre.byId.
        buf.writeByte(p.calibre.ordinal());
        buf.writeByte(GunWoundSize.encode(p.woundSize));
    }

    public static ShotPathPacket decode(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        boolean byPlayer = buf.readBoolean();
        Vec3 from = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 to = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        float speed = buf.readFloat();
        float damage = buf.readFloat();
        Calibre calibre = Calibre.byId(buf.readByte());
        // The decoded wound size passes through the canonical constructor's fold again, which
        // keeps the value the same.
        return new ShotPathPacket(id, byPlayer, from, to, speed, damage, calibre, GunWoundSize.decode(buf.readByte()));
    }

    // hole identity the receivers agree on without another number on the wire; always odd
    public static int seed(int bulletId, int bodyId) {
        // int arithmetic wraps on overflow, and the OR with 1 sets the low bit so the result is
        // odd. For example, bullet 0 on body 0 gives 0 | 1 = 1.
        return (bulletId * 31 + bodyId) * -1640531535 | 1;
    }

    public static void handle(ShotPathPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // No side check is made, and every packet goes to the client hook.
        ctx.get().enqueueWork(() -> VisceralHooks.client().onShotPath(packet));
        ctx.get().setPacketHandled(true);
    }
}
