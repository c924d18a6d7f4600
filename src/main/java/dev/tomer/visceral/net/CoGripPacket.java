/*
 * Carries shared-grip events in both directions in one record whose kind byte picks GRIP, LET_GO,
 * SHARE or PULLS. The factories reuse the same slots for different meanings per kind, for example
 * part as a count and carry as a ratio. On the server, handle checks the sender, that the floats
 * are finite and NetGuard before calling SharedBodies; on the client it forwards straight to the
 * hooks.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared grips on a body, in both directions:
 *
 *   GRIP   {bodyId,part,lx,ly,lz,x,y,z} — a part taken hold of
 *   LET_GO {bodyId,x,y,z}               — a hand let go, with a velocity
 *   SHARE  {bodyId,part=others,carry}   — how many others hold it, and the carry
 *   PULLS  {mobId,part=others,carry=ratio}
 */
public record CoGripPacket(int bodyId, int playerId, byte kind,
                           int part, float lx, float ly, float lz,
                           float x, float y, float z, float carry) {
	public static final byte GRIP = 0;
	public static final byte LET_GO = 1;
	public static final byte SHARE = 2;
	public static final byte PULLS = 3;

	public static CoGripPacket grip(int bodyId, int part, float lx, float ly, float lz,
	                                float x, float y, float z) {
		// Every factory sets playerId to -1; the field is still written and read on the wire.
		return new CoGripPacket(bodyId, -1, GRIP, part, lx, ly, lz, x, y, z, 0);
	}

	public static CoGripPacket letGo(int bodyId, float vx, float vy, float vz) {
		// A velocity goes in x, y, z, and part is -1.
		return new CoGripPacket(bodyId, -1, LET_GO, -1, 0, 0, 0, vx, vy, vz, 0);
	}

	public static CoGripPacket share(int bodyId, int others, float carry) {
		// part holds the number of other holders here, not a body part.
		return new CoGripPacket(bodyId, -1, SHARE, others, 0, 0, 0, 0, 0, 0, carry);
	}

	public static CoGripPacket pulls(int mobId, int others, float ratio) {
		return new CoGripPacket(mobId, -1, PULLS, others, 0, 0, 0, 0, 0, 0, ratio);
	}

	/** Whether every float field is finite. */
	public boolean finite() {
		// Any NaN or infinity makes the sum non-finite; finite values whose sum overflows the
		// float range, such as 3e38 + 3e38, also give false.
		return Float.isFinite(lx + ly + lz + x + y + z + carry);
	}

	public static void encode(CoGripPacket p, FriendlyByteBuf buf) {
		buf.writeVarInt(p.bodyId);
		buf.writeVarInt(p.playerId);
		buf.writeByte(p.kind);
		buf.writeVarInt(p.part);
		buf.writeFloat(p.lx);
		buf.writeFloat(p.ly);
		buf.writeFloat(p.lz);
		buf.writeFloat(p.x);
		buf.writeFloat(p.y);
		buf.writeFloat(p.z);
		buf.writeFloat(p.carry);
	}

	public static CoGripPacket decode(FriendlyByteBuf buf) {
		return new CoGripPacket(buf.readVarInt(), buf.readVarInt(), buf.readByte(),
				buf.readVarInt(),
				buf.readFloat(), buf.readFloat(), buf.readFloat(),
				buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
	}

	/** On the server, finite packets from a sender that NetGuard allows go to
	 * SharedBodies; on the client they go to the client hooks. */
	public static void handle(CoGripPacket p, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context c = ctx.get();
		// The reception side, not the kind byte, picks the route.
		if (c.getDirection().getReceptionSide().isServer()) {
			ServerPlayer sender = c.getSender();
			c.enqueueWork(() -> {
				// These checks run inside the queued task, on the main thread.
				if (sender != null && p.finite()
						&& NetGuard.allow(sender, NetGuard.Kind.CO_GRIP)) {
					SharedBodies.onCoGrip(sender, p);
				}
			});
		} else {
			c.enqueueWork(() -> VisceralHooks.client().onCoGrip(p));
		}
		c.setPacketHandled(true);
	}
}
