/*
 * One packet type with three shapes, told apart by the kind byte: a new body record, the
 * forgetting of one, or the full shared rules. encode writes the kind and then only that shape's
 * payload, and decode reads the kind to pick which payload follows. handle stores received rules
 * before calling the client hook, so the hook already sees them.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.Rules;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Tells the clients about body records: a record taken, a record dropped, or
 * the shared rules.
 *
 * @param kind   which of these it is.
 * @param deadId the body the record is for.
 * @param record for {@link #RECORD}, what was taken.
 * @param now    the server's game time when sent; -1 once read back.
 * @param rules  for {@link #RULES}, the whole.
 */
public record BodyRecordPacket(byte kind, int deadId, @Nullable BodyRecord record, long now,
		@Nullable Rules rules){

	/**
	 * A record, taken anew.
	 */
	public static final byte RECORD = 0;
	/**
	 * A record dropped.
	 */
	public static final byte FORGET = 1;
	/**
	 * The shared rules, whole.
	 */
	public static final byte RULES = 2;

	public static BodyRecordPacket record(final BodyRecord r, final long now){
		return new BodyRecordPacket(RECORD, r.deadId, r, now, null);
	}

	/**
	 * The end of a body's record.
	 *
	 * @param deadId how the body was known.
	 */
	public static BodyRecordPacket forget(final int deadId){
		return new BodyRecordPacket(FORGET, deadId, null, 0, null);
	}

	public static BodyRecordPacket rules(final Rules rules){
		return new BodyRecordPacket(RULES, -1, null, 0, rules);
	}

	public static void encode(final BodyRecordPacket p, final FriendlyByteBuf b){
		b.writeByte(p.kind);
		switch(p.kind){
			// A RECORD packet needs a record and a RULES packet needs rules. The server time is
			// passed into the record's own write. Every other kind, FORGET included, sends only
			// the id.
			case RECORD -> p.record.write(b, p.now);
			case RULES -> p.rules.write(b);
			default -> b.writeVarInt(p.deadId);
		}
	}

	public static BodyRecordPacket decode(final FriendlyByteBuf b){
		return switch(b.readByte()){
			case RECORD -> {
				final BodyRecord r = BodyRecord.read(b);
				// The id comes from the record read back, and now is set to -1 because it is not
				// carried as a field of its own.
				yield new BodyRecordPacket(RECORD, r.deadId, r, -1, null);
			}
			case RULES -> rules(Rules.read(b));
			// Any kind byte other than RECORD or RULES is read as a forget.
			default -> forget(b.readVarInt());
		};
	}

	public static void handle(final BodyRecordPacket packet,
			final Supplier<NetworkEvent.Context> ctx){
		ctx.get().enqueueWork(() -> {
			// Rules are stored before the client hook sees the packet.
			if(packet.kind == RULES)
				Rules.heard(packet.rules);
			VisceralHooks.client().onBodyRecord(packet);
		});
		ctx.get().setPacketHandled(true);
	}
}
