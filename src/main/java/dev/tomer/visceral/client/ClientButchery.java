/*
 * Mirrors the server's butchery state for each corpse and carves the client body to match. onState
 * stores what the server last told. step, called per corpse, raises the shown shares toward the
 * told ones, asks VoxelDamage to strip the body by each bone's share, and swaps the gore for a
 * skeleton once a fully cleaned corpse has settled.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.net.CarcassPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Client side of butchery: mirrors the server's per-part carcass state and carves the corpse to match. */
final class ClientButchery {
	private ClientButchery() {}

	static final double EASE_SECONDS = 0.8;

	/** entity id -> the per-part shares the server last sent, plus a bare-skeleton flag. */
	private static final Map<Integer, float[]> TOLD = new HashMap<>();
	/** entity id -> the per-part shares currently shown (never ahead of TOLD). */
	private static final Map<Integer, float[]> SHOWN = new HashMap<>();
	/** corpses already turned into a bare skeleton. */
	private static final Set<Integer> BONED = new HashSet<>();

	/** Stores a carcass state from the server; flag bit 1 means fully cleaned. */
	static void onState(CarcassPacket p) {
		// The layout is the three part shares followed by the fully-cleaned flag at index 3, which
		// is 1 or 0.
		float[] told = new float[4];
		boolean wiped = (p.flags() & 1) != 0;

		for (int part = 0; part < 3; part++) {
			told[part] = wiped ? 1f : p.share(part);
		}
		told[3] = wiped ? 1f : 0f;

		TOLD.put(p.id(), told);
	}

	/** Moves the shown shares toward the told ones (at once for a corpse not yet drawn, else in 1/16 steps) and re-carves the corpse when they change; once fully cleaned and settled, the corpse's gore becomes its skeleton. */
	static void step(Corpse c, double now) {
		if (TOLD.isEmpty() || c.knockdown || c.invalid) {
			return;
		}

		int id = c.entity.getId();
		float[] told = TOLD.get(id);
		if (told == null) {
			return;
		}

		float[] shown = SHOWN.computeIfAbsent(id, k -> new float[3]);
		boolean moved = false;
		// A corpse that has not been drawn yet jumps straight to the told shares. Otherwise each
		// call adds 1/16, so going from 0 to 0.5 takes 8 calls.
		float stepBy = c.drawnFrame < 0 ? 1f : 1f / 16f;
		for (int part = 0; part < 3; part++) {
			// Shares only ever rise; a told value below the shown one is never applied.
			if (shown[part] < told[part]) {
				shown[part] = Math.min(told[part], shown[part] + stepBy);
				moved = true;
			}
		}

		if (moved) {
			Safe.run("a butchered body's look", () -> VoxelDamage.strip(c, bone -> shareOf(shown, bone), VoxelDamage.Strip.CARVE));
		}

		// The skeleton swap needs the cleaned flag and a step with no movement, and BONED.add
		// makes it happen only once per id.
		if (told[3] > 0f && !moved && BONED.add(id)) {
			c.gore = BoneShapes.skeletonOf(c.gore);
		}
	}

	/** The shown share of the part a bone belongs to; a missing bone counts as part 1. */
	static double shareOf(float[] shown, @Nullable Bone bone) {
		int part = bone == null ? 1 : CorpseHits.partOf(bone.role);
		return shown[part];
	}

	/** Forgets all carcass state. */
	static void clear() {
		TOLD.clear();
		SHOWN.clear();
		BONED.clear();
	}
}
