/*
 * Routes server packets about material forms and sand voxels into the client view kept by
 * MaterialForms and into SandVoxels, and answers shadow, visibility and movement-input queries for
 * bodies from SandVoxels. onPacket updates the stored form first, then turns the entity only when
 * needed, then passes the packet on to SandVoxels. tick drives SandVoxels every call and, every 20
 * calls, drops forms of entity ids no longer in the level. press sends a switch request only when
 * the local player is in sand form.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.net.MaterialFormPacket;
import dev.tomer.visceral.net.SandControlPacket;
import dev.tomer.visceral.net.SandFormPacket;
import dev.tomer.visceral.net.SandPacket;
import dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Client-side half of material forms: keeps the client's view of every body's
 * form in step with the server and drives the sand voxels.
 */
final class ClientForms {
	private ClientForms() {
	}

	static void onPacket(MaterialFormPacket p) {
		MaterialForm form = MaterialForm.byOrdinal(p.form());
		var before = MaterialForms.clientView(p.id());
		// The earlier looseness is read before setClient overwrites the view.
		boolean wasLoose = before != null && before.dispersed();
		// Dispersal only counts in sand form; any other form is stored as not loose.
		boolean noted = form == MaterialForm.SAND && p.dispersed();
		MaterialForms.setClient(p.id(), form, noted, p.glass(), p.carnivore());
		var level = Minecraft.getInstance().level;
		Entity e = level == null ? null : level.getEntity(p.id());
		// Turn the body when its looseness changed or a loose body lacks its shape,
		// unless the sand voxels already lost it.
		if (e != null && (noted != wasLoose || noted && !MaterialForms.hasClientShape(e))
				&& !(noted && SandVoxels.lost(p.id()))) MaterialForms.clientTurn(e, noted, noted && p.event() != 3);
		SandVoxels.onForm(p, form);
	}

	/** Per-body sand voxels: kind 1 is a wound, anything else glass. */
	static void onSand(dev.tomer.visceral.net.SandPacket p) {
		if (p.kind() == 1) SandVoxels.onWound(p); else SandVoxels.onGlass(p);
	}

	static void onControl(dev.tomer.visceral.net.SandControlPacket p) {
		SandVoxels.onControl(p);
	}

	/** No shadow under a body the sand voxels say casts none. */
	static boolean noShadow(Entity e) {
		// any() is checked first, so with no sand voxels the per-id lookup never runs.
		return SandVoxels.any() && SandVoxels.noShadow(e.getId());
	}

	/** A body the sand voxels lost takes no movement input. */
	static void freezeInput(dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent event) {
		if (!SandVoxels.any() || !SandVoxels.lost(event.getEntity().getId())) return;
		var in = event.getInput();
		// Every impulse and key flag is cleared, so the lost body neither walks, jumps nor sneaks.
		in.forwardImpulse = 0;
		in.leftImpulse = 0;
		in.right = false;
		in.left = false;
		in.down = false;
		in.up = false;
		in.jumping = false;
		in.shiftKeyDown = false;
	}

	/** Whether the sand voxels hide the body. */
	static boolean hidden(Entity e) {
		return SandVoxels.hides(e);
	}

	/** The sand form key: asks the server to switch, or tells the player they aren't sand. */
	static void press() {
		var mc = Minecraft.getInstance();
		if (mc.player == null) return;
		if (MaterialForms.of(mc.player) != MaterialForm.SAND) {
			mc.player.displayClientMessage(Component.translatable("visceral.form.sand.none"), true);
			return;
		}
		ClientNet.send(new SandFormPacket());
	}

	private static int ticks;

	static void tick() {
		var mc = Minecraft.getInstance();
		var level = mc.level;
		if (level == null) return;
		SandVoxels.tick();
		// Once a second, forget forms of entities no longer in the level.
		if (++ticks % 20 != 0) return;
		// Ids are gathered first and cleared in a second loop, so nothing is changed while
		// clientIds() is being iterated.
		List<Integer> gone = new ArrayList<>();
		for (int id : MaterialForms.clientIds()) if (level.getEntity(id) == null) gone.add(id);
		for (int id : gone) {
			MaterialForms.setClient(id, null, false, new byte[6]);
			SandVoxels.forget(id);
		}
	}

	static void clear() {
		MaterialForms.clearClient();
		SandVoxels.clear();
	}
}
