/*
 * Pure layout helpers for the injuries view, with no shared state. They turn a region index into a
 * BodyRegion, choose which region to show first, give each region's rectangle on a 16 × 32 unit
 * body grid, and pick the pixel size of one unit for the available room.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.InjuryParts;

import java.util.function.Function;

/**
 * Shared pixel layout for the injuries view: where each body region sits on the body grid and how
 * large a grid unit is drawn.
 */
final class InjuryLayout {
	private InjuryLayout() {}

	/** Smallest pixel size a grid unit is drawn at. */
	static final int MIN_UNIT = 2;
	/** Largest pixel size a grid unit is drawn at. */
	static final int MAX_UNIT = 5;

	/** The region an index refers to, clamped to torso so an out-of-range index can never misplace a
	 *  wound. */
	static BodyRegion partOf(int region) {
		return region >= 0 && region < BodyRegion.values().length ? BodyRegion.values()[region] : BodyRegion.TORSO;
	}

	/** Which part to show first: the first with a lodged weapon, then the first that bleeds, then the
	 *  first that is neither healthy nor lost. Lost parts are never picked. Torso otherwise. */
	static BodyRegion firstToShow(int[] stuckRegions, int bleeding, Function<BodyRegion, InjuryParts.State> state) {
		// This fixed order settles ties: within each pass the earlier region wins.
		BodyRegion[] order = {BodyRegion.HEAD, BodyRegion.TORSO, BodyRegion.RIGHT_ARM, BodyRegion.LEFT_ARM, BodyRegion.RIGHT_LEG, BodyRegion.LEFT_LEG};
		// Counts are indexed by ordinal, matching r.ordinal() below.
		int[] counts = InjuryParts.countByPart(stuckRegions);
		for (BodyRegion r : order) if (counts[r.ordinal()] > 0 && state.apply(r) != InjuryParts.State.LOST) return r;
		// bleeding is a bitmask in which bit r.ordinal() marks region r as bleeding.
		for (BodyRegion r : order) if ((bleeding & (1 << r.ordinal())) != 0 && state.apply(r) != InjuryParts.State.LOST) return r;
		for (BodyRegion r : order) {
			InjuryParts.State s = state.apply(r);
			if (s != InjuryParts.State.HEALTHY && s != InjuryParts.State.LOST) return r;
		}
		return BodyRegion.TORSO;
	}

	/** A region's x, y, width and height on the 16 × 32 unit body grid. */
	static int[] units(BodyRegion r) {
		return switch (r) {
			// Head 8 × 8 sits centred on top, the arms flank a 8 × 12 torso, and the legs split
			// the lower 8 units in two, filling 16 wide by 8 + 12 + 12 = 32 high.
			case HEAD -> new int[]{4, 0, 8, 8};
			case TORSO -> new int[]{4, 8, 8, 12};
			case RIGHT_ARM -> new int[]{0, 8, 4, 12};
			case LEFT_ARM -> new int[]{12, 8, 4, 12};
			case RIGHT_LEG -> new int[]{4, 20, 4, 12};
			case LEFT_LEG -> new int[]{8, 20, 4, 12};
		};
	}

	/** The largest unit at which the 16 × 32 body grid fits the room, clamped to
	 *  [{@link #MIN_UNIT}, {@link #MAX_UNIT}]. */
	static int unit(int roomH, int roomW) { return Math.max(MIN_UNIT, Math.min(MAX_UNIT, Math.min(roomH / 32, roomW / 16))); }

}
