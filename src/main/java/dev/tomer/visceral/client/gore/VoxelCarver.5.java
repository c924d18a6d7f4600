/*
 * Carves and marks the voxel grids of a model part. Skeleton and pit plans list solid voxels in
 * removal order, and burnAway or boneAway then apply slices of a plan. Lava, scorch, rot, acid and
 * ash write per-voxel layers; heat, rot and ash arrays are allocated lazily and dropped to null by
 * mendAll. Most mutators call unrefine before touching the grids. Every per-voxel array uses the
 * index (i * ny + j) * nz + k.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.client.skeleton.CubeGeo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;
import org.joml.Vector3f;

public final class VoxelCarver {
	/**
	 * One voxel address in one grid; its record equality lets pitPlan use entries as map keys.
	 */
	public record Removed(Grid grid, int i, int j, int k) {
	}

	/** Which bones stay behind when a part is carved away. */
	public enum Bones {

		SKULL,

		RIBCAGE,
		/** A bone rod inside the part. */
		ROD, NONE
	}

	/** Tells whether a point in part space is hot. */
	public interface Hot {
		boolean at(Vector3f worldPos);
	}

	/** The six face neighbours as {axis, step}. */
	private static final int[][] AXES = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};

	interface Solid {
		boolean at(int i, int j, int k);
	}

	interface Look {
		long at(int i, int j, int k, int gi, int flesh, boolean inner, @Nullable CubeGeo.Face face);
	}

	public final List<Grid> grids = new ArrayList<>();

	/**
	 * Set whenever a voxel gets a bone mark; cleared only by mendAll.
	 */
	private boolean bony;

	/**
	 * Set by ash; cleared by clearAsh and mendAll.
	 */
	private boolean ashen;

	/**
	 * Chooses one main grid and treats all others as secondary, so only the main grid can carry a
	 * core rod. The rod share is 0.25 for a ribcage and 0.35 otherwise, the same values
	 * skeletonPlan and skeletonOf use. SKULL and NONE get no core.
	 */
	public void innerBones(Bones kind) {
		unrefine();
		Grid main = null;
		// The comparison is strict, so among equal volumes the first grid wins; if every grid is
		// cloth, main stays null and every grid becomes secondary.
		for (Grid g : grids) if (!g.cloth && (main == null || g.volume() > main.volume())) main = g;
		double share = (kind == Bones.RIBCAGE) ? 0.25 : 0.35;
		for (Grid g : grids) {
			g.secondary = (g != main);
			g.core = (!g.secondary && kind != Bones.NONE && kind != Bones.SKULL)
				? BoneShapes.rod(new int[] {g.nx, g.ny, g.nz}, new float[] {g.cell.x, g.cell.y, g.cell.z}, share, true)
				: null;
		}
	}

	public void boneColor(int rgb) {
		for (Grid g : grids) g.boneColor = rgb;
	}

	/**
	 * Marks the bone voxels of the given kind and returns the remaining flesh voxels, shallowest first
	 * with some seeded noise mixed into the order. A skull keeps its voxels out of the plan without
	 * marking them as bone.
	 */
	public List<Removed> skeletonPlan(Bones kind, int seed) {
		unrefine();
		List<Removed> flesh = new ArrayList<>();
		for (Grid g : grids) {
			int[] n = {g.nx, g.ny, g.nz};
			// Secondary grids get no rod, so their RIBCAGE test is always false and all their
			// solid voxels go into the plan.
			int[] rod = g.secondary ? null : BoneShapes.rod(n, new float[] {g.cell.x, g.cell.y, g.cell.z},
				(kind == Bones.RIBCAGE) ? 0.25 : 0.35, false);
			// the rod's axis, or the vertical axis when there is no rod
			int along = (rod == null) ? 1 : rod[0];
			// a1 and a2 are the two other axes; for example, along = 1 gives a1 = 2 and a2 = 0.
			int a1 = (along + 1) % 3, a2 = (along + 2) % 3;
			// a secondary part thinner than two voxels holds no skull
			boolean thinBit = g.secondary && Math.min(g.nx, Math.min(g.ny, g.nz)) < 2;
			for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
				if (!g.isSolid(i, j, k)) continue;
				int[] c = {i, j, k};
				boolean keep = switch (kind) {
					case SKULL -> !thinBit;
					case RIBCAGE -> rod != null && (BoneShapes.inRod(rod, i, j, k)
						|| ribcage(c[along], n[along], c[a1], n[a1], c[a2], n[a2]));
					case ROD -> BoneShapes.inRod(rod, i, j, k);
					case NONE -> false;
				};
				if (keep) {
					// Skull voxels get no bone mark, and the continue also keeps them out of the
					// plan.
					if (kind == Bones.SKULL) continue;
					g.bone[(i * g.ny + j) * g.nz + k] = 1;
					bony = true;
				} else flesh.add(new Removed(g, i, j, k));
			}
		}
		// Depth dominates and noise only shuffles nearby depths: if noise returned 1, a surface
		// voxel would score 0.6 and still come before a depth-1 voxel with noise 0, which scores
		// 1.0.
		flesh.sort(Comparator.comparingDouble(
			r -> r.grid().depth(r.i(), r.j(), r.k()) + noise(r.i(), r.j(), r.k(), seed) * 0.6));
		return flesh;
	}

	/** The ribcage shell: the top two layers whole, and below them rings on odd layers in the lower 70%. */
	private static boolean ribcage(int r, int nr, int a, int na, int b, int nb) {
		if (r >= nr - 2) return true;
		boolean ring = a == 0 || a == na - 1 || b == 0 || b == nb - 1;
		return ring && r % 2 == 1 && r < nr * 0.7f;
	}

	/**
	 * Lays a skull into the head: eye sockets, nose opening and every other tooth column are cut out of
	 * the front layer, the rest is bone, marked 2 in the two front layers around those openings.
	 */
	public void markSkull() {
		unrefine();
		bony = true;
		for (Grid g : grids) for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
			if (!g.isSolid(i, j, k)) continue;
			int idx = (i * g.ny + j) * g.nz + k;
			// u and v are the cell centres normalised to 0..1; for nx = 10, i = 2 gives u = 0.25,
			// which lies inside the left eye band.
			float u = (i + 0.5f) / g.nx, v = (j + 0.5f) / g.ny;
			boolean eye = v > 0.36f && v < 0.58f && ((u > 0.16f && u < 0.42f) || (u > 0.58f && u < 0.84f));
			boolean nose = v >= 0.58f && v < 0.72f && Math.abs(u - 0.5f) < 0.10f;
			boolean teeth = v >= 0.78f && v < 0.90f && u > 0.25f && u < 0.75f;
			// openings are only cut when the head is more than two voxels deep
			if (k == 0 && g.nz > 2 && (eye || nose || (teeth && i % 2 == 0))) {
				g.clear(i, j, k);
				g.bone[idx] = 0;
			} else
				g.bone[idx] = (byte) ((k <= 1 && (eye || nose || teeth)) ? 2 : 1);
		}
	}

	/**
	 * With head true, markSkull takes over completely, and it calls unrefine again.
	 */
	public void boneAll(boolean head) {
		unrefine();
		if (head) {
			markSkull();
			return;
		}
		bony = true;
		for (Grid g : grids) for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
			if (g.isSolid(i, j, k)) g.bone[(i * g.ny + j) * g.nz + k] = 1;
	}

	/**
	 * Mends every grid back to whole: all voxels solid again, and heat, rot, ash, wounds, bone, char and
	 * scars cleared.
	 */
	public void mendAll() {
		// rotSeeds is reset so the next rotPatches call picks new seeds.
		unrefine();
		bony = false;
		marked = false;
		ashen = false;
		rotSeeds = null;
		for (Grid g : grids) {
			g.heat = null;
			g.rot = null;
			g.ash = null;
			Arrays.fill(g.solid, (byte) 1);
			g.removed = 0;
			Arrays.fill(g.wound, (byte) 0);
			Arrays.fill(g.bone, (byte) 0);
			Arrays.fill(g.charred, (byte) 0);
			g.scar = null;
			g.scars = 0;
			// Cloth grids are hollowed after the refill, so they do not stay fully solid.
			if (g.cloth) g.hollow();
		}
	}

	/**
	 * Removal plan that eats pits in from a few random surface voxels, nearest and shallowest first.
	 * The same seed gives the same order.
	 */
	public List<Removed> pitPlan(Bones kind, int seed) {
		return pitPlan(kind, seed, null);
	}

	/** Like {@link #pitPlan(Bones, int)}, but the pits grow from the rot seeds when there are any. */
	public List<Removed> decayPlan(Bones kind, int seed) {
		return pitPlan(kind, seed, rotSeeds);
	}

	/**
	 * Calling skeletonPlan first also writes its bone marks as a side effect.
	 */
	private List<Removed> pitPlan(Bones kind, int seed, @Nullable List<Vector3f> from) {
		List<Removed> plan = skeletonPlan(kind, seed);
		// a skull plan takes away every solid voxel
		if (kind == Bones.SKULL) {
			// The skeleton plan for SKULL leaves every voxel out, so it is rebuilt from all solid
			// voxels here.
			plan = new ArrayList<>();
			for (Grid g : grids) for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
				if (g.isSolid(i, j, k)) plan.add(new Removed(g, i, j, k));
		}
		if (plan.isEmpty()) return plan;
		// A fixed Random(seed) together with seeded noise makes the order repeat for the same
		// seed.
		Random rnd = new Random(seed);
		// given seeds are used as they are; without any, pit origins are drawn from the surface
		List<Vector3f> seeds = new ArrayList<>(from == null ? List.of() : from);
		List<Removed> surface = new ArrayList<>();
		for (Removed r : plan) if (r.grid().depth(r.i(), r.j(), r.k()) == 0) surface.add(r);
		List<Removed> pool = surface.isEmpty() ? plan : surface;
		// There are 2 to 8 pits, about one per 60 planned voxels: 30 voxels give 2, 300 give 5,
		// 1000 give 8. Picks can repeat.
		int pits = seeds.isEmpty() ? Math.max(2, Math.min(8, plan.size() / 60)) : 0;
		for (int n = 0; n < pits; n++) {
			Removed r = pool.get(rnd.nextInt(pool.size()));
			seeds.add(r.grid().centerInPart(r.i(), r.j(), r.k(), new Vector3f()));
		}
		Map<Removed, Float> key = new HashMap<>();
		Vector3f c = new Vector3f();
		for (Removed r : plan) {
			r.grid().centerInPart(r.i(), r.j(), r.k(), c);
			float near = Float.MAX_VALUE;
			for (Vector3f s : seeds) near = Math.min(near, c.distance(s));
			// Distance is counted in sixteenths of a unit. A voxel 0.125 away at depth 1 with
			// noise 0 scores 2 + 0.8 = 2.8.
			key.put(r, near / 0.0625f + r.grid().depth(r.i(), r.j(), r.k()) * 0.8f
				+ noise(r.i(), r.j(), r.k(), seed) * 0.8f);
		}
		plan.sort(Comparator.comparingDouble(key::get));
		return plan;
	}

	/**
	 * Turns solid, not yet boned plan entries in [from, to) into bone and returns only those newly
	 * marked. The range is clamped to the plan, and from >= to gives an empty list.
	 */
	public List<Removed> boneAway(List<Removed> plan, int from, int to) {
		List<Removed> out = new ArrayList<>();
		for (int n = Math.max(0, from); n < Math.min(to, plan.size()); n++) {
			Removed r = plan.get(n);
			Grid g = r.grid();
			int idx = (r.i() * g.ny + r.j()) * g.nz + r.k();
			if (g.isSolid(r.i(), r.j(), r.k()) && g.bone[idx] == 0) {
				g.bone[idx] = 1;
				out.add(r);
			}
		}
		if (!out.isEmpty()) bony = true;
		return out;
	}

	/** Marks every solid face neighbour of the removed voxels as acid-charred. */
	public static void acidWalls(List<Removed> gone) {
		for (Removed r : gone) {
			Grid g = r.grid();

			for (int[] ax : AXES) {
				int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
				int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
				int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
				// Char value 2 is the acid mark; heat writes 1 and rot boring writes 3.
				if (g.isSolid(i, j, k)) g.charred[(i * g.ny + j) * g.nz + k] = 2;

			}
		}
	}

	/** Lays ash of the given colour over a solid voxel. False for a hole. */
	public boolean ash(Grid g, int i, int j, int k, int rgb) {
		if (!g.isSolid(i, j, k)) return false;
		if (g.ash == null) g.ash = new int[g.solid.length];
		// The 0x40000000 flag keeps even black ash non-zero, because unash writes 0 to mean no
		// ash.
		g.ash[(i * g.ny + j) * g.nz + k] = (rgb & 0xffffff) | 0x40000000;
		ashen = true;
		return true;
	}

	/** Undoes {@link #take}: refills the voxel and resets its scar, char and wound. False if it could not be filled. */
	public static boolean putBack(Grid g, int i, int j, int k) {
		// When fill fails, nothing else is reset.
		if (!g.in(i, j, k) || !g.fill(i, j, k)) return false;
		int idx = (i * g.ny + j) * g.nz + k;
		// scars is only decremented when a scar was actually set, which keeps the count matching
		// the array.
		if (g.scar != null && g.scar[idx] != 0) {
			g.scar[idx] = 0;
			g.scars--;
		}
		g.charred[idx] = 0;
		g.wound[idx] = 0;
		return true;
	}

	/** Wash one voxel's ash back off. */
	public static void unash(Grid g, int i, int j, int k) {
		if (g.ash != null && g.in(i, j, k)) g.ash[(i * g.ny + j) * g.nz + k] = 0;
	}

	/** Drops the ash from every grid. */
	public void clearAsh() {
		ashen = false;

		for (Grid g : grids) g.ash = null;

	}

	/** The colour of a sand voxel. */
	public static int sandGrain(int i, int j, int k, int gi) {
		return formVoxel(0xd6c794, i, j, k, gi);
	}

	/** Bite away ONE voxel — the same removal the plans use. */
	public static boolean take(Grid g, int i, int j, int k) {
		return g.clear(i, j, k);
	}

	/** Removes the plan's voxels from {@code from} up to {@code to} and returns the ones that were still there. */
	public List<Removed> burnAway(List<Removed> plan, int from, int to) {
		List<Removed> out = new ArrayList<>();
		for (int n = Math.max(0, from); n < Math.min(to, plan.size()); n++) {
			Removed r = plan.get(n);
			// already-removed voxels are skipped
			if (r.grid().clear(r.i(), r.j(), r.k())) out.add(r);
		}
		return out;
	}

	static final int SCORCH_LIGHT = mixRgb(0xffffff, 0x3b2216, 0.42f);

	static final int SCORCH_DARK = mixRgb(0xffffff, 0x3b2216, 0.74f);

	static final int ROT_SKIN = mixRgb(0xffffff, 0x6a5d18, 0.38f);

	static final int[] ROTTEN = {0xc5815a, 0x8b3418, 0x834418, 0x6a5d18, 0x622c10, 0x522c10};

	/**
	 * Blends each channel linearly: t = 0 gives a and t = 1 gives b. For SCORCH_LIGHT the red
	 * channel is 255 * 0.58 + 59 * 0.42 = 172.68, which rounds to 173.
	 */
	static int mixRgb(int a, int b, float t) {
		int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
		int g = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
		int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
		return (r << 16) | (g << 8) | bl;
	}

	static int rottenVoxel(int i, int j, int k, int gi, boolean deep) {
		// A spatial hash gives each voxel a fixed pick, so colours stay stable from frame to
		// frame.
		int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 2654435;
		int pick = Math.floorMod(h >>> 5, ROTTEN.length);
		// Deep voxels shift two entries toward the end of ROTTEN, clamped at the last entry.
		if (deep) pick = Math.min(ROTTEN.length - 1, pick + 2);
		// The brightness factor runs from 0.9 to 1.075 in steps of 0.025.
		return shade(ROTTEN[pick], 0.9f + ((h >>> 11) & 7) * 0.025f);
	}

	/**
	 * Keeps the same rule as skeletonPlan but covers every cell, solid or not, and counts skull
	 * cells as kept. The result is cached per grid until a different kind is asked for.
	 */
	private static boolean[] skeletonOf(Grid g, Bones kind) {
		if (g.skeleton != null && g.skeletonKind == kind) return g.skeleton;
		int[] n = {g.nx, g.ny, g.nz};
		int[] rod = g.secondary ? null : BoneShapes.rod(n, new float[] {g.cell.x, g.cell.y, g.cell.z},
			(kind == Bones.RIBCAGE) ? 0.25 : 0.35, false);
		int along = (rod == null) ? 1 : rod[0];
		int a1 = (along + 1) % 3, a2 = (along + 2) % 3;
		boolean thinBit = g.secondary && Math.min(g.nx, Math.min(g.ny, g.nz)) < 2;
		boolean[] keep = new boolean[g.nx * g.ny * g.nz];
		for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
			int[] c = {i, j, k};
			int i1 = (i * g.ny + j) * g.nz + k;
			keep[i1] = switch (kind) {
				case SKULL -> !thinBit;
				case RIBCAGE -> rod != null && (BoneShapes.inRod(rod, i, j, k)
					|| ribcage(c[along], n[along], c[a1], n[a1], c[a2], n[a2]));
				case ROD -> BoneShapes.inRod(rod, i, j, k);
				case NONE -> false;
			};
		}
		g.skeleton = keep;
		g.skeletonKind = kind;
		return keep;
	}

	/**
	 * Heats the showing voxels that hot reports, then burns them, and returns whether any heat
	 * level changed or any voxel burned. Burning only happens when toBone is true, because
	 * otherwise no skeleton is built.
	 */
	public boolean heatInLava(Hot hot, double seconds, Bones kind, boolean toBone) {
		unrefine();
		// Heat is 48 per second and at least 1 per call: 0.05 s gives round(2.4) = 2, and 1 s
		// gives 48.
		int step = Math.max(1, (int) Math.round(48.0 * seconds));
		boolean changed = false;
		Vector3f c = new Vector3f();
		for (Grid g : grids) {
			List<int[]> touched = new ArrayList<>();
			for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
				if (!g.showing(i, j, k)) continue;
				if (hot.at(g.centerInPart(i, j, k, c))) touched.add(new int[] {i, j, k});
			}
			if (touched.isEmpty()) continue;
			if (g.heat == null) g.heat = new byte[g.nx * g.ny * g.nz];
			marked = true;
			boolean[] skeleton = toBone ? skeletonOf(g, kind) : null;
			List<int[]> burned = new ArrayList<>();
			// PASS 1 — contact heat on every touched voxel
			for (int[] v : touched) {
				int idx = (v[0] * g.ny + v[1]) * g.nz + v[2];
				// The mask reads the byte as 0..255; without it, values above 127 would be
				// negative.
				int was = g.heat[idx] & 0xff;
				int now = Math.min(255, was + step);
				g.heat[idx] = (byte) now;
				// For example, 180 plus a step of 48 gives 228, which crosses from level 3 to
				// level 4, chars the voxel and burns it.
				changed |= level(was) != level(now);
				// from 96 on the voxel chars
				if (now >= 96) g.charred[idx] = 1;
				// from 200 on a non-bone voxel burns through
				if (skeleton != null && now >= 200 && g.bone[idx] == 0) burned.add(v);
			}
			// PASS 2 — heat soaks ONE voxel into the flesh around every hot core, capped at 88 so it
			// never chars
			int bleed = Math.max(1, step / 4);
			for (int[] v : touched) {
				int idx = (v[0] * g.ny + v[1]) * g.nz + v[2];
				if ((g.heat[idx] & 0xff) < 96) continue;
				for (int[] ax : AXES) {
					int ni = v[0] + (ax[0] == 0 ? ax[1] : 0);
					int nj = v[1] + (ax[0] == 1 ? ax[1] : 0);
					int nk = v[2] + (ax[0] == 2 ? ax[1] : 0);

					if (g.isSolid(ni, nj, nk)) {
						int nIdx = (ni * g.ny + nj) * g.nz + nk;
						int was = g.heat[nIdx] & 0xff;
						if (was < 88) {
							int now = Math.min(88, was + bleed);
							g.heat[nIdx] = (byte) now;
							changed |= level(was) != level(now);

						}
					}
				}
			}
			// burned voxels turn to bone inside the skeleton; elsewhere they go and char their neighbours
			for (int[] v : burned) {
				int idx = (v[0] * g.ny + v[1]) * g.nz + v[2];
				// Burning voxels inside the skeleton become bone and stay solid instead of being
				// removed.
				if (skeleton[idx]) {
					g.bone[idx] = 1;
					bony = true;
				} else if (g.clear(v[0], v[1], v[2])) for (int[] ax : AXES) {
					int ni = v[0] + (ax[0] == 0 ? ax[1] : 0);
					int nj = v[1] + (ax[0] == 1 ? ax[1] : 0);
					int nk = v[2] + (ax[0] == 2 ? ax[1] : 0);
					if (g.isSolid(ni, nj, nk)) {
						int nIdx = (ni * g.ny + nj) * g.nz + nk;
						g.charred[nIdx] = 1;
						// the new surface gets at least the 88 ceiling
						g.heat[nIdx] = (byte) Math.max(g.heat[nIdx] & 0xff, 88);

					}
				}
				// This counts as a change even when the clear found the voxel already gone.
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The bands are 0–23, 24–55, 56–95, 96–199 and 200 and up. The soak cap of 88 stays in level
	 * 2, below the 96 char threshold.
	 */
	public static int level(int heat) {
		return heat >= 200 ? 4 : heat >= 96 ? 3 : heat >= 56 ? 2 : heat >= 24 ? 1 : 0;
	}

	/**
	 * Warms the 5x5x5 neighbourhood of each removed voxel: the outer ring only in patches, the inner
	 * ring hotter and now and then charred. Heat never goes above 88.
	 */
	public void scorch(List<Removed> removed, int seed) {
		if (removed.isEmpty()) return;
		marked = true;
		// The seen sets keep each voxel to one write per call even where 5x5x5 cubes overlap; the
		// first removed voxel to reach it decides its ring.
		Map<Grid, Set<Integer>> seen = new IdentityHashMap<>();
		for (Removed r : removed) {
			Grid g = r.grid();
			if (g.heat == null) g.heat = new byte[g.nx * g.ny * g.nz];
			Set<Integer> done = seen.computeIfAbsent(g, x -> new HashSet<>());
			for (int di = -2; di <= 2; di++) for (int dj = -2; dj <= 2; dj++) for (int dk = -2; dk <= 2; dk++) {
				int i = r.i() + di, j = r.j() + dj, k = r.k() + dk;
				if (!g.isSolid(i, j, k)) continue;
				int idx = (i * g.ny + j) * g.nz + k;
				if (!done.add(idx)) continue;
				// The ring is the Chebyshev distance, so corners of the cube count as ring 2.
				int dist = Math.max(Math.abs(di), Math.max(Math.abs(dj), Math.abs(dk)));
				float n = Math.max(0f, Math.min(1f, 0.5f + noise(i, j, k, seed) * 0.6f));
				// the OUTER ring clings only to some voxels
				if (dist == 2 && n < 0.35f) continue;
				// Inner-ring heat is 58 to 88 and outer-ring heat is 26 to 50, since n is clamped
				// to 0..1.
				int heat = (dist <= 1) ? 58 + (int) (n * 30) : 26 + (int) (n * 24);
				// Math.max keeps any hotter heat already there.
				g.heat[idx] = (byte) Math.max(g.heat[idx] & 0xff, Math.min(88, heat));
				if (dist <= 1 && n > 0.72f) g.charred[idx] = 1;
			}
		}
	}

	/**
	 * Picked lazily by rotPatches and reused by decayPlan as pit origins.
	 */
	@Nullable
	private List<Vector3f> rotSeeds;

	/**
	 * Set whenever heat or rot is written; cleared only by mendAll.
	 */
	private boolean marked;

	/**
	 * Rots surface voxels of non-cloth grids around the rot seeds and returns whether anything
	 * changed. A share of 0 or less returns before any seeds are picked. The seeds, once picked,
	 * are kept until mendAll.
	 */
	public boolean rotPatches(double share, int seed) {
		unrefine();
		if (share <= 0.0) return false;
		if (rotSeeds == null) rotSeeds = pickRotSeeds(seed);
		if (rotSeeds.isEmpty()) return false;
		boolean changed = false;
		Vector3f c = new Vector3f();
		// With share 0.5 the radius is 2.75 sixteenths. Level 3 applies below 0.825 only when
		// share exceeds 0.35, level 2 below 1.65, and level 1 below 2.75.
		float radius = (float) (1.0 + 3.5 * share);
		for (Grid g : grids) {
			if (g.cloth) continue;
			for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
				if (g.depth(i, j, k) != 0 || !g.isSolid(i, j, k)) continue;
				int idx = (i * g.ny + j) * g.nz + k;
				// the SKELETON never rots
				if (g.bone[idx] != 0) continue;
				g.centerInPart(i, j, k, c);
				float near = Float.MAX_VALUE;
				for (Vector3f s : rotSeeds) near = Math.min(near, c.distance(s));
				float key = near / 0.0625f + noise(i, j, k, seed) * 1.6f;
				int level = (key < radius * 0.3f && share > 0.35) ? 3 : key < radius * 0.6f ? 2 : key < radius ? 1 : 0;
				if (level == 0) continue;
				if (g.rot == null) g.rot = new byte[g.nx * g.ny * g.nz];
				// full rot on a surface voxel bores through it where there is depth behind it, and marks
				// its untouched neighbours
				if (level == 3 && g.depth(i, j, k) == 0 && g.maxDepth() >= 1 && g.clear(i, j, k)) {
					for (int[] ax : AXES) {
						int ni = i + (ax[0] == 0 ? ax[1] : 0);
						int nj = j + (ax[0] == 1 ? ax[1] : 0);
						int nk = k + (ax[0] == 2 ? ax[1] : 0);
						if (g.isSolid(ni, nj, nk)) {
							int fi = (ni * g.ny + nj) * g.nz + nk;

							if (g.charred[fi] == 0) g.charred[fi] = 3;

						}
					}
					changed = true;
					marked = true;
				} else {
					// Level 3 falls back to rot 2 when the grid has no depth or the clear fails.
					// Rot is only raised, never lowered.
					int to = Math.min(2, level);
					if (g.rot[idx] < to) {
						g.rot[idx] = (byte) to;
						changed = true;
						marked = true;
					}
				}
			}
		}
		return changed;
	}

}
