/*
 * Carves voxels out of every grid in `grids` for one hit. carveHit traces the ray and takes the
 * first carvable voxel as the entry, or falls back to the nearest solid voxel near the impact
 * point. When `fineAbove` is set it may refine the struck box into finer child grids and trace
 * again. It then sends the hit, by tool, to shape helpers (blob, drill, dent, column, bowl,
 * cleave, stab), which append removed voxels to one shared `out` list, and finally marks wound
 * walls. Every helper reads the `vox` field, so carveHit must settle it, possibly to a child
 * grid's own voxel size, before the tool switch.
 */
package dev.tomer.visceral.client.gore;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;
import org.joml.Vector3f;

public final class VoxelCarver {

	public enum Tool {
		BULLET, ARROW, BLADE, CHOP, BLUNT, BLAST, OTHER, ACID, SLICE, HACK, BRUISE, STAB
	}

	/** A removed voxel and the grid it came from. */
	public record Removed(Grid grid, int i, int j, int k) {
	}

	/** One entry of a traced ray: a voxel and its parametric distance t along the ray. */
	record Visit(Grid grid, int i, int j, int k, float t) {
	}

	/**
	 * Every shape helper scans all of these grids and skips a grid only when `beyond` reports it
	 * is too far from the shape's centre.
	 */
	public final List<Grid> grids = new ArrayList<>();

	/**
	 * Voxel edge length in world units that all shape radii and depths are multiplied by; carveHit
	 * replaces it when the entry lies in a refined child grid.
	 */
	private float vox = 0.0625f;
	private float worldScale = 1f;
	private float fineAbove = 0f;

	private float grain = 1f;
	private float blastReach;

	@Nullable
	private CalibreHoles hole;

	/**
	 * Set together with `vox` when the entry voxel belongs to a grid that has a parent.
	 */
	private boolean fining;

	/**
	 * `key` orders removal in removeNearestFirst; smaller keys are the ones nearest the shape's
	 * core.
	 */
	private record Candidate(Grid g, int i, int j, int k, float key) {
	}

	/**
	 * The six face neighbours as {axis, sign}; axis 0 steps i, 1 steps j, 2 steps k.
	 */
	private static final int[][] AXES = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};

	/**
	 * Carve one hit. {@code d} is unit length, the direction the ray travels.
	 *
	 * @param seed  deterministic shape variation
	 */
	private List<Removed> carveHit(Vector3f o, Vector3f d, Vector3f point, Tool tool, float damage, float force,
			boolean big, int seed) {
		List<Removed> out = new ArrayList<>();
		List<Visit> visits = trace(o, d);

		Vector3f entry;
		Grid struck;
		// A negative index means the traced ray met no carvable voxel.
		int entryIndex = firstCarvable(visits);
		Vector3f from = o;
		if (entryIndex >= 0) {
			entry = new Vector3f(d).mul(visits.get(entryIndex).t).add(o);
			struck = visits.get(entryIndex).grid;
		} else {
			// If the ray misses, the nearest solid voxel within 0.35 of the impact point stands
			// in; with none, nothing is removed.
			Removed near = nearestSolid(point, 0.35f);
			if (near == null) return out;
			struck = near.grid;
			// The step is a child grid's largest cell side, or 0.0625 for a grid with no parent.
			float step = near.grid.parent != null
					? Math.max(near.grid.cell.x, Math.max(near.grid.cell.y, near.grid.cell.z)) : 0.0625f;
			// The entry is put half a step before the voxel's centre and the new origin two steps
			// further back, so the re-trace runs into that voxel; if even that trace is empty,
			// only the one voxel is removed.
			entry = near.grid.centerInPart(near.i, near.j, near.k, new Vector3f()).fma(-0.5f * step, d);
			from = new Vector3f(entry).fma(-step * 2f, d);
			visits = trace(from, d);
			if (visits.isEmpty()) {
				remove(near.grid, near.i, near.j, near.k, out);
				return out;
			}
			// The re-traced ray starts outside the body, so its first visit is taken as the entry.
			entryIndex = 0;
		}

		float half = halfSize();
		// Force is clamped to [0, 2] for every shape below, while BULLET's reach test still reads
		// the raw force.
		float f = Math.max(0, Math.min(force, 2f));

		if (fineAbove > 0f) {
			Grid box = struck.parent != null ? struck.parent : struck;
			float fine = fineVoxel(box);
			// Refinement runs when the box would gain finer voxels or when the struck grid is
			// already a child; a child grid's own cell size then replaces the computed fine size.
			if (fineFactor(box, worldScale, fineAbove, grain) > 1 || struck.parent != null) {
				if (struck.parent != null) fine = Math.max(struck.cell.x, Math.max(struck.cell.y, struck.cell.z));
				// Big hits never use a blade sheet; when bladeSheet yields points, refinement
				// happens near them rather than along the ray.
				List<Vector3f> sheet = big ? null : bladeSheet(tool, entry, d, damage, f, half / fine, seed, fine);
				float[] reach = fineReach(tool, damage, f, big, half / fine);
				if (tool == Tool.BULLET && hole != null) {
					// With calibre holes the refined zone must hold the whole hole. Example:
					// half/fine = 3 gives depth max(2, 6) * 2 + 2 = 14 fine voxels.
					reach[0] = Math.max(reach[0], hole.reach(thinnest() / fine, big, half / fine) + 2f);
					reach[1] = Math.max(reach[1], Math.max(2, Math.round(half / fine * 2)) * 2 + 2f);
				}
				Vector3f a = new Vector3f(entry).fma(-2f * fine, d);
				Vector3f b = new Vector3f(entry).fma(reach[1] * fine, d);
				float sheetReach = (tool == Tool.HACK || tool == Tool.CHOP ? 5 : 2) * fine;
				// If refining changed the grids, the old visits are stale, so the ray is traced
				// again from the same origin and the entry found anew.
				if (sheet != null ? refineNear(sheet, sheetReach, entry) : refineAround(a, b, reach[0] * fine)) {
					visits = trace(from, d);
					int again = firstCarvable(visits);
					entryIndex = again >= 0 ? again : 0;
					if (visits.isEmpty()) return out;
				}
				// A child-grid entry switches `vox` to that grid's voxel, so every shape below is
				// sized in fine voxels.
				Visit at = visits.get(entryIndex);
				if (at.grid.parent != null) {
					vox = ownVoxel(at.grid);
					fining = true;
				}
			}
		}

		float VOXEL = vox;

		switch (tool) {
			case BULLET -> {
				if (hole != null) {
					calibreHole(hole, visits, entryIndex, o, d, entry, damage, f, big, half, seed, out);
					break;
				}
				// A weak bullet (force below 0.3 and damage below 6) digs only (2 + damage)
				// voxels; e.g. damage 3 digs 5 voxels along the ray. Anything else is unlimited.
				float reach = !(force >= 0.3f) && !(damage >= 6) ? (2f + damage) * VOXEL : Float.MAX_VALUE;
				float tEntry = visits.get(entryIndex).t;
				float tLast = tEntry;
				// `through` stays true only when the loop runs off the end of the visits without
				// exceeding the reach.
				boolean through = true;
				for (int n = entryIndex; n < visits.size(); n++) {
					Visit v = visits.get(n);
					if (v.t - tEntry > reach) {
						through = false;
						break;
					}
					remove(v.grid, v.i, v.j, v.k, out);
					tLast = v.t;
				}
				blob(entry, 1.35f, 0f, seed, out);
				if (through) {
					// An exit cavity just past the last voxel removed, scaled by the strike.
					Vector3f exit = new Vector3f(d).mul(tLast + VOXEL * 0.5f).add(o);
					// Example: a small hit with f = 1 gives an exit radius of 1.6 + 1.5 = 3.1
					// voxels.
					float r = big ? Math.max(half * 1.25f / VOXEL, 1.4f + 1.5f * f)
							: 1.6f + 1.5f * Math.min(f, 1.6f);
					blob(exit, r, 0.30f, seed, out);
				}
			}
			case ARROW -> {
				// A heavy arrow drives in: a small blob at the entry and a short tube along the shaft.
				if (damage >= 4) {
					blob(new Vector3f(entry).fma(VOXEL * 0.5f, d), 0.75f, 0f, seed, out);
					drill(new Vector3f(entry).fma(-VOXEL, d), d, 3, 5 * VOXEL, out);
				}
				ring(entry, 1.8f, seed);
			}
			case BLADE, CHOP -> {
				boolean chop = tool == Tool.CHOP;
				// The cut runs across the ray and horizontally; when the ray is nearly vertical
				// (squared length below 0.01) the x axis replaces up.
				Vector3f across = new Vector3f(d).cross(0, 1, 0);
				if (across.lengthSquared() < 0.01f) across.set(d).cross(1, 0, 0);
				across.normalize();
				// Tilt the cut around the ray by the seed.
				float tilt = (float) Math.toRadians((((seed >>> 4) % 70) - 35));
				across.rotateAxis(tilt, d.x, d.y, d.z);
				Vector3f side = new Vector3f(across).cross(d).normalize();
				// Thickness in voxels, at least 2; e.g. half 0.1 with 0.0625 voxels rounds 3.2 to
				// 3.
				int full = Math.max(2, Math.round(half * 2f / VOXEL));
				float power = damage * 0.6f + f * 6f;
				// Example: damage 5 and f 0.5 give power 6, so a blade is int(3 + 7.2) = 10
				// strokes long, capped at full + 2.
				int len = Math.min(full + 2, (int) (3 + power * (chop ? 0.9f : 1.2f)));
				// A small cut's depth stays between 1 and full - 1, so it never passes through; a
				// big one spans the full thickness.
				int depth = big ? full : Math.max(1, Math.min(full - 1, Math.round((chop ? 1.5f : 1f) + power * (chop ? 0.45f : 0.35f))));
				float[] widths = chop ? new float[]{-0.5f, 0.5f} : new float[]{0f};
				for (int s = -len / 2; s <= len / 2; s++) {
					// Shallower towards the ends of the cut.
					float edge = 1f - Math.abs(s) / (float) (len / 2 + 1);
					int here = Math.max(1, Math.round(depth * (0.55f + 0.45f * edge)));
					for (float w : widths) {
						// Each stroke starts 1.5 voxels before the entry so drilling begins
						// outside the surface.
						Vector3f start = new Vector3f(entry).fma(s * VOXEL, across).fma(w * VOXEL, side)
								.fma(-1.5f * VOXEL, d);
						int before = out.size();
						drill(start, d, here, (here + 3) * VOXEL, out);
						// A ring around the first voxel this stroke removed.
						if (out.size() > before) {
							Removed lip = out.get(before);
							ring(lip.grid.centerInPart(lip.i, lip.j, lip.k, new Vector3f()), chop ? 1.6f : 1.25f,
									seed);
						}
					}
				}
			}
			case BLUNT -> {
				float r = big ? half * 0.9f / VOXEL : 1f + 2f * Math.min(f, 1.5f);
				float maxDepth = big ? 3.5f : 1.5f;
				dent(entry, d, r, maxDepth, seed, out);
			}
			case BLAST -> {
				float r = 2f + 3f * f;
				// `blastReach` is in world units, so it caps the radius after conversion to
				// voxels.
				if (blastReach > 0) r = Math.min(r, blastReach / VOXEL);
				blob(entry, r, 0.35f, seed, out);
			}
			case OTHER -> {
				if (damage >= 6) {
					// A heavy unrecognised hit leaves a modest dent.
					dent(entry, d, 1.2f, 1f, seed, out);
				}
			}
			case ACID -> {
				// Etch a spot, then char the solid neighbours of every voxel it removed.
				blob(entry, 1.3f + 0.6f * f, 0.5f, seed, out);
				// `out` holds only this hit's removals here, so only the etched spot's neighbours
				// are charred.
				for (Removed r : out) {
					Grid g = r.grid();
					for (int[] ax : AXES) {
						int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
						int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
						int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
						if (g.isSolid(i, j, k)) {
							// Flat index with k fastest, the same layout used for `wound` in rims.
							g.charred[(i * g.ny + j) * g.nz + k] = 2;
						}
					}
				}
			}
			case SLICE, HACK -> cleave(entry, d, tool == Tool.HACK, damage, f, big, half, seed, out);
			case BRUISE -> bruise(entry, d, f, big, half, seed, out);
			case STAB -> stab(visits, entryIndex, entry, d, damage, f, big, half, seed, out);
			default -> {
			}
		}

		// A big hit widens the opening for the tools that do not size it themselves.
		if (big && tool != Tool.BULLET && tool != Tool.BLUNT && tool != Tool.ARROW
				&& tool != Tool.SLICE && tool != Tool.HACK && tool != Tool.BRUISE && tool != Tool.STAB) {
			float r = half * 1.1f / VOXEL;
			blob(new Vector3f(entry).fma(r * VOXEL * 0.3f, d), r, 0.3f, seed, out);
		}

		// Mark the walls of open wounds.
		if (tool == Tool.BULLET || tool == Tool.ARROW || tool == Tool.BLADE
				|| tool == Tool.CHOP || tool == Tool.SLICE || tool == Tool.HACK
				|| tool == Tool.STAB) {
			woundWalls(out);
		}

		return out;
	}

	/** Sets the calibre hole shapes used for bullets; null turns them off. */
	public void calibre(@Nullable CalibreHoles h) {
		hole = h;
	}

	/** Carve a bullet as the calibre wounds (see {@link CalibreHoles}). */
	private void calibreHole(CalibreHoles h, List<Visit> visits, int entryIndex, Vector3f o, Vector3f d,
			Vector3f entry, float damage, float f, boolean big, float half, int seed, List<Removed> out) {
		float VOXEL = vox;

		// How far along the ray the track is dug.
		float reach = (h.shallow() > 0 && damage < 8)
				? h.shallow() * VOXEL
				: (h.through() || f >= 0.3f || damage >= 6) ? Float.MAX_VALUE : (2f + damage) * VOXEL;
		Visit first = visits.get(entryIndex);
		float tEntry = first.t;
		float tLast = tEntry;
		Visit last = first;
		boolean through = true;
		for (int n = entryIndex; n < visits.size(); n++) {
			Visit v = visits.get(n);
			if (v.t - tEntry > reach) {
				through = false;
				break;
			}
			remove(v.grid, v.i, v.j, v.k, out);
			tLast = v.t;
			last = v;
		}
		// Track length in voxels, counting both end voxels; a gap of 4 voxels gives 5.
		float length = (tLast - tEntry) / VOXEL + 1f;

		// Everything that follows is worked around the voxel the projectile struck.
		Vector3f line = pixelLine(entry, d, first, h.entry());

		// Entry tract.
		if (h.entry() > 1) column(line, d, h.entry(), 0.5f, Math.min(h.crater(), length), 0f, seed, out);

		// The tunnel along the travel.
		if (h.tunnel() > 1 && through) column(pixelLine(entry, d, first, h.tunnel()), d, h.tunnel(), 0.5f, length, 0f, seed, out);

		// Exit side: a crater, or a square punch.
		float thin = thinnest() / VOXEL;
		Vector3f exit = null;
		float edge = 0f;
		if (through) {
			Vector3f out0 = new Vector3f(d).mul(tLast + VOXEL * 0.5f).add(o);
			float crater = h.exitCrater(thin, big, half / VOXEL);
			// A crater is centred on the last voxel's centre (side 1); a square punch uses the
			// exit side's parity.
			exit = pixelLine(out0, d, last, crater > 0 ? 1 : h.exitSide());
			edge = h.exitEdge(thin, big, half / VOXEL);
			if (crater > 0) {
				// A bowl opening back toward the entry.
				float deep = Math.max(1f, Math.min(crater, length * 0.5f - 0.5f));
				// The bowl starts half a voxel past the exit and opens back along -d.
				bowl(new Vector3f(exit).fma(0.5f * VOXEL, d), new Vector3f(d).negate(), crater, deep,
						h.exitRough(), seed, out);
			} else if (h.exitSide() > 1) {
				// The offset seed makes the punch's roughness differ from the entry's.
				column(exit, d, h.exitSide(), 1.5f, 0.5f, h.exitRough(), seed + 5, out);
			}
		}

		// Mark the rims and bruising around the entry and the exit.
		float halfway = Math.max(0.5f, length * 0.5f);
		// Entry rims cover from 1.5 voxels outside the surface to just short of the track's
		// middle.
		rims(line, d, h.rim(), h.rimMark(), h.bruise(), 0f, -1.5f, halfway - 0.5f, seed);
		if (exit != null && h.exitRim() > 0) {
			// Exit rims reach out past the punch edge and span from the middle of the track to
			// beyond the exit, torn only when the exit is rough.
			rims(exit, d, edge + h.exitRim(), h.exitRimMark(), 0f, h.exitRough() > 0 ? 0.35f : 0f,
					-halfway - edge, 1.5f + edge, seed + 9);
		}
	}

	/**
	 * The centre line of a column: the struck voxel's centre for an odd side, otherwise shifted
	 * half a voxel toward {@code point} on both axes across the ray.
	 */
	private Vector3f pixelLine(Vector3f point, Vector3f d, Visit at, int side) {
		Vector3f c = at.grid.centerInPart(at.i, at.j, at.k, new Vector3f());
		// An odd-sided square has a voxel at its centre. An even one (e.g. 2x2) has a corner
		// there, so the line moves half a voxel along each cross axis toward `point`.
		if (side % 2 == 1) return c;
		Vector3f u = new Vector3f();
		Vector3f v = new Vector3f();
		across(d, u, v);
		Vector3f off = new Vector3f(point).sub(c);
		float x = off.dot(u);
		float y = off.dot(v);
		float step = 0.5f * vox;
		return c.fma(x < 0 ? -step : step, u).fma(y < 0 ? -step : step, v);
	}

	/**
	 * A paraboloid bowl from {@code surface} along {@code in}. {@code rough} varies its radius.
	 */
	void bowl(Vector3f surface, Vector3f in, float radius, float deep, float rough, int seed, List<Removed> out) {
		float VOXEL = vox;
		Vector3f c = new Vector3f();
		List<Candidate> hits = new ArrayList<>();
		for (Grid g : grids) {
			// The skip distance allows for the largest rough radius plus the depth and one voxel
			// of margin.
			if (beyond(g, surface, (radius * (1f + rough * 1.6f) + deep + 1) * VOXEL)) continue;
			for (int i = 0; i < g.nx; i++) {
				for (int j = 0; j < g.ny; j++) {
					for (int k = 0; k < g.nz; k++) {
						if (!g.carvable(i, j, k)) continue;
						g.centerInPart(i, j, k, c).sub(surface);
						float depth = c.dot(in) / VOXEL;                 // along the travel, inward
						float lateral = new Vector3f(c).fma(-c.dot(in), in).length() / VOXEL;
						float r = radius * (1f + rough * noise(i, j, k, seed));
						// Voxels more than a voxel outside the surface are skipped.
						if (lateral > r || depth < -1f) continue;
						float q = lateral / Math.max(r, 1e-3f);
						// The allowed depth falls from 0.5 + deep on the axis to 0.5 at the rim;
						// e.g. deep 2 at q = 0.5 allows 2.
						if (depth <= 0.5f + deep * (1f - q * q)) {
							hits.add(new Candidate(g, i, j, k, lateral + depth));
						}
					}
				}
			}
		}
		removeNearestFirst(hits, out);
	}

	/** An orthonormal basis across the travel — neither vector is the travel itself. */
	static void across(Vector3f d, Vector3f u, Vector3f v) {
		float ax = Math.abs(d.x);
		float ay = Math.abs(d.y);
		float az = Math.abs(d.z);
		// Starting from the axis least aligned with `d` keeps `u` from degenerating when its
		// component along d is removed.
		if (ax <= ay && ax <= az) u.set(1, 0, 0);
		else if (ay <= az) u.set(0, 1, 0);
		else u.set(0, 0, 1);
		u.fma(-u.dot(d), d).normalize();
		// With `d` of unit length, `u`, `v` and `d` are mutually perpendicular.
		d.cross(u, v).normalize();
	}

	/**
	 * A square column along the ray, {@code side} voxels across, from {@code back} voxels behind
	 * {@code from} to {@code depth} voxels ahead of it.
	 */
	void column(Vector3f from, Vector3f d, float side, float back, float depth, float rough, int seed,
			List<Removed> out) {
		float VOXEL = vox;
		// `!(depth > -back)` also rejects a NaN depth, as well as an empty span.
		if (!(depth > -back) || side <= 0) return;
		Vector3f u = new Vector3f();
		Vector3f v = new Vector3f();
		across(d, u, v);
		float halfSide = side * 0.5f;
		// The span's midpoint, so the `beyond` test can use half the span plus the widened side as
		// its bound.
		Vector3f mid = new Vector3f(from).fma((depth - back) * 0.5f * VOXEL, d);
		float bound = ((depth + back) * 0.5f + halfSide * 1.5f * (1f + rough) + 1) * VOXEL;
		Vector3f c = new Vector3f();
		List<Candidate> hits = new ArrayList<>();
		for (Grid g : grids) {
			if (beyond(g, mid, bound)) continue;
			for (int i = 0; i < g.nx; i++) {
				for (int j = 0; j < g.ny; j++) {
					for (int k = 0; k < g.nz; k++) {
						if (!g.carvable(i, j, k)) continue;
						g.centerInPart(i, j, k, c).sub(from);
						float a = c.dot(d) / VOXEL;
						if (a < -back || a > depth) continue;
						float x = c.dot(u) / VOXEL;
						float y = c.dot(v) / VOXEL;
						float hs = rough > 0 ? halfSide * (1f + rough * noise(i, j, k, seed)) : halfSide;
						// The half-open test keeps an even side exact; with side 2 on a corner
						// line, centres at ±0.5 give two voxels per axis.
						if (!(x >= -hs && x < hs && y >= -hs && y < hs)) continue;
						// Nearest to the shaft first, then off to the side.
						hits.add(new Candidate(g, i, j, k, Math.abs(a) * 0.25f + Math.abs(x) + Math.abs(y)));
					}
				}
			}
		}
		removeNearestFirst(hits, out);
	}

	/** Marks wound rims and bruise rings on the surface voxels around the line through {@code at}. */
	void rims(Vector3f at, Vector3f d, float rim, byte mark, float bruise, float torn,
			float minAlong, float maxAlong, int seed) {
		float VOXEL = vox;

		float outer = Math.max(rim, bruise);
		if (outer <= 0) return;
		Vector3f c = new Vector3f();
		for (Grid g : grids) {
			if (beyond(g, at, (outer * (1f + torn) + Math.max(Math.abs(minAlong), Math.abs(maxAlong)) + 1) * VOXEL)) continue;
			for (int i = 0; i < g.nx; i++) {
				for (int j = 0; j < g.ny; j++) {
					for (int k = 0; k < g.nz; k++) {
						// Only carvable voxels whose depth is 0 are marked.
						if (!g.carvable(i, j, k) || g.depth(i, j, k) > 0) continue;
						g.centerInPart(i, j, k, c).sub(at);
						float a = c.dot(d) / VOXEL;
						if (a < minAlong || a > maxAlong) continue;
						float lateral = new Vector3f(c).fma(-c.dot(d), d).length() / VOXEL;
						if (torn > 0) lateral /= 1f + torn * noise(i, j, k, seed);
						int idx = (i * g.ny + j) * g.nz + k;
						byte now = g.wound[idx];
						// Marks 3 and 5 are never overwritten.
						if (now == 3 || now == 5) continue;
						if (lateral <= rim) {
							// A rim mark replaces any lower mark and either bruise mark (4 or 6).
							if (now < mark || now == 4 || now == 6) g.wound[idx] = mark;
						} else if (lateral <= bruise) {
							// The inner half of the bruise band gets 4 and the outer half 6;
							// bruising only overwrites marks below 2, or upgrades 6 to 4.
							byte b = lateral <= (rim + bruise) * 0.5f ? (byte) 4 : (byte) 6;
							if (now < 2 || (now == 6 && b == 4)) g.wound[idx] = b;
						}
					}
				}
			}
		}
	}

	/**
	 * A cut across the ray, deepest in its middle. A ragged cut is wider, jittered and rings its
	 * lips; a clean one leaves neat lips.
	 */
	void cleave(Vector3f entry, Vector3f d, boolean ragged, float damage, float f, boolean big, float half, int seed,
			List<Removed> out) {
		float VOXEL = vox;
		Vector3f across = new Vector3f(d).cross(0, 1, 0);
		if (across.lengthSquared() < 0.01f) across.set(d).cross(1, 0, 0);
		across.normalize();
		// Tilt the cut around the ray by the seed.
		float tilt = (float) Math.toRadians((seed >>> 4) % 70 - 35);
		across.rotateAxis(tilt, d.x, d.y, d.z);
		Vector3f side = new Vector3f(across).cross(d).normalize();
		int full = Math.max(2, Math.round(half * 2f / VOXEL));
		float power = damage * 0.6f + f * 6f;
		float length = Math.min(full + 2, 3f + power * (ragged ? 0.9f : 1.2f));
		float depth = big ? full + 2
				: Math.max(1f, Math.min(full - 1, (ragged ? 1.5f : 1.2f) + power * (ragged ? 0.45f : 0.4f)));
		// A clean cut is one stroke wide (w = 0 only); a ragged one spans at least ±1 voxel,
		// widening with force up to ±1.5.
		float widest = ragged ? 1f + Math.min(0.5f, f * 0.4f) : 0f;
		// Seeded from `seed`, so the same hit produces the same jitter.
		Random rnd = new Random(seed * 2654435761L + 11L);
		List<Candidate> hits = new ArrayList<>();
		List<Vector3f> lips = new ArrayList<>();
		// Two strokes per voxel of length.
		int steps = Math.max(1, Math.round(length * 2f));
		for (int s = 0; s <= steps; s++) {
			float along = ((float) s / steps - 0.5f) * length;
			float edge = 1f - Math.abs(along) / (length * 0.5f + 1f);
			float reach = depth * (0.55f + 0.45f * edge);
			float shift = ragged ? noise(s, 0, 0, seed) * 0.6f : 0f;
			// Strokes step half a voxel across; the tolerance lets a width that is an exact
			// multiple of 0.5 include its last stroke.
			for (float w = -widest; w <= widest + 0.001f; w += 0.5f) {
				// Ragged strokes get up to 45% shallower toward the sides; the clean case
				// multiplies that term by zero.
				float here = reach * (1f - 0.45f * Math.abs(w) / Math.max(widest, 0.001f) * (ragged ? 1 : 0));
				if (ragged) here *= 0.8f + 0.4f * rnd.nextFloat();
				Vector3f start = new Vector3f(entry).fma(along * VOXEL, across).fma((w + shift) * VOXEL, side)
						.fma(-2f * VOXEL, d);
				// Depth is measured from the first carvable voxel the ray meets.
				float tSurface = Float.NaN;
				for (Visit v : trace(start, d)) {
					if (!v.grid.carvable(v.i, v.j, v.k)) continue;
					if (Float.isNaN(tSurface)) {
						tSurface = v.t;
						// Lip points come only from the centre stroke and the outermost strokes.
						if (w == 0f || Math.abs(w) >= widest) {
							lips.add(v.grid.centerInPart(v.i, v.j, v.k, new Vector3f()));
						}
					}
					float into = v.t - tSurface;
					if (into > here * VOXEL) break;
					// The small along-cut term removes voxels near the cut's middle before its
					// ends at the same depth.
					hits.add(new Candidate(v.grid, v.i, v.j, v.k, into + Math.abs(along) * 0.05f * VOXEL));
				}
			}
		}
		int before = out.size();
		removeNearestFirst(hits, out);
		// If nothing was removed, no lips are ringed or tidied.
		if (out.size() == before) return;
		if (ragged) {
			// Only every third lip point is ringed.
			for (int n = 0; n < lips.size(); n += 3) {
				ring(lips.get(n), 1.6f, seed);
			}
		} else {
			neatLips(out.subList(before, out.size()));
		}
	}

	/** A narrow puncture along the ray, with a small blob and a ring at the entry. */
	void stab(List<Visit> visits, int entryIndex, Vector3f entry, Vector3f d, float damage, float f, boolean big,
			float half, int seed, List<Removed> out) {
		float VOXEL = vox;
		int full = Math.max(2, Math.round(half * 2f / VOXEL));
		float power = damage * 0.6f + f * 6f;
		// Example: full 3 and power 6 give a reach of min(3.6, 6.2) = 3.6 voxels; a big stab has
		// no limit.
		float reach = big ? Float.MAX_VALUE : Math.min(full * 1.2f, 2f + power * 0.7f) * VOXEL;
		float tEntry = visits.get(entryIndex).t;
		for (int n = entryIndex; n < visits.size(); n++) {
			Visit v = visits.get(n);
			if (v.t - tEntry > reach) break;
			remove(v.grid, v.i, v.j, v.k, out);
		}
		// The blob sits half a voxel inside the entry so it widens the puncture mouth below the
		// surface.
		blob(new Vector3f(entry).fma(0.5f * VOXEL, d), big ? 1.4f : 1f, 0.2f, seed, out);
		ring(entry, 2f, seed);
	}
}
