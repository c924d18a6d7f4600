/*
 * Carries a carnivore key action from client to server, with an optional value and an aim made of
 * a target id, a body region index, a point and flag bits. The constructors and factories fill
 * unused fields with -1 or zero, so hint() yields null when no aim was sent. On the server, handle
 * reads the sender on the receiving thread and queues serve. serve routes each action to
 * CarnivoreBite, CarnivoreGrowth or Mimic and decides which actions must first pass NetGuard.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.CarnivoreGrowth;
import dev.tomer.visceral.chem.Mimic;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

/**
 * A carnivore key press, client to server, with an optional aim.
 *
 * @param action   what it does.
 * @param value    a value for the action.
 * @param target   the aimed entity, or -1.
 * @param part     the aimed body region, or -1.
 * @param aimFlags {@link #HELD} and {@link #ON}.
 */
public record CarnivoreKeyPacket(byte action, float value, int target, byte part, byte aimFlags,
		float x, float y, float z){

	/**
	 * A tap of the key.
	 */
	public static final byte TAP = 0;
	/**
	 * The key held down.
	 */
	public static final byte HOLD_START = 1;
	/**
	 * The held key released.
	 */
	public static final byte HOLD_END = 2;
	/**
	 * Ate from the dead.
	 */
	public static final byte ATE = 3;
	/**
	 * Let go of what is held.
	 */
	public static final byte LET_GO = 4;
	/**
	 * Draw into the mouth.
	 */
	public static final byte DRAW = 5;
	/**
	 * Toss from the mouth.
	 */
	public static final byte TOSS = 6;
	/**
	 * The lean.
	 */
	public static final byte LEAN = 7;
	
	/**
	 * Toggle the growth.
	 */
	public static final byte GROW = 8;
	/**
	 * Toggle the mimic, or cycle it when the value is over one half.
	 */
	public static final byte MIMIC = 9;
	/**
	 * The mimic eats the target body.
	 */
	public static final byte ATE_BODY = 10;

	/**
	 * Aim flag: held.
	 */
	public static final byte HELD = 0x1;
	/**
	 * Lean flag: on.
	 */
	public static final byte ON = 0x2;

	/**
	 * A key with no aim.
	 */
	public CarnivoreKeyPacket(final byte action, final float value){
		// A target and part of -1 make hint() return null for this packet.
		this(action, value, -1, (byte)-1, (byte)0, 0f, 0f, 0f);
	}

	/**
	 * The lean, with {@link #ON} set in the flags when on.
	 *
	 * @param lean the lean.
	 * @param held whether it is on.
	 * @return the packet.
	 */
	public static CarnivoreKeyPacket lean(final float lean, final boolean held){
		// The boolean travels as the ON bit in aimFlags, and serve reads it back from there.
		return new CarnivoreKeyPacket(LEAN, lean, -1, (byte)-1, held ? ON : (byte)0, 0f, 0f, 0f);
	}

	/**
	 * A key carrying an aim.
	 *
	 * @param action what it does.
	 * @param target the aim's mark.
	 * @param part   its region.
	 * @param at     the aimed point.
	 * @param held   sets {@link #HELD}.
	 * @return the packet.
	 */
	public static CarnivoreKeyPacket aimed(final byte action, final int target, final BodyRegion part,
			final Vector3d at, final boolean held){
		// The region travels as its ordinal and the point is narrowed to float, so any precision
		// beyond float is lost.
		return new CarnivoreKeyPacket(action, 0f, target, (byte)part.ordinal(), held ? HELD : (byte)0,
				(float)at.x, (float)at.y, (float)at.z);
	}

	/**
	 * The hint the packet carries, or null.
	 *
	 * @return the hint.
	 */
	@Nullable
	public CarnivoreBite.Hint hint(){
		final BodyRegion[] all = BodyRegion.values();
		// There is no aim unless target and part are set and part names an existing region. A part
		// of 200 cast to a byte reads as -56 and is refused.
		if(target < 0 || part < 0 || part >= all.length)
			return null;
		// Any non-finite coordinate also gives no aim, and the HELD bit becomes the hint's last
		// argument.
		return !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) ? null
				: new CarnivoreBite.Hint(target, all[part], new Vector3d(x, y, z), (aimFlags & HELD) != 0);
	}

	/**
	 * Writes the key out, the aim and all.
	 *
	 * @param p      the packet.
	 * @param buffer the buffer to write it to.
	 */
	public static void encode(final CarnivoreKeyPacket p, final FriendlyByteBuf buffer){
		// The layout is a fixed 23 bytes: action, value, target as a full int, part, flags, then
		// x, y and z. decode reads them in the same order.
		buffer.writeByte(p.action);
		buffer.writeFloat(p.value);
		buffer.writeInt(p.target);
		buffer.writeByte(p.part);
		buffer.writeByte(p.aimFlags);
		buffer.writeFloat(p.x);
		buffer.writeFloat(p.y);
		buffer.writeFloat(p.z);
	}

	/**
	 * Reads the key back in.
	 *
	 * @param buffer the buffer to read it from.
	 * @return the packet.
	 */
	public static CarnivoreKeyPacket decode(final FriendlyByteBuf buffer){
		return new CarnivoreKeyPacket(buffer.readByte(), buffer.readFloat(), buffer.readInt(), buffer.readByte(),
				buffer.readByte(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
	}

	/**
	 * Runs the key, on the server, from whoever pressed it.
	 *
	 * @param p             the packet.
	 * @param contextSupplier the network context.
	 */
	public static void handle(final CarnivoreKeyPacket p, final Supplier<NetworkEvent.Context> contextSupplier){
		final ServerPlayer sender = contextSupplier.get().getSender();
		contextSupplier.get().enqueueWork(() -> {
			if(sender != null)
				serve(sender, p);
		});
		contextSupplier.get().setPacketHandled(true);
	}

	/**
	 * Serves a key packet for a player.
	 *
	 * @param sender who pressed it.
	 * @param p      the packet.
	 * @return whether the key did anything.
	 */
	public static boolean serve(ServerPlayer sender, CarnivoreKeyPacket p){
		// HOLD_END, LET_GO and LEAN run without a NetGuard check. For HOLD_END a value over 0.5 is
		// passed as true, so 1.0 gives true and 0.5 gives false.
		if(p.action == HOLD_END)
			return CarnivoreBite.holdEnd(sender, p.value > 0.5f, p.hint());
		if(p.action == LET_GO)
			return CarnivoreBite.letGo(sender);
		if(p.action == LEAN)
			return CarnivoreBite.lean(sender, p.value, (p.aimFlags & ON) != 0);
		if(p.action == GROW){
			// GROW, MIMIC and ATE_BODY each need NetGuard to allow the CARNIVORE kind first.
			if(!NetGuard.allow(sender, NetGuard.Kind.CARNIVORE))
				return false;
			final boolean did = CarnivoreGrowth.toggle(sender);
			// CarnivoreBite.told runs only when the toggle did something.
			if(did)
				CarnivoreBite.told(sender);
			return did;
		}
		if(p.action == MIMIC || p.action == ATE_BODY){
			if(!NetGuard.allow(sender, NetGuard.Kind.CARNIVORE))
				return false;
			// ATE_BODY uses the target id. MIMIC cycles when value exceeds 0.5 and toggles
			// otherwise, so a value of 1 cycles and 0 toggles.
			return p.action == ATE_BODY ? Mimic.ateBody(sender, p.target)
					: p.value > 0.5f ? Mimic.cycle(sender) : Mimic.toggle(sender);
		}
		// Drawing in and tossing out pass no guard.
		if(p.action == DRAW || p.action == TOSS)
			return CarnivoreBite.intoMouth(sender, p.hint(), p.action == TOSS);
		// Every remaining action, whether TAP, HOLD_START, ATE or an unknown byte, must pass the
		// guard before the switch. An unknown action then returns false.
		if(!NetGuard.allow(sender, NetGuard.Kind.CARNIVORE))
			return false;
		return switch(p.action){
			case TAP -> CarnivoreBite.tap(sender, p.hint());
			case HOLD_START -> CarnivoreBite.holdStart(sender, p.hint());
			case ATE -> CarnivoreBite.ateDead(sender, p.value);
			default -> false;
		};
	}
}
