/*
 * Drives an optional automatic switch to a third-person camera while the jaw verbs are in use, and
 * draws a small debug meter of the stomach. Auto is a small state machine that takes one
 * observation per client tick and returns the Switch to perform. The per-tick hook always resets
 * the shared AUTO instance, so autoSwitched reads false after every tick. inUse gathers the mouth,
 * corpse-drag and snap checks from the other client classes, and meter reads our own stomach
 * fields from CarnivoreClient.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.CarnivoreGrowth;
import dev.tomer.visceral.chem.JawMath;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

/** Camera-view helpers for the carnivore verbs: an automatic third-person flip while the mouth is in use (switched off through AUTO_VIEW), and a small debug meter of the stomach's contents. */
public final class CarnivoreView {
	private CarnivoreView() {}

	/** What one step of the auto view flip asks for. */
	enum Switch {
		/** nothing to do this tick. */
		NONE,
		/** borrow third person. */
		TO_THIRD,
		/** hand first person back. */
		TO_FIRST
	}

	/** The auto view flip as plain state: `ours` — we switched to third person and owe it back; `quiet` — ticks since the mouth verb was last in use; `declined` — the player left our third-person view by hand while the mouth was still in use, so no re-flip until the use ends. `tick` takes one observation per client tick and returns the switch to perform; `reset` clears everything. */
	static final class Auto {
		/** we switched to third person and owe it back. */
		boolean ours;
		/** ticks since the mouth verb was last in use. */
		int quiet;
		/** the player undid our flip while the mouth was still in use. */
		boolean declined;

		/**
		 * The hand-undo check comes first so a manual view change wins over any new flip in the
		 * same tick. Example: ours is true and the player leaves third person while still biting,
		 * so ours becomes false and declined becomes true. Later ticks with inUse and a
		 * first-person view then return NONE until a tick with inUse false clears declined.
		 */
		Switch tick(boolean inUse, boolean firstPerson, boolean thirdBack) {
			if (ours && !thirdBack) {
				// the player undid our flip by hand; if the mouth is still in use, wait for that use to end before flipping again.
				ours = false;
				quiet = 0;
				declined = inUse;
				return Switch.NONE;
			}

			if (inUse) {
				quiet = 0;
				if (!ours && firstPerson && !declined) {
					ours = true;
					return Switch.TO_THIRD;   // only borrowed from a first-person view.
				}
			} else {
				declined = false;
				// quiet only counts idle ticks while we still own the view, and any tick in use
				// resets it at the inUse branch. With RESTORE_TICKS at 10, the tenth idle tick in
				// a row returns TO_FIRST.
				if (ours && ++quiet >= RESTORE_TICKS) {
					ours = false;
					quiet = 0;
					return Switch.TO_FIRST;
				}
			}
			return Switch.NONE;
		}

		void reset() {
			ours = false;
			quiet = 0;
			declined = false;
		}
	}

	private static final Auto AUTO = new Auto();

	/** client ticks without mouth use before a borrowed third-person view is handed back. */
	static final int RESTORE_TICKS = 10;
	/** Whether the auto view flip is enabled; while false, the flip state is only kept cleared. */
	static final boolean AUTO_VIEW = false;

	/** Whether the current third-person view was switched on by us. */
	static boolean autoSwitched() {
		return AUTO.ours;
	}

	/** Forgets the auto view state. */
	static void clear() {
		AUTO.reset();
	}

	/** Is our own mouth doing a jaw verb this tick: mouth open, a corpse in the mouth, drawing a living target, or snapping shut. Only counts while we have authority over our body and are alive. */
	static boolean inUse(LocalPlayer me) {
		if (me == null || !CarnivoreKeys.mine() || !me.isAlive()) {
			return false;
		}
		// && binds tighter than ||, so snapping counts only while the jaw mode is CLOSE.
		return CarnivoreKeys.mouthOpen() || CorpseDrag.inMouth() || CarnivoreKeys.drawingLiving() || CarnivoreClient.mode(me) == JawMath.Mode.CLOSE && CarnivoreClient.snapping(me);
	}

	/** Per-client-tick hook of the auto view flip; with the flip disabled it only keeps the state cleared. */
	static void tick() {
		Minecraft.getInstance();
		// Resetting on every tick keeps ours, quiet and declined at their cleared values between
		// ticks.
		AUTO.reset();
	}

	/** A debug meter of our stomach: a thin bar of the stored amount as a share of ownMost, plus the growth factor as text. Drawn only with the GUI shown, with authority over our body, and when something is stored; the tint changes once ownBig is set. */
	static void meter(GuiGraphics g, int width, int height) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.options.hideGui || !CarnivoreKeys.mine()) {
			return;
		}

		double stored = CarnivoreClient.ownStored;
		// Tiny leftovers below 0.005 draw no meter at all.
		if (stored < 0.005) {
			return;
		}

		// The denominator is floored at 0.01, so an ownMost of zero cannot divide by zero, and the
		// share is clamped to 0..1. Example: stored 0.5 with ownMost 2 gives 0.25, which fills
		// round(40 × 0.25) = 10 of the 40 pixels.
		double share = Math.max(0.0, Math.min(1.0, stored / Math.max(0.01, CarnivoreClient.ownMost)));
		// The bar sits 96 pixels right of the screen center, 14 pixels above the bottom and 3
		// pixels tall, with the factor text 10 pixels above it.
		int x = width / 2 + 96;
		int y = height - 14;
		int w = 40;
		boolean big = CarnivoreClient.ownBig;
		g.fill(x, y, x + w, y + 3, 0x80000000);
		g.fill(x, y, x + (int) Math.round(w * share), y + 3, big ? 0xFFE0402A : 0xFF9A2A20);
		String text = String.format(Locale.ROOT, "x%.2f", CarnivoreGrowth.factor(stored, true, CarnivoreClient.ownMost));
		g.drawString(mc.font, text, x, y - 10, big ? 0xFFFFE0D0 : 0xFFB0A0A0, true);
	}

}
