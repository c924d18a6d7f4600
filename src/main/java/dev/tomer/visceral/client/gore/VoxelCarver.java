/*
 * Keeps one voxel grid per model cube and records carving, refilling and per-cell surface state
 * for gore rendering. Each full grid stores solid, charred, wound and bone flags per cell, and
 * allocates scar, heat, rot and ash layers only when first needed. A region of a full grid can be
 * split into a finer tile grid that takes ownership of the parent cells it covers. Carving and
 * refilling keep the tile's block counts and the parent's cells in step: emptying a tile block
 * carves its parent cell, and carving a refined parent cell drops that block. Adding a tile clears
 * the cached link arrays through shapeChanged.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.client.skeleton.CubeGeo;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import javax.annotation.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class VoxelCarver {

	public enum Bones {
		SKULL, RIBCAGE, ROD, NONE
	}

	/**
	 * Each entry is {axis, step}. Axis 0, 1 or 2 picks i, j or k, and the step of -1 or 1 is added
	 * only to that coordinate, which gives the six face neighbours.
	 */
	private static final int[][] AXES = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};
	/**
	 * links, offsets and madeOf are reset to null by shapeChanged whenever a tile joins grids, so
	 * code that reads them must allow for null.
	 */
	@Nullable private int[][] links;
	@Nullable private int[] offsets;
	@Nullable private int[] madeOf;
	/**
	 * Target cell edge in cube units; cells() rounds size / VOXEL, so an extent of 0.5 gives 8
	 * cells.
	 */
	public static final float VOXEL = 0.0625f;
	/**
	 * Cap on cells per axis: an extent of 3.0 would round to 48 cells, gets clamped to 32, and
	 * each cell then spans 3/32.
	 */
	public static final int MAX_AXIS = 32;

	/**
	 * What caused a wound.
	 */
	public enum Tool {
		BULLET, ARROW, BLADE, CHOP, BLUNT, BLAST, OTHER,
		ACID, SLICE, HACK, BRUISE, STAB
	}

	/**
	 * A local grid over one part's cube.
	 */
	public static final class Grid {
		public final CubeGeo cube;
		/**
		 * inverse of the cube's cube-to-part transform
		 */
		final Matrix4f partToCube;
		/**
		 * Every per-cell array is flattened as (i * ny + j) * nz + k, so k varies fastest.
		 */
		public final int nx, ny, nz;
		/**
		 * cell size along each axis
		 */
		public final Vector3f cell;
		/**
		 * 1 = present, 0 = carved away
		 */
		private final byte[] solid;
		/**
		 * nonzero = charred
		 */
		private final byte[] charred;
		/**
		 * wound mark per cell, reset when the cell or a neighbour is refilled
		 */
		private final byte[] wound;
		/**
		 * nonzero = bone cell
		 */
		private final byte[] bone;
		/**
		 * Count of non-solid cells; anyLeft compares it with nx * ny * nz. A tile starts with one
		 * for each fine cell whose parent cell was already empty.
		 */
		int removed;
		/**
		 * Incremented by fill, clear and dropBlock, and on the parent when unclear reclaims a
		 * parent cell.
		 */
		int edits;

		/**
		 * Built in this grid's cell units. Tiles leave it null, because inCore forwards to the
		 * parent.
		 */
		@Nullable int[] core;

		boolean secondary;
		/**
		 * RGB colour of exposed bone
		 */
		int boneColor = 0xE6DECB;
		/**
		 * clothing part
		 */
		boolean cloth;
		@Nullable byte[] organs;
		byte organKind;
		/**
		 * scar stage, {@code SCAR_STEPS} when freshly refilled; null until the first refill
		 */
		@Nullable byte[] scar;
		int scars;
		/**
		 * 0..255 heat per cell; null until heated
		 */
		@Nullable byte[] heat;
		/**
		 * rot intensity per cell; null until rotting
		 */
		@Nullable byte[] rot;
		@Nullable boolean[] skeleton;
		@Nullable Bones skeletonKind;
		/**
		 * nonzero = ash, the low 24 bits hold the packed value; null until burnt
		 */
		@Nullable int[] ash;
		/**
		 * tile: the full grid it refines; null for full grids
		 */
		@Nullable public final Grid parent;
		/**
		 * tile: origin in parent cells
		 */
		final int ox, oy, oz;
		/**
		 * tile: fine cells per parent cell along each axis; 1 for full grids
		 */
		final int f;

		/**
		 * full grid: the tile that refines each cell, if any
		 */
		@Nullable Grid[] fineOwner;
		/**
		 * tile: solid fine cells per parent cell
		 */
		@Nullable short[] blockSolid;
		/**
		 * Tile only: the number of carved fine cells in blocks the tile still owns. With f = 2,
		 * carving 3 cells makes it 3; dropping that block with 5 cells left subtracts 8 - 5 and
		 * brings it back to 0.
		 */
		int lost;
		/**
		 * Once set, clear and unclear do nothing, ownsAt is false and fill refuses.
		 */
		boolean detached;
		/**
		 * index of the parent grid in grids
		 */
		int parentSlot;
		int slot;

		/**
		 * Full grid: every cell starts solid and removed starts at 0.
		 */
		Grid(CubeGeo cube) {
			this.cube = cube;
			this.partToCube = new Matrix4f(cube.cubeToPart()).invert();
			Vector3f size = new Vector3f(cube.max()).sub(cube.min());
			nx = cells(size.x);
			ny = cells(size.y);
			nz = cells(size.z);
			// The 1.0e-4 floor keeps a flat cube from getting zero-size cells. A cube with zero
			// height still gets ny = 1 from cells() and a cell.y of 1.0e-4.
			cell = new Vector3f(Math.max(size.x, 1.0e-4f) / nx,
					Math.max(size.y, 1.0e-4f) / ny,
					Math.max(size.z, 1.0e-4f) / nz);
			solid = new byte[nx * ny * nz];
			charred = new byte[nx * ny * nz];
			wound = new byte[nx * ny * nz];
			bone = new byte[nx * ny * nz];
			Arrays.fill(solid, (byte) 1);
			core = BoneShapes.rod(new int[]{nx, ny, nz},
					new float[]{cell.x, cell.y, cell.z}, 0.35, true);
			parent = null;
			ox = oy = oz = 0;
			f = 1;
		}

		/**
		 * Tile over a box of parent cells with origin (ox, oy, oz) and extent (bx, by, bz), each
		 * parent cell split into f cells per axis.
		 */
		Grid(Grid parent, int ox, int oy, int oz, int bx, int by, int bz, int f) {
			this.parent = parent;
			this.ox = ox;
			this.oy = oy;
			this.oz = oz;
			this.f = f;
			// The tile's box is worked out in cube units and shares the parent's faces and
			// cube-to-part transform, so centerInPart gives positions in the same part space.
			Vector3f min = new Vector3f(parent.cube.min()).add(parent.cell.x * ox, parent.cell.y * oy, parent.cell.z * oz);
			Vector3f max = new Vector3f(min).add(parent.cell.x * bx, parent.cell.y * by, parent.cell.z * bz);
			cube = new CubeGeo(min, max, parent.cube.faces(), parent.cube.cubeToPart());
			partToCube = new Matrix4f(parent.partToCube);
			nx = bx * f;
			ny = by * f;
			nz = bz * f;
			cell = new Vector3f(parent.cell).div(f);
			int n = nx * ny * nz;
			solid = new byte[n];
			charred = new byte[n];
			wound = new byte[n];
			bone = new byte[n];
			// copy the parent's flags
			secondary = parent.secondary;
			boneColor = parent.boneColor;
			cloth = parent.cloth;
			organKind = parent.organKind;
			blockSolid = new short[bx * by * bz];
			// Allocated by the first tile cut from this parent.
			if (parent.fineOwner == null) parent.fineOwner = new Grid[parent.solid.length];
			// A layer is copied only when the parent already has it, so layers the parent lacks
			// stay null here too.
			boolean anyHeat = parent.heat != null, anyRot = parent.rot != null, anyAsh = parent.ash != null;
			heat = anyHeat ? new byte[n] : null;
			rot = anyRot ? new byte[n] : null;
			ash = anyAsh ? new int[n] : null;
			for (int i = 0; i < nx; i++)
				for (int j = 0; j < ny; j++)
					for (int k = 0; k < nz; k++) {
						// Each fine cell takes on the state of the parent cell it lies in. Cells
						// under an empty parent stay empty and count as removed, so each block's
						// blockSolid ends at f³ or 0.
						int idx = (i * ny + j) * nz + k, p = parentIndex(i, j, k);
						if (parent.solid[p] == 0) {
							removed++;
							continue;
						}
						solid[idx] = 1;
						charred[idx] = parent.charred[p];
						wound[idx] = parent.wound[p];
						bone[idx] = parent.bone[p];
						if (anyHeat) heat[idx] = parent.heat[p];
						if (anyRot) rot[idx] = parent.rot[p];
						if (anyAsh) ash[idx] = parent.ash[p];
						blockSolid[block(i, j, k)]++;
					}
			// the parent's solid cells in this box now belong to this tile
			for (int a = 0; a < bx; a++)
				for (int b = 0; b < by; b++)
					for (int c = 0; c < bz; c++) {
						// Only solid parent cells are claimed. Empty ones stay unowned, and
						// unclear has to reclaim them before it can restore cells there.
						int p = ((ox + a) * parent.ny + oy + b) * parent.nz + oz + c;
						if (parent.solid[p] != 0) parent.fineOwner[p] = this;
					}
		}

		/**
		 * Integer division maps fine cells to parent cells: with ox = 2 and f = 4, fine i = 5
		 * lands in parent column 3.
		 */
		int parentIndex(int i, int j, int k) {
			return ((ox + i / f) * parent.ny + oy + j / f) * parent.nz + oz + k / f;
		}

		/**
		 * Turns a flat index back into (i, j, k), reversing (i * ny + j) * nz + k.
		 */
		int parentIndex(int idx) {
			return parentIndex(idx / (ny * nz), (idx / nz) % ny, idx % nz);
		}

		/**
		 * Index into blockSolid, whose dimensions are nx / f by ny / f by nz / f, which is bx by
		 * by by bz. With f = 2, fine i = 5 falls in block column 2.
		 */
		private int block(int i, int j, int k) {
			return ((i / f) * (ny / f) + j / f) * (nz / f) + k / f;
		}

		boolean ownsAt(int i, int j, int k) {
			return parent != null && !detached
					&& parent.fineOwner != null
					&& parent.fineOwner[parentIndex(i, j, k)] == this;
		}

		/**
		 * True when a tile refines this cell of a full grid. Out-of-range cells and grids with no
		 * tiles give false.
		 */
		public boolean split(int i, int j, int k) {
			return fineOwner != null && in(i, j, k) && fineOwner[(i * ny + j) * nz + k] != null;
		}

		/**
		 * carvable: solid and not refined by a tile
		 */
		public boolean carvable(int i, int j, int k) {
			return isSolid(i, j, k) && (fineOwner == null || fineOwner[(i * ny + j) * nz + k] == null);
		}

		/**
		 * true when the cell lies outside the full cube
		 */
		boolean offCube(int ni, int nj, int nk) {
			// In a tile, coordinates are shifted into fine units of the whole parent cube. A
			// neighbour just past the tile's own edge therefore still counts as on the cube when
			// it lies inside the parent.
			if (parent == null) return !in(ni, nj, nk);
			int gi = ox * f + ni, gj = oy * f + nj, gk = oz * f + nk;
			return gi < 0 || gj < 0 || gk < 0
					|| gi >= parent.nx * f || gj >= parent.ny * f || gk >= parent.nz * f;
		}

		/**
		 * fine cells per parent cell
		 */
		int fineCube() {
			return f * f * f;
		}

		/**
		 * whether the cell lies in the bone core; tiles ask their parent
		 */
		boolean inCore(int i, int j, int k) {
			// Tile coordinates are turned into parent cells, so a tile reuses the parent's rod.
			if (parent != null) return parent.inCore(ox + i / f, oy + j / f, oz + k / f);
			return BoneShapes.inRod(core, i, j, k);
		}

		/**
		 * grid volume in cube units
		 */
		float volume() {
			return nx * cell.x * ny * cell.y * nz * cell.z;
		}

		private static int cells(float size) {
			// Clamps the cell count to 1..MAX_AXIS.
			return Math.max(1, Math.min(MAX_AXIS, Math.round(size / VOXEL)));
		}

		public boolean in(int i, int j, int k) {
			return i >= 0 && j >= 0 && k >= 0 && i < nx && j < ny && k < nz;
		}

		/**
		 * clears every cell below the surface layer
		 */
		void hollow() {
			// For a tile, depth is measured against the whole cube, so only cells on the real
			// outer surface survive.
			for (int i = 0; i < nx; i++)
				for (int j = 0; j < ny; j++)
					for (int k = 0; k < nz; k++)
						if (depth(i, j, k) >= 1) solid[(i * ny + j) * nz + k] = 0;
		}

		/**
		 * number of edits so far
		 */
		public int edits() {
			return edits;
		}

		public boolean anyLeft() {
			return removed < nx * ny * nz;
		}

		public boolean isSolid(int i, int j, int k) {
			return in(i, j, k) && solid[(i * ny + j) * nz + k] != 0;
		}

		/**
		 * distance to the full cube's boundary in cells (0 = surface cell)
		 */
		public int depth(int i, int j, int k) {
			// A tile measures depth in fine cells against the parent cube scaled by f. With f = 4,
			// a tile at parent x = 3 has fine x 12 to 15, so its edge cells are not surface cells.
			if (parent != null) {
				int gi = ox * f + i, gj = oy * f + j, gk = oz * f + k;
				int mx = parent.nx * f, my = parent.ny * f, mz = parent.nz * f;
				return Math.min(Math.min(Math.min(gi, mx - 1 - gi), Math.min(gj, my - 1 - gj)),
						Math.min(gk, mz - 1 - gk));
			}
			return Math.min(Math.min(Math.min(i, nx - 1 - i), Math.min(j, ny - 1 - j)), Math.min(k, nz - 1 - k));
		}

		/**
		 * distance to this grid's own boundary, in its own cells
		 */
		int ownDepth(int i, int j, int k) {
			return Math.min(Math.min(Math.min(i, nx - 1 - i), Math.min(j, ny - 1 - j)), Math.min(k, nz - 1 - k));
		}

		/**
		 * deepest depth any cell of this grid can have
		 */
		public int maxDepth() {
			// A grid with 5 cells on its shortest axis has a deepest cell at depth 2.
			return (Math.min(nx, Math.min(ny, nz)) - 1) / 2;
		}

		/**
		 * minimum corner of a cell in cube units
		 */
		public Vector3f cellMin(int i, int j, int k, Vector3f dest) {
			return dest.set(cube.min()).add(cell.x * i, cell.y * j, cell.z * k);
		}

		/**
		 * cell center in part units
		 */
		public Vector3f centerInPart(int i, int j, int k, Vector3f dest) {
			cellMin(i, j, k, dest).add(cell.x * 0.5f, cell.y * 0.5f, cell.z * 0.5f);
			return cube.cubeToPart().transformPosition(dest);
		}

		/**
		 * restores a carved cell as fresh scar tissue
		 */
		boolean fill(int i, int j, int k) {
			int idx = (i * ny + j) * nz + k;
			// Returns false for cells that are already solid, so removed never goes below its true
			// count.
			if (solid[idx] != 0) return false;
			if (parent != null) {
				// A tile refills only inside blocks it still owns. After its parent cell has been
				// carved, the block belongs to no one and must stay empty.
				if (detached || parent.fineOwner == null
						|| parent.fineOwner[parentIndex(i, j, k)] != this) return false;
				blockSolid[block(i, j, k)]++;
				lost--;
			}
			solid[idx] = 1;
			removed--;
			edits++;
			// scars counts cells with a nonzero scar stage, so it rises only when a cell goes from
			// 0 to a fresh stage.
			if (scar == null) scar = new byte[solid.length];
			if (scar[idx] == 0) scars++;
			scar[idx] = (byte) SCAR_STEPS;
			// The refilled cell drops its wound, heat, rot and ash marks and starts as plain scar
			// tissue.
			wound[idx] = 0;
			if (heat != null) heat[idx] = 0;
			if (rot != null) rot[idx] = 0;
			if (ash != null) ash[idx] = 0;
			// clear the wound marks of the 6-neighbours
			for (int[] a : AXES) {
				int ni = i + (a[0] == 0 ? a[1] : 0), nj = j + (a[0] == 1 ? a[1] : 0), nk = k + (a[0] == 2 ? a[1] : 0);
				if (!in(ni, nj, nk)) continue;
				wound[(ni * ny + nj) * nz + nk] = 0;
			}
			return true;
		}

		/**
		 * carves a cell; returns whether anything changed
		 */
		boolean clear(int i, int j, int k) {
			int idx = (i * ny + j) * nz + k;
			// Refuses on cells that are already empty and on detached tiles, which keeps removed
			// and edits exact.
			if (solid[idx] == 0 || detached) return false;
			if (fineOwner != null && fineOwner[idx] != null) { // a tile refines this cell: drop its block
				Grid t = fineOwner[idx];
				// The owner link is cleared before dropBlock runs, so nothing in the tile points
				// back at a parent cell that is gone.
				fineOwner[idx] = null;
				t.dropBlock(i - t.ox, j - t.oy, k - t.oz);
			}
			solid[idx] = 0;
			removed++;
			edits++;
			// A scar on a carved cell no longer counts toward scars.
			if (scar != null && scar[idx] != 0) {
				scar[idx] = 0;
				scars--;
			}
			if (parent != null) {
				int b = block(i, j, k);
				blockSolid[b]--;
				lost++;
				if (blockSolid[b] <= 0) { // block empty: carve the parent cell too
					lost -= fineCube();
					int p = parentIndex(i, j, k);
					// fineOwner[p] is set to null before parent.clear, so the parent's own clear
					// finds no tile and does not call dropBlock on this tile again.
					if (parent.fineOwner != null && parent.fineOwner[p] == this) {
						parent.fineOwner[p] = null;
						// Turns the parent's flat index back into (i, j, k) for parent.clear.
						int pi = p / (parent.ny * parent.nz), pj = (p / parent.nz) % parent.ny, pk = p % parent.nz;
						parent.clear(pi, pj, pk);
					}
				}
			}
			return true;
		}

		/**
		 * carves every fine cell of one block when its parent cell goes
		 */
		private void dropBlock(int a, int b, int c) {
			// Counts the fine cells still solid. Carved ones are already in lost, and lost drops
			// by f³ - fine, so the whole block leaves the count.
			int fine = 0;
			for (int i = a * f; i < (a + 1) * f; i++)
				for (int j = b * f; j < (b + 1) * f; j++)
					for (int k = c * f; k < (c + 1) * f; k++) {
						int idx = (i * ny + j) * nz + k;
						if (solid[idx] == 0) continue;
						solid[idx] = 0;
						removed++;
						fine++;
						if (scar != null && scar[idx] != 0) {
							scar[idx] = 0;
							scars--;
						}
					}
			lost -= fineCube() - fine;
			// The block is now empty, which keeps blockSolid matched to its solid cells.
			blockSolid[block(a * f, b * f, c * f)] = 0;
			edits++;
		}

		/**
		 * restores a cell without scarring it
		 */
		boolean unclear(int idx) {
			// Unlike fill, leaves scar, wound and the other layers alone and does not bump this
			// grid's edits.
			if (solid[idx] != 0 || detached) return false;
			if (parent != null) {
				int p = parentIndex(idx);
				if (parent.fineOwner == null || parent.fineOwner[p] != this) {
					// The parent cell is solid but owned by another tile or by the parent itself,
					// so this tile cannot restore cells in it.
					if (parent.solid[p] != 0) return false;
					// reclaim the parent cell for this tile
					parent.solid[p] = 1;
					parent.removed--;
					parent.edits++;
					if (parent.fineOwner == null) parent.fineOwner = new Grid[parent.solid.length];
					parent.fineOwner[p] = this;
					lost += fineCube();
				}
				blockSolid[block(idx / (ny * nz), (idx / nz) % ny, idx % nz)]++;
				lost--;
			}
			solid[idx] = 1;
			removed--;
			return true;
		}

		int scarAt(int idx) {
			return scar == null ? 0 : scar[idx];
		}

		public int heatAt(int i, int j, int k) {
			// Masked to 0..255 because the byte is stored signed.
			return heat != null && in(i, j, k) ? heat[(i * ny + j) * nz + k] & 0xFF : 0;
		}

		public int ashAt(int i, int j, int k) {                // packed value; -1 = no ash
			return ash != null && in(i, j, k) && ash[(i * ny + j) * nz + k] != 0
					? ash[(i * ny + j) * nz + k] & 0x00FFFFFF : -1;
		}

		public int rotAt(int i, int j, int k) {
			// Returned as a signed byte value.
			return rot != null && in(i, j, k) ? rot[(i * ny + j) * nz + k] : 0;
		}

		public boolean boneAt(int i, int j, int k) {
			return in(i, j, k) && bone[(i * ny + j) * nz + k] != 0;
		}

		public int charredAt(int i, int j, int k) {
			return in(i, j, k) ? charred[(i * ny + j) * nz + k] : 0;
		}

		/**
		 * a cell visible from outside: solid with at least one open 6-neighbor
		 */
		boolean showing(int i, int j, int k) {
			// Any neighbour outside this grid, including past a tile's edge, counts as open.
			if (!isSolid(i, j, k)) return false;
			for (int[] a : AXES) {
				int ni = i + (a[0] == 0 ? a[1] : 0), nj = j + (a[0] == 1 ? a[1] : 0), nk = k + (a[0] == 2 ? a[1] : 0);
				if (!in(ni, nj, nk) || !isSolid(ni, nj, nk)) return true;
			}
			return false;
		}
	}

	public record Removed(Grid grid, int i, int j, int k) {
	}

	record Visit(Grid grid, int i, int j, int k, float t) {
	}

	public record Quad(Vector3f[] corners, float[] u, float[] v, Vector3f normal, boolean skin, int color) {
	}

	/**
	 * Full grids come first in the order of the constructor's cubes, and splitTile appends tiles
	 * after them. parentSlot is a position in this list.
	 */
	public final List<Grid> grids = new ArrayList<>();

	private boolean bony;
	private boolean marked, ashen;
	static final int ASH_MARK = 1 << 30;
	@Nullable private List<Vector3f> rotSeeds;
	/// fine cells per tile axis
	static final int TILE_FINE = 8;
	public static final int MAX_TILES = 96;

	public VoxelCarver(List<CubeGeo> cubes) {
		for (CubeGeo c : cubes) grids.add(new Grid(c));
	}

	private float vox = VOXEL;
	private float worldScale = 1f;  // cube-local units → world units
	private float fineAbove = 0f;
	private int tilesLeft = 0;
	private int tilesAdded;
	private float fineDebt;

	/**
	 * @param worldScale cube-local units → world units
	 * @param above      world cell size above which a cell tiles down; 0 = off
	 * @param tiles      tile budget
	 */
	public void fineWounds(float worldScale, float above, int tiles) {
		// A non-finite or non-positive scale falls back to 1, a NaN threshold turns refinement
		// off, and a negative budget becomes 0.
		this.worldScale = Float.isFinite(worldScale) && worldScale > 0 ? worldScale : 1f;
		this.fineAbove = Float.isFinite(above) ? Math.max(0f, above) : 0f;
		this.tilesLeft = Math.max(0, tiles);
	}

	public int tilesAdded() {
		return tilesAdded;
	}

	/// number of tiles
	public int tileCount() {
		int n = 0;
		for (Grid g : grids)
			if (g.parent != null) n++;
		return n;
	}

	/// fine cells held by all tiles
	public int fineCount() {
		int n = 0;
		for (Grid g : grids)
			if (g.parent != null) n += g.solid.length;
		return n;
	}

	/// {@code fineFactor} with neutral grain
	public static int fineFactor(Grid g, float worldScale, float above) {
		return fineFactor(g, worldScale, above, 1f);
	}

	/// subdivision factor for a full grid from its largest world cell size; tiles get 1
	public static int fineFactor(Grid g, float worldScale, float above, float grain) {
		// Tiles are never refined again, and a threshold of 0 or less turns refinement off.
		if (above <= 0f || g.parent != null) return 1;
		float worldMax = Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z)) * worldScale;
		return fineFactorFor(worldMax, above, grain);
	}

	/// power-of-two factor bringing a world cell size down to about {@code VOXEL * grain}, capped at 8
	public static int fineFactorFor(float world, float above, float grain) {
		// The !(world > above) form also gives 1 when world is NaN.
		if (above <= 0f || !(world > above)) return 1;
		float target = VOXEL * Math.max(1f, Float.isFinite(grain) ? grain : 1f);
		// The factor is the power of two nearest to world / target. World 0.5 with grain 1 gives a
		// ratio of 8, so f is 8. World 0.1 gives 1.6, log2 of about 0.68 rounds to 1, so f is 2.
		int f = 1 << Math.max(0, Math.round((float) (Math.log(world / target) / Math.log(2))));
		// At the default grain a cell over the threshold always splits at least in two. A coarser
		// grain can return 1: grain 4 with world 0.3 gives a ratio of 1.2, which rounds to f = 1.
		if (grain <= 1f) f = Math.max(2, f);
		return f < 2 ? 1 : Math.min(8, f);
	}

	/// coarseness multiplier of the wound cells a tool leaves
	public static float woundGrain(Tool tool) {
		return switch (tool) {
			case BLUNT, OTHER, BRUISE -> 2f;
			case BLAST -> 4f;
			default -> 1f;
		};
	}

	private float grain = 1f;
	private float blastReach;
	private int structure;        // bumps whenever the set of grids changes
	static final float BLADE_REACH = 2f;
	static final float RAGGED_REACH = 5f;

	@Nullable private Predicate<Removed> restoreFilter;
	public static final int SCAR_STEPS = 24;
	private int healSteps;
	public static final int STAGE_BONE = 0;
	public static final int STAGE_FLESH = 1;
	public static final int STAGE_SKIN = 2;
	@Nullable private CalibreHoles hole;
	static final byte BRUISED = 4, CRACKED = 5, BRUISED_RIM = 6;
	private boolean fining;
	public static final int SCORCH_HEAT = 24;
	public static final int CHAR_HEAT = 96;
	public static final int BURN_HEAT = 200;
	public static final int HEAT_PER_SECOND = 48;
	public static final int EDGE_MAX = 88;

	/**
	 * Negative or non-finite reach becomes 0.
	 */
	public void blastReach(float cubeLocalBlocks) {
		blastReach = Float.isFinite(cubeLocalBlocks) ? Math.max(0f, cubeLocalBlocks) : 0f;
	}

	/// smallest extent of the largest full grid
	public float thinnest() {
		// Picks the full grid with the largest volume and returns its shortest side. The result is
		// 0 when there are no full grids.
		float best = 0, biggest = -1;
		for (Grid g : grids) {
			if (g.parent != null) continue; // full grids only
			float bx = g.nx * g.cell.x, by = g.ny * g.cell.y, bz = g.nz * g.cell.z, v = bx * by * bz;
			if (v > biggest) {
				biggest = v;
				best = Math.min(bx, Math.min(by, bz));
			}
		}
		return best;
	}

	/// parent cells per tile axis for subdivision factor f
	static int tileSpan(int f) {
		// f = 2 gives 4 parent cells per axis, f = 8 gives 1, and anything larger also gives 1.
		return Math.max(1, TILE_FINE / f);
	}

	/// splits one tile of g into a fine grid; null when it is empty, out of range or already split
	@Nullable
	Grid splitTile(Grid g, int tx, int ty, int tz, int f) {
		int span = tileSpan(f);
		int x0 = tx * span, y0 = ty * span, z0 = tz * span;
		// Boxes at the far edge are clipped: with f = 4, tx = 3 starts at x0 = 6, and a grid with
		// nx = 7 leaves bx = 1.
		int bx = Math.min(span, g.nx - x0), by = Math.min(span, g.ny - y0), bz = Math.min(span, g.nz - z0);
		if (bx <= 0 || by <= 0 || bz <= 0) return null;
		boolean any = false;
		for (int i = x0; i < x0 + bx; i++)
			for (int j = y0; j < y0 + by; j++)
				for (int k = z0; k < z0 + bz; k++) {
					// Returns null as soon as any cell in the box is already refined, so tiles
					// never overlap.
					if (g.split(i, j, k)) return null;
					any |= g.isSolid(i, j, k);
				}
		if (!any) return null;
		Grid t = new Grid(g, x0, y0, z0, bx, by, bz, f);
		// Recorded before the tile is appended, so it points at the parent's current position in
		// grids.
		t.parentSlot = grids.indexOf(g);
		grids.add(t);
		shapeChanged();
		return t;
	}

	private void shapeChanged() {
		links = null;
		offsets = null;
		madeOf = null;
		structure++;
	}

	/// refines the grids near the segment a→b, sampled every half radius
	boolean refineAround(Vector3f a, Vector3f b, float radius) {
		float len = a.distance(b);
		// Samples sit at most half a radius apart: a length of 1 with radius 0.2 gives 10 steps
		// and 11 points with both ends included. A zero radius falls back to a step of 1.0e-4.
		int samples = Math.max(1, (int) Math.ceil(len / Math.max(1.0e-4f, radius * 0.5f)));
		List<Vector3f> points = new ArrayList<>(samples + 1);
		for (int s = 0; s <= samples; s++) points.add(new Vector3f(a).lerp(b, (float) s / samples));
		return refineNear(points, radius, a);
	}

    /*
     * Carves holes into a body made of voxel grids, then heals, regrows and tidies them again. A hit
     * can first split nearby parts of a grid into finer tiles: refineNear finds the tiles near the hit
     * points and splitNearest splits them under a per-hit budget. Later, fold merges a tile back into
     * its parent cells by majority. carve sets the per-hit fields (grain, tile counters, vox, hole,
     * fining) on entry and always resets them in its finally block; restore likewise holds
     * restoreFilter only for its own duration. restore, mature and regrowStep all refill cells only
     * next to solid tissue, using the same flat index (i * ny + j) * nz + k for every per-cell array.
     */

    /**
     * For each grid with a fine factor above 1, maps the points into cube space and bounds them,
     * grown by radius. It turns that box into a range of tile indices and keeps every tile whose
     * box lies within radius of some point. Each kept tile is keyed by its distance to first.
     * Returns whether splitNearest split anything.
     */
    boolean refineNear(List<Vector3f> points, float radius, Vector3f first) {
        List<float[]> found = new ArrayList<>();
        List<Grid> owners = new ArrayList<>();
        int topCount = grids.size();
        List<Vector3f> local = new ArrayList<>(points.size());
        Vector3f cf = new Vector3f();
        for (int gi = 0; gi < topCount; gi++) {
            Grid g = grids.get(gi);
            int f = fineFactor(g, worldScale, fineAbove, grain);
            // A factor of 1 or less means this grid is not refined, so it has no tiles to look at.
            if (f <= 1) continue;
            int span = tileSpan(f);
            local.clear();
            // The bounds start inverted so that the first point sets both of them.
            float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (Vector3f p : points) {
                // A new vector for each point, because local keeps every one of them for the tile
                // tests below.
                Vector3f c = g.partToCube.transformPosition(p, new Vector3f());
                local.add(c);
                for (int ax = 0; ax < 3; ax++) {
                    lo[ax] = Math.min(lo[ax], c.get(ax) - radius);
                    hi[ax] = Math.max(hi[ax], c.get(ax) + radius);
                }
            }
            g.partToCube.transformPosition(first, cf);
            int[] t0 = new int[3], t1 = new int[3];
            int[] n = {g.nx, g.ny, g.nz};
            for (int ax = 0; ax < 3; ax++) {
                float cellA = g.cell.get(ax) * span;
                float mn = g.cube.min().get(ax);
                // Tile index is floor((coord - min) / (cell * span)), clamped to the grid. For
                // example, with n = 10 and span = 4 the last tile is (10 - 1) / 4 = 2, which holds
                // cells 8 and 9. If the box lies wholly outside, t0 exceeds t1 and the loops below
                // never run.
                t0[ax] = Math.max(0, (int) Math.floor((lo[ax] - mn) / cellA));
                t1[ax] = Math.min((n[ax] - 1) / span, (int) Math.floor((hi[ax] - mn) / cellA));
            }
            for (int tx = t0[0]; tx <= t1[0]; tx++)
                for (int ty = t0[1]; ty <= t1[1]; ty++)
                    for (int tz = t0[2]; tz <= t1[2]; tz++) {
                        float[] box = tileBox(g, tx, ty, tz, span);
                        for (Vector3f c : local)
                            if (boxDistance(box, c) <= radius) {
                                // Stores tile x, y and z, the factor f, and the distance from
                                // first's local point to the tile box; splitNearest sorts on that
                                // last value.
                                found.add(new float[]{tx, ty, tz, f, boxDistance(box, cf)});
                                owners.add(g);
                                break;   // one hit per tile, not one per point near it
                            }
                    }
        }
        return splitNearest(found, owners);
    }

    /** Split the found tiles, nearest {@code first} first, while the tile budget lasts. */
    private boolean splitNearest(List<float[]> found, List<Grid> owners) {
        // Sorts indices rather than the lists themselves, so that found and owners stay aligned;
        // the sort is ascending on the distance to first.
        Integer[] order = new Integer[found.size()];
        for (int n = 0; n < order.length; n++) order[n] = n;
        Arrays.sort(order, Comparator.comparingDouble(n -> found.get(n)[4]));
        boolean any = false;
        // Two limits apply: the carve's own tilesLeft, and a hard cap of 96 tiles in total across
        // the shape.
        int tiles = tileCount();
        for (int n : order) {
            if (tilesLeft <= 0 || tiles >= MAX_TILES) break;
            float[] t = found.get(n);
            // A null from splitTile leaves both budgets untouched, so a tile that fails to split
            // costs nothing.
            if (splitTile(owners.get(n), (int) t[0], (int) t[1], (int) t[2], (int) t[3]) != null) {
                tilesLeft--; tilesAdded++; tiles++; any = true;
            }
        }
        return any;
    }

    /** One tile's region as flat corners {@code {minX,minY,minZ, maxX,maxY,maxZ}}, clipped at the grid's edge. */
    private static float[] tileBox(Grid g, int tx, int ty, int tz, int span) {
        // The max corner uses min(n, (t + 1) * span) so that a partial last tile stops at the grid
        // edge. For example, tile 2 with span 4 and n = 10 ends at min + 10 * cell, not at min +
        // 12 * cell.
        Vector3f mn = g.cube.min();
        return new float[]{
                mn.x + g.cell.x * tx * span, mn.y + g.cell.y * ty * span, mn.z + g.cell.z * tz * span,
                mn.x + g.cell.x * Math.min(g.nx, (tx + 1) * span), mn.y + g.cell.y * Math.min(g.ny, (ty + 1) * span),
                mn.z + g.cell.z * Math.min(g.nz, (tz + 1) * span)};
    }

    /** Distance from {@code p} to the {@code [minX,minY,minZ,maxX,maxY,maxZ]} box (0 if inside it). */
    private static float boxDistance(float[] b, Vector3f p) {
        // Per axis, the gap to the slab, or 0 inside it; the gaps then combine as a Euclidean
        // length. For box [0,0,0,1,1,1] and p = (2, 0.5, -1), dx = 1, dy = 0 and dz = 1, giving
        // √2.
        float dx = Math.max(0, Math.max(b[0] - p.x, p.x - b[3]));
        float dy = Math.max(0, Math.max(b[1] - p.y, p.y - b[4]));
        float dz = Math.max(0, Math.max(b[2] - p.z, p.z - b[5]));
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The fine voxel size of a grid under the current grain; 0.0625 when the grid is not refined. */
    private float fineVoxel(Grid g) {
        int f = fineFactor(g, worldScale, fineAbove, grain);
        // Divides the largest cell side by f; a cell side of 0.25 with f = 4 gives 0.0625, the
        // same as the unrefined value.
        return f <= 1 ? 0.0625F : Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z)) / f;
    }

    /** The grid's own cell size along its largest axis. */
    private static float ownVoxel(Grid g) {
        return Math.max(g.cell.x, Math.max(g.cell.y, g.cell.z));
    }

    /**
     * How far one hit reaches, per tool, in voxels: {@code {radius, length along the ray}}, each with a
     * margin of two voxels added.
     */
    static float[] fineReach(Tool tool, float damage, float f, boolean big, float halfVox) {
        // The body's diameter in voxels, rounded and at least 2; halfVox = 3.4 gives 7.
        float full = Math.max(2, Math.round(halfVox * 2));
        // Blends damage and f; damage 10 with f = 0.5 gives 6 + 3 = 9.
        float power = damage * 0.6F + f * 6;
        float r, l;
        switch (tool) {
            case BULLET -> {
                // A big bullet scales with the body; a small one grows with f, which is capped at
                // 1.6. Its length doubles the diameter once f ≥ 0.3 or damage ≥ 6.
                r = big ? halfVox * 1.25F : 1.6F + 1.5F * Math.min(f, 1.6F);
                l = f >= 0.30F || damage >= 6.0F ? full * 2.0F : 2.0F + damage;
            }
            case ARROW -> {
                r = 2f; l = 6f;
            }
            case BLADE, CHOP, SLICE, HACK -> {
                boolean ragged = tool == Tool.CHOP || tool == Tool.HACK;
                // Half the cut length plus 2. With full = 7 and power = 9, a clean edge gives
                // min(9, 13.8) * 0.5 + 2 = 6.5, which becomes 8.5 after the final margin.
                float kerf = Math.min(full + 2.0F, 3.0F + power * (ragged ? 0.9F : 1.2F)) * 0.5F + 2.0F;
                float wide = big ? full + 2.0F : Math.max(1F, Math.min(full - 1.0F, 1.5F + power * 0.45F));
                r = kerf; l = wide;
            }
            case BLUNT -> {
                r = big ? halfVox * 0.9F : 1.0F + 2.0F * Math.min(f, 1.5F);
                l = big ? 3.5F : 1.5F;
            }
            case BLAST -> {
                r = (2.0F + 3.0F * f) * 1.4F; l = r;
            }
            case ACID -> {
                r = (1.3F + 0.6F * f) * 1.5F; l = r;
            }
            case BRUISE -> {
                // For a bruise, the splinter ring widens the dent, and the radius adds a further
                // margin on top of the ring; the length is only the thin tether.
                float dent = big ? Math.max(2F, halfVox * 0.7F) : 1.0F + 1.2F * Math.min(f, 1.5F);
                float splinter = dent + 1.5F + 1.5F * Math.min(f, 1.5F);
                float tether = big ? 2.5F : 1.0F;
                r = splinter + 3.0F + 3.0F * Math.min(f, 1.5F) + (big ? 3 : 0); l = tether;
            }
            case STAB -> {
                // A big stab runs twice the diameter; otherwise it grows with power but stays
                // within 1.2 times the diameter.
                l = big ? full * 2 : Math.min(full * 1.2f, 2.0f + power * 0.7f);
                r = big ? 1.4F : 1.0F;
            }
            default -> {
                r = 1.2F; l = 1f;
            }
        }
        // A big blow is floored at the body's own size, except for the tools that keep small wounds.
        if (big && tool != Tool.BULLET && tool != Tool.BLUNT && tool != Tool.ARROW
                && tool != Tool.SLICE && tool != Tool.HACK && tool != Tool.BRUISE && tool != Tool.STAB) {
            // Only BLADE, CHOP, BLAST, ACID and OTHER reach here. With halfVox = 4, rr = 4.4, so
            // the radius becomes at least 5.72 and the length at least 4.4.
            float rr = halfVox * 1.1F;
            r = Math.max(r, rr * 1.3F);
            l = Math.max(l, rr);
        }
        // The two-voxel margin is added last, after any floor.
        return new float[]{r + 2.0F, l + 2.0F};
    }

    /**
     * The flat sheet of points an edged tool's swing sweeps through, one cell apart, oriented across the
     * ray and tilted by the seed; {@code null} for tools without an edge. {@code unit} is the cell size.
     */
    @Nullable static List<Vector3f> bladeSheet(Tool tool, Vector3f entry, Vector3f d, float damage, float f,
                                               float halfVox, int seed, float unit) {
        boolean ragged;
        // Only the four edged tools get a sheet; their clean or ragged kind changes the length and
        // depth factors below.
        if (tool == Tool.SLICE || tool == Tool.BLADE) ragged = false;
        else if (tool == Tool.HACK || tool == Tool.CHOP) ragged = true;
        else return null;
        // Crossing d with the up axis gives a horizontal edge direction. That product is short
        // when d is close to vertical, and the x axis is used instead.
        Vector3f across = new Vector3f(d).cross(0f, 1f, 0f);
        if (across.lengthSquared() < 0.01f) across.set(d).cross(1f, 0f, 0f); // flying nearly straight up
        across.normalize();
        // The unsigned shift keeps the value non-negative, so (seed >>> 4) % 70 lies in 0..69 and
        // the tilt in -35..34 degrees; for example, seed 0x50 gives 5 and so -30°.
        float tilt = (float) Math.toRadians(((seed >>> 4) % 70) - 35); // ±35°
        across.rotateAxis(tilt, d.x, d.y, d.z);
        float full = Math.max(2, Math.round(halfVox * 2));
        float power = damage * 0.6F + f * 6;
        // The same length and depth formulas as the kerf and width in fineReach, except for a
        // ragged depth base of 1.5.
        float length = Math.min(full + 2.0F, 3.0F + power * (ragged ? 0.9F : 1.2F));
        float depth  = Math.max(1.0F, Math.min(full - 1.0F, (ragged ? 1.5F : 1.2F) + power * 0.45F));
        // Widens the depth range on both sides by 0.175 of the length, so the tilted edge is still
        // covered.
        float slant  = length * 0.5F * 0.35F;
        List<Vector3f> out = new ArrayList<>();
        // A grid of steps one unit apart, where 0.001 absorbs float drift at the top end. For
        // length 9, slant 1.575 and depth 5, s takes 12 values and t takes 14, giving 168 points.
        for (float s = -length * 0.5F - 1.0F; s <= length * 0.5F + 1.0F + 0.001F; s += 1f)
            for (float t = -2f - slant; t <= depth + 3f + slant + 0.001f; t += 1f)
                out.add(new Vector3f(entry).fma(s * unit, across).fma(t * unit, d));
        return out;
    }

    /** Fold every fine tile back into the grid it was split from. */
    public void unrefine() {
        boolean any = false;
        // Walks backwards because fold removes entry n from grids.
        for (int n = grids.size() - 1; n >= 0; n--)
            if (grids.get(n).parent != null) { fold(n); any = true; }
        // shapeChanged runs only when at least one tile was folded.
        if (any) shapeChanged();
    }

    /** Fold every fine tile that has lost nothing, carries no scars and holds nothing its parent cannot show. */
    public boolean foldHealed() {
        boolean any = false;
        for (int n = grids.size() - 1; n >= 0; n--) {
            Grid t = grids.get(n);
            // Top-level grids are skipped, and so are tiles that have lost a cell or still carry
            // scars.
            if (t.parent == null || t.lost != 0 || t.scars != 0 || !plain(t)) continue;
            fold(n);
            any = true;
        }
        if (any) shapeChanged();
        return any;
    }

    /** Does this tile carry nothing its parent cannot show? */
    private static boolean plain(Grid t) {
        // Only solid fine cells are checked. Each must match its parent cell's wound, char and
        // bone marks, and hold no heat, rot or ash where those arrays exist.
        for (int idx = 0; idx < t.solid.length; idx++) {
            if (t.solid[idx] == 0) continue;
            int p = t.parentIndex(idx);
            if (t.wound[idx] != t.parent.wound[p] || t.charred[idx] != t.parent.charred[p]
                    || t.bone[idx] != t.parent.bone[p]
                    || t.heat != null && t.heat[idx] != 0 || t.rot != null && t.rot[idx] != 0
                    || t.ash != null && t.ash[idx] != 0) return false;
        }
        return true;
    }

    /** Fold tile {@code n} back into its parent: each parent block it owns takes the tile's marks if at least
     *  half of its fine cells are solid and is cleared otherwise; then the tile is dropped. */
    private void fold(int n) {
        Grid t = grids.get(n);
        Grid g = t.parent;
        // Each block of f cells per side in the tile maps to one parent cell at (ox + a, oy + b,
        // oz + c).
        int bx = t.nx / t.f, by = t.ny / t.f, bz = t.nz / t.f;
        for (int a = 0; a < bx; a++)
            for (int b = 0; b < by; b++)
                for (int c = 0; c < bz; c++) {
                    int p = ((t.ox + a) * g.ny + (t.oy + b)) * g.nz + (t.oz + c);
                    // Skips blocks that the tile does not own, and all blocks when the parent has
                    // no ownership array.
                    if (g.fineOwner == null || g.fineOwner[p] != t) continue;
                    g.fineOwner[p] = null;
                    // The worst wound and the first char and bone mark among the block's solid fine cells.
                    int there = t.blockSolid[(a * by + b) * bz + c];
                    byte wound = 0, charred = 0, bone = 0;
                    for (int i = a * t.f; i < (a + 1) * t.f; i++)
                        for (int j = b * t.f; j < (b + 1) * t.f; j++)
                            for (int k = c * t.f; k < (c + 1) * t.f; k++) {
                                int idx = (i * t.ny + j) * t.nz + k;
                                if (t.solid[idx] == 0) continue;
                                wound = (byte) Math.max(wound, t.wound[idx]);
                                // The wound keeps the highest value. Char and bone keep the first
                                // non-zero value in i, j, k order.
                                charred = charred == 0 ? t.charred[idx] : charred;
                                bone = bone == 0 ? t.bone[idx] : bone;
                            }
                    // Compares the solid count with fineCube(): a tie keeps the block and its
                    // marks, and fewer solid cells clear the parent cell.
                    if (there * 2 >= t.fineCube()) { g.wound[p] = wound; g.charred[p] = charred; g.bone[p] = bone; }
                    else g.clear(t.ox + a, t.oy + b, t.oz + c);
                }
        // The tile is flagged detached and the parent's edit count rises before the tile leaves
        // the list.
        t.detached = true;
        g.edits++;
        grids.remove(n);
    }

    /** True once the body is bony, marked or ashen, or any top-level grid has lost a cell. */
    public boolean damaged() {
        // The flags are checked first; then any grid in the list with removed above 0 counts as
        // damage.
        if (bony || marked || ashen) return true;
        for (Grid g : grids) if (g.removed > 0) return true;
        return false;
    }

    /** Char every solid neighbour of each removed cell. */
    public static void sear(List<Removed> removed) {
        for (Removed r : removed)
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                if (r.grid().isSolid(i, j, k))
                    r.grid().charred[(i * r.grid().ny + j) * r.grid().nz + k] = 1;
            }
    }

    /** {@link #sear}, and also char the removed cell itself wherever it borders a solid one. */
    public static void searBothSides(List<Removed> removed) {
        for (Removed r : removed) {
            Grid own = r.grid();
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                // Only borders with a solid neighbour are marked, and there both sides are charred
                // in the same grid's array.
                if (!own.isSolid(i, j, k)) continue;
                own.charred[(i * own.ny + j) * own.nz + k] = 1;
                own.charred[(r.i() * own.ny + r.j()) * own.nz + r.k()] = 1;
            }
        }
    }

    /** Put back up to {@code count} removed cells, growing only from solid tissue. Returns how many healed. */
    public int restore(int count) { return restore(count, null); }

    /** {@link #restore(int)}, limited to the cells {@code allowed} accepts when it is given. */
    public int restore(int count, @Nullable Predicate<Removed> allowed) {
        // The filter is cleared in finally, so a pass that throws cannot leave it set for a later
        // restore.
        restoreFilter = allowed;
        try {
            return restoreGrowing(count);
        } finally {
            restoreFilter = null;
        }
    }

    /** Run restore passes until the count is met or a pass puts nothing back. */
    private int restoreGrowing(int count) {
        int done = 0, put;
        while (done < count && (put = restorePass(count - done)) > 0) done += put;
        return done;
    }

    /** One pass over every removed cell, deepest first, filling those that touch solid tissue. */
    private int restorePass(int count) {
        boolean any = solidCount() > 0;   // with nothing solid left, the first cell needs no neighbour
        List<Removed> gone = new ArrayList<>();
        // Candidates are cells that are not solid, not inner cloth, owned by the tile when in a
        // tile, and accepted by the filter.
        for (Grid g : grids)
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++)
                        if (!g.isSolid(i, j, k)
                                && !(g.cloth && g.depth(i, j, k) >= 1)
                                // A fine tile only grows back the cells it owns.
                                && (g.parent == null || g.ownsAt(i, j, k))
                                && (restoreFilter == null || restoreFilter.test(new Removed(g, i, j, k))))
                            gone.add(new Removed(g, i, j, k));
        // Sorted by depth, deepest first. Cells filled earlier in the pass are solid for the
        // touchesSolid checks of the cells after them.
        gone.sort((a, b) -> Integer.compare(b.grid().depth(b.i(), b.j(), b.k()),
                a.grid().depth(a.i(), a.j(), a.k())));
        int done = 0;
        for (Removed r : gone) {
            if (done >= count) break;
            if (any && !touchesSolid(r)) continue;   // never seed free-floating tissue mid-air
            // A cell that fill refuses is skipped and does not count.
            if (!r.grid().fill(r.i(), r.j(), r.k())) continue;
            done++; any = true;
        }
        return done;
    }

    /** Scar pulses left, bucketed: 0 healed, 1 up to 6, 2 up to 12, 3 more. */
    public static int scarStage(int left) { return left <= 0 ? 0 : left <= 6 ? 1 : left <= 12 ? 2 : 3; }

    /** Does any grid still carry scars? */
    public boolean scarred() {
        for (Grid g : grids) if (g.scars > 0) return true;
        return false;
    }

    /**
     * One healing step: every scarred cell loses a pulse, and with {@code fade} a staggered quarter of the
     * wound marks fade one step; then healed tiles fold. Returns whether anything visible changed.
     */
    public boolean mature(boolean fade) {
        // Post-increment, so the first call works with step 0.
        int step = healSteps++;
        boolean changed = false;
        for (Grid g : grids) {
            if (g.scars > 0) {
                for (int idx = 0; idx < g.scar.length; idx++) {
                    // Each non-zero scar byte counts down one. Reaching 0 lowers the grid's scars
                    // count, and changed is set only when the stage bucket changes: 7 to 6 does, 5
                    // to 4 does not.
                    int left = g.scar[idx];
                    if (left == 0) continue;
                    g.scar[idx] = (byte) (left - 1);
                    if (left == 1) g.scars--;
                    changed |= scarStage(left) != scarStage(left - 1);
                }
            }
            if (!fade) continue;
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        int idx = (i * g.ny + j) * g.nz + k;
                        byte w = g.wound[idx];
                        // Marks 0 and 3 never fade. (i + j + k + step) & 3 picks one cell in four
                        // along diagonals and shifts with each step, so four steps reach every
                        // cell.
                        if (w != 0 && w != 3 && ((i + j + k + step) & 3) == 0) {
                            // Mark 2 becomes 1, 4 becomes 6, and every other mark becomes 0.
                            g.wound[idx] = switch (w) { case 2 -> 1; case 4 -> 6; default -> 0; };
                            changed = true;
                        }
                    }
        }
        // The non-short-circuit | makes foldHealed run even when changed is already true.
        return foldHealed() | changed;
    }

    /** Does any surface cell still carry a wound mark other than mark 3? */
    public boolean stained() {
        for (Grid g : grids)
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        byte w = g.wound[(i * g.ny + j) * g.nz + k];
                        // Only surface cells (depth 0) count.
                        if (w != 0 && w != 3 && g.depth(i, j, k) == 0) return true;
                    }
        return false;
    }

    /** The order a cell grows back in: 0 first, 2 last. Cloth is always 2; for a head's main grid depth 1
     *  comes first and deeper cells next; elsewhere the core comes first, then inner cells, then the surface. */
    public static int growStage(Grid g, int i, int j, int k, boolean head) {
        if (g.cloth) return 2;
        int depth = g.depth(i, j, k);
        // For example, on a head's main grid, depth 1 gives stage 0, depth 3 gives 1 and depth 0
        // gives 2.
        if (head && !g.secondary) return depth == 1 ? 0 : depth >= 2 ? 1 : 2;
        if (g.inCore(i, j, k)) return 0;
        return depth >= 1 ? 1 : 2;
    }

    /** Fold all fine tiles back, then clear every cell and every mark of every grid. */
    public void emptyAll() {
        // Folding first means only top-level grids remain to be cleared.
        unrefine();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++)
                        g.clear(i, j, k);
            Arrays.fill(g.charred, (byte) 0);
            Arrays.fill(g.wound, (byte) 0);
            Arrays.fill(g.bone, (byte) 0);
        }
    }

    /**
     * One regrowth step: fills the missing cells of the earliest growth stage that still has any (see
     * {@link #growStage}), in {@code order}, about a {@code stepsPerStage}-th of that stage's cells per step.
     * Returns how many cells filled — 0 once nothing is missing.
     */
    public int regrowStep(int stepsPerStage, boolean head, ToDoubleFunction<Removed> order) {
        // total counts every eligible cell of each stage, filled or not, so that the step size
        // follows the stage's full size.
        int[] total = new int[3];
        List<Removed> gone = new ArrayList<>();
        List<Integer> stages = new ArrayList<>();
        // 3 means no stage yet; it stays 3 when nothing is missing.
        int stage = 3;
        for (Grid g : grids)
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        if (g.cloth && g.depth(i, j, k) >= 1) continue;   // cloth regrows only its outer layer
                        int st = growStage(g, i, j, k, head);
                        total[st]++;
                        if (g.isSolid(i, j, k)) continue;
                        gone.add(new Removed(g, i, j, k));
                        stages.add(st);
                        stage = Math.min(stage, st);
                    }
        if (stage > 2) return 0;   // nothing missing
        List<Removed> now = new ArrayList<>();
        // Only the earliest stage is worked on, in ascending order of the given key.
        for (int n = 0; n < gone.size(); n++) if (stages.get(n) == stage) now.add(gone.get(n));
        now.sort(Comparator.comparingDouble(order));
        // ceil(total / stepsPerStage) with a floor of 1, where stepsPerStage ≤ 0 acts as 1; 50
        // cells over 8 steps gives 7 per step.
        int count = Math.max(1, (int) Math.ceil(total[stage] / (double) Math.max(1, stepsPerStage)));
        // As in restorePass, a shape with no solid cell lets the first fill happen without a
        // neighbour.
        boolean any = solidCount() > 0;
        int done = 0;
        // Sweep the stage until the count is met or a sweep fills nothing.
        while (done < count) {
            int put = 0;
            for (Removed r : now) {
                if (done >= count) break;
                if (any && !touchesSolid(r)) continue;
                if (!r.grid().fill(r.i(), r.j(), r.k())) continue;
                done++; put++; any = true;
            }
            // A sweep that fills nothing would repeat identically, so the loop stops.
            if (put == 0) break;
        }
        // Nothing touched solid tissue: seed the first cell that fills.
        if (done == 0) for (Removed r : now) {
            if (r.grid().fill(r.i(), r.j(), r.k())) { done = 1; break; }
        }
        return done;
    }

    /** Orders cells by their squared distance to {@code point}, nearest first. */
    public static ToDoubleFunction<Removed> nearest(Vector3f point) {
        // The returned function reuses one vector c for every cell instead of allocating a new one
        // each time.
        Vector3f c = new Vector3f();
        return r -> r.grid().centerInPart(r.i(), r.j(), r.k(), c).distanceSquared(point);
    }

    /** The centre of the largest grid's cube, in part space. */
    public Vector3f middle() {
        Grid main = grids.get(0);
        // Picks the largest volume(), with the earliest grid winning ties, and maps its cube
        // centre from cube space into part space.
        for (Grid g : grids) if (g.volume() > main.volume()) main = g;
        Vector3f c = new Vector3f(main.cube.min()).add(main.cube.max()).mul(0.5F);
        return main.cube.cubeToPart().transformPosition(c);
    }

    /**
     * A cell touches solid tissue when a face neighbour in its own grid is solid, or when any cell
     * linked to it across grids is solid.
     */
    private boolean touchesSolid(Removed r) {
        Grid g = r.grid();
        for (int[] ax : AXES) {
            if (g.isSolid(r.i() + (ax[0] == 0 ? ax[1] : 0), r.j() + (ax[0] == 1 ? ax[1] : 0),
                    r.k() + (ax[0] == 2 ? ax[1] : 0))) return true;
        }
        // Cells linked across grids count as neighbours too.
        int[] other = links()[gid(r)];
        if (other != null)
            for (int o : other) if (solidAt(o)) return true;
        return false;
    }

    /** Every cell of the top-level grids. */
    public int totalCount() {
        int n = 0;
        // Fine tiles add nothing, since they cover cells their parents already count.
        for (Grid gr : grids) n += gr.parent != null ? 0 : gr.nx * gr.ny * gr.nz;
        return n;
    }

    /** Solid cells of the top-level grids, less the coarse cells that the fine tiles' losses add up to. */
    public int solidCount() {
        int n = 0;
        float lost = 0;
        for (Grid g : grids) {
            // Each tile's losses become coarse cells by dividing by fineCube(). The sum stays a
            // float and is rounded once, so two tiles that each lost half a block count as one
            // cell.
            if (g.parent != null) { lost += (float) g.lost / g.fineCube(); continue; }
            n += g.nx * g.ny * g.nz - g.removed;
        }
        return lost == 0 ? n : n - Math.round(lost);
    }

    /**
     * Carve along a ray (part space); returns what was removed so the caller can spawn physics for it.
     */
    public List<Removed> carve(Vector3f o, Vector3f d, Vector3f point, Tool tool, float damage, float force,
                               boolean big, int seed) {
        // Resets the per-hit counters and takes the grain from the tool. tilesLeft is not touched
        // here.
        tilesAdded = 0;
        fineDebt = 0;
        grain = woundGrain(tool);
        try {
            return carveHit(o, d, point, tool, damage, force, big, seed);
        } finally {
            // Runs even when carveHit throws, leaving vox, fining, grain and hole at their values
            // outside a carve.
            vox = 0.0625F; fining = false; grain = 1; hole = null;
        }
    }

    /** Index of the first visit whose cell can be carved, or -1. */
    private static int firstCarvable(List<Visit> visits) {
        for (int n = 0; n < visits.size(); n++) {
            Visit v = visits.get(n);
            // Returns the first carvable visit in list order, not the nearest by t.
            if (v.grid().carvable(v.i(), v.j(), v.k())) return n;
        }
        return -1;
    }

    /*
     * Carves voxels out of every grid in `grids` for one hit. carveHit traces the ray and takes the
     * first carvable voxel as the entry, or falls back to the nearest solid voxel near the impact
     * point. When `fineAbove` is set it may refine the struck box into finer child grids and trace
     * again. It then sends the hit, by tool, to shape helpers (blob, drill, dent, column, bowl,
     * cleave, stab), which append removed voxels to one shared `out` list, and finally marks wound
     * walls. Every helper reads the `vox` field, so carveHit must settle it, possibly to a child
     * grid's own voxel size, before the tool switch.
     */

	/**
	 * `key` orders removal in removeNearestFirst; smaller keys are the ones nearest the shape's
	 * core.
	 */
	private record Candidate(Grid g, int i, int j, int k, float key) {
	}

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
					calibreHole(hole, visits, entryIndex, from, d, entry, damage, f, big, half, seed, out);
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
					Vector3f exit = new Vector3f(d).mul(tLast + VOXEL * 0.5f).add(from);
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

    /*
     * Carves voxels out of a set of grids and paints wound marks into each grid's per-voxel byte
     * array. A stroke arrives as triangles: sweep may first split the tiles it touches into finer
     * grids. It then finds carvable voxels within a thickness band of some triangle, walks back
     * against the travel direction to measure how deep each one lies, and removes candidates
     * shallowest-first under a removal budget. Dents, blobs, drills, bruises, cracks and slices reuse
     * the same grids and the same removal path. The fields budget, vox and fining are set for one
     * sweep and restored in its finally block, so calls outside sweep see the default voxel size and
     * an unlimited budget.
     */

    /**
     * Removal allowance for the current sweep; outside a sweep it stays at Integer.MAX_VALUE.
     */
    private int budget = Integer.MAX_VALUE;

    /**
     * Ragged strokes get a 0.95-voxel band with 0.45 jitter, clean strokes a 0.55-voxel band with
     * none, and every triangle shares one travel direction.
     */
    public List<Removed> sweep(List<Vector3f[]> tris, Vector3f travel, boolean ragged, float depth, int seed,
            int maxRemove) {
        return sweep(tris, null, travel, ragged ? 0.95F : 0.55F, ragged ? 0.45F : 0.0F, ragged, depth, seed, maxRemove);
    }

    public List<Removed> sweep(List<Vector3f[]> tris, @Nullable List<Vector3f> travels, Vector3f travel,
            float thickness, float jitter, boolean raggedLips, float depth, int seed, int maxRemove) {
        // A negative maxRemove becomes zero rather than unlimited.
        budget = Math.max(0, maxRemove);
        fineDebt = 0.0F;
        tilesAdded = 0;
        try {
            if (fineAbove > 0.0F) {
                // The margin is thickness plus 1.6 times jitter because noise reaches about ±1.6,
                // which makes this the widest band any voxel can get in sweepCut.
                refineSweep(tris, thickness + Math.max(0.0F, jitter) * 1.6F);
            }
            return sweepCut(tris, travels, travel, thickness, jitter, raggedLips, depth, seed);
        } finally {
            // per-sweep state goes back to its defaults
            budget = Integer.MAX_VALUE;
            // Runs even when carving throws, so a failed sweep cannot leave a fine voxel size or a
            // spent budget behind.
            vox = 0.0625F;
            fining = false;
        }
    }

    /** Splits the tiles the stroke touches into finer grids and switches the voxel size to theirs. */
    private void refineSweep(List<Vector3f[]> tris, float thick) {
        List<float[]> planes = new ArrayList<>();
        Vector3f middle = new Vector3f();
        for (Vector3f[] t : tris) {
            Vector3f e1 = new Vector3f(t[1]).sub(t[0]);
            Vector3f e2 = new Vector3f(t[2]).sub(t[0]);
            Vector3f normal = new Vector3f(e1).cross(e2);
            // A degenerate triangle has no usable normal and is skipped.
            if (normal.lengthSquared() < 1e-12F) {
                continue;
            }
            normal.normalize();
            // Plane layout is the first vertex, the unit normal, then both edge vectors; onSurface
            // reads exactly these twelve slots.
            planes.add(new float[]{t[0].x, t[0].y, t[0].z, normal.x, normal.y, normal.z, e1.x, e1.y, e1.z, e2.x, e2.y,
                    e2.z});
            middle.add(t[0]).add(t[1]).add(t[2]);
        }
        if (planes.isEmpty()) {
            return;
        }
        // The stroke centre averages only the vertices of the triangles that were kept.
        middle.div(planes.size() * 3.0F);
        List<float[]> found = new ArrayList<>();
        List<Grid> owners = new ArrayList<>();
        Vector3f c = new Vector3f();
        Vector3f q = new Vector3f();
        int topCount = grids.size();
        for (int gi = 0; gi < topCount; gi++) {
            Grid g = grids.get(gi);
            int f = fineFactor(g, worldScale, fineAbove, grain);
            if (f > 1) {
                int span = tileSpan(f);
                float fine = ownVoxel(g) / f;
                // Tiles step by span cells, so the last tile may be partial; with nx 10 and span
                // 4, tx takes 0, 1 and 2.
                for (int tx = 0; tx * span < g.nx; tx++) {
                    for (int ty = 0; ty * span < g.ny; ty++) {
                        for (int tz = 0; tz * span < g.nz; tz++) {
                            float[] box = tileBox(g, tx, ty, tz, span);
                            // box holds the min corner then the max corner in cube space; the
                            // centre is their midpoint and halfDiag encloses the whole tile in a
                            // sphere.
                            c.set(box[0] + box[3], box[1] + box[4], box[2] + box[5]).mul(0.5F);
                            float halfDiag = (float) Math.sqrt((box[3] - box[0]) * (box[3] - box[0])
                                    + (box[4] - box[1]) * (box[4] - box[1]) + (box[5] - box[2]) * (box[5] - box[2]))
                                    * 0.5F;
                            // Moves the centre into part space, where the triangles are.
                            g.cube.cubeToPart().transformPosition(c);
                            // A tile counts if the band, measured in fine voxels, could reach any
                            // part of it; with fine 0.015625 and thick 0.95 the band adds about
                            // 0.015 to halfDiag.
                            if (onSurface(planes, c, halfDiag + thick * fine, q) >= 0) {
                                // Entries are tile coordinates, factor and distance from the
                                // stroke centre, handed to splitNearest with the owning grid in
                                // the parallel owners list.
                                found.add(new float[]{tx, ty, tz, f, c.distance(middle)});
                                owners.add(g);
                            }
                        }
                    }
                }
            }
        }
        // After splitting, the first child of any owning grid fixes the fine voxel size; when no
        // child exists, vox keeps its default and fining stays false.
        splitNearest(found, owners);
        for (Grid t : grids) {
            if (t.parent != null && owners.contains(t.parent)) {
                vox = ownVoxel(t);
                fining = true;
                return;
            }
        }
    }

    private List<Removed> sweepCut(List<Vector3f[]> tris, @Nullable List<Vector3f> travels, Vector3f travel,
            float thickness, float jitter, boolean raggedLips, float depth, int seed) {
        // Snapshot of the voxel size, which refineSweep may just have changed.
        float VOXEL = vox;
        List<Removed> out = new ArrayList<>();
        List<float[]> planes = new ArrayList<>();
        List<Vector3f> backs = new ArrayList<>();
        for (int n = 0; n < tris.size(); n++) {
            Vector3f[] t = tris.get(n);
            Vector3f e1 = new Vector3f(t[1]).sub(t[0]);
            Vector3f e2 = new Vector3f(t[2]).sub(t[0]);
            Vector3f normal = new Vector3f(e1).cross(e2);
            // A non-null per-triangle travel overrides the shared one; back points the opposite
            // way, toward the side the stroke entered from.
            Vector3f back = new Vector3f(travels != null && n < travels.size() && travels.get(n) != null
                    ? travels.get(n) : travel).negate();
            // Triangles with no normal or no travel are dropped from both lists together, so the
            // index onSurface returns still selects the matching back.
            if (!(normal.lengthSquared() < 1e-12F) && !(back.lengthSquared() < 1e-12F)) {
                normal.normalize();
                planes.add(new float[]{t[0].x, t[0].y, t[0].z, normal.x, normal.y, normal.z, e1.x, e1.y, e1.z, e2.x,
                        e2.y, e2.z});
                backs.add(back.normalize());
            }
        }
        if (planes.isEmpty()) {
            return out;
        }
        List<Candidate> hits = new ArrayList<>();
        Vector3f c = new Vector3f();
        Vector3f q = new Vector3f();
        // A huge depth means unlimited; otherwise depth counts voxels.
        float maxDepth = depth >= 1.7014117E38F ? Float.MAX_VALUE : depth * VOXEL;
        float wobble = Math.max(0.0F, jitter);
        // bounds of the stroke, used to skip refined grids it cannot reach
        float[] path = null;
        // Bounds are computed only when refined tiles exist; with no tiles, path stays null and no
        // grid is culled.
        if (tileCount() > 0) {
            path = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                    -Float.MAX_VALUE};
            for (Vector3f[] t : tris) {
                for (Vector3f v : t) {
                    for (int a = 0; a < 3; a++) {
                        path[a] = Math.min(path[a], v.get(a));
                        path[a + 3] = Math.max(path[a + 3], v.get(a));
                    }
                }
            }
        }
        // Slack is the widest band plus 5% of the stroke diagonal; with VOXEL 0.0625, thickness
        // 0.95, wobble 0.45 and a diagonal of 1, that is 0.104 + 0.05 = 0.154.
        float pathSlack = path == null ? 0.0F
                : VOXEL * (thickness + wobble * 1.6F) + 0.05F * (float) Math.sqrt((path[3] - path[0])
                * (path[3] - path[0]) + (path[4] - path[1]) * (path[4] - path[1])
                + (path[5] - path[2]) * (path[5] - path[2]));
        for (Grid g : grids) {
            // Only child grids are culled; top-level grids are always scanned.
            if (path != null && g.parent != null && !touch(partBox(g), path, pathSlack)) {
                continue;
            }
            // While fining, a top-level grid keeps its coarser band unit, so its band does not
            // shrink to fine voxels.
            float unit = fining && g.parent == null ? Math.max(VOXEL, ownVoxel(g)) : VOXEL;
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k)) {
                            g.centerInPart(i, j, k, c);
                            // The band widens per voxel by wobble times the noise magnitude; with
                            // no wobble it is exactly thickness voxels.
                            float thick = unit * (thickness + wobble * Math.abs(noise(i, j, k, seed)));
                            int plane = onSurface(planes, c, thick, q);
                            if (plane >= 0) {
                                // Noise shortens reach by up to 35% when wobble is at least 1,
                                // which makes the cut floor uneven; unlimited reach stays
                                // unlimited.
                                float reach = maxDepth == Float.MAX_VALUE ? maxDepth
                                        : maxDepth * (1.0F
                                        - 0.35F * Math.min(1.0F, wobble) * Math.abs(noise(i + 7, j + 3, k + 5, seed)));
                                Vector3f back = backs.get(plane);
                                // walk back along the travel direction while still inside solid material
                                float into;
                                // Probes half a voxel ahead in half-voxel steps until leaving
                                // carvable material or passing reach, so into approximates how far
                                // below the entry surface the voxel sits; with reach 0.125, three
                                // solid steps give 0.09375 and it still qualifies.
                                for (into = 0.0F; into <= reach && solidAt(q.set(c).fma(into + VOXEL * 0.5F, back)); into += VOXEL
                                        * 0.5F) {}
                                if (into <= reach) {
                                    // The key is that depth, so a limited budget removes the
                                    // shallowest voxels first.
                                    hits.add(new Candidate(g, i, j, k, into));
                                }
                            }
                        }
                    }
                }
            }
        }
        int before = out.size();
        removeNearestFirst(hits, out);
        // When nothing was removed there are no lips to mark.
        if (out.size() == before) {
            return out;
        }
        if (raggedLips) {
            // Ringing every fourth removal with a 1.6-voxel radius is enough to overlap along the
            // cut edge.
            for (int n = before; n < out.size(); n += 4) {
                Removed r = out.get(n);
                ring(r.grid().centerInPart(r.i(), r.j(), r.k(), new Vector3f()), 1.6F, seed);
            }
        } else {
            neatLips(out.subList(before, out.size()));
        }
        // out holds only this sweep's removals, so only the walls these exposed are marked.
        woundWalls(out);
        return out;
    }

    /** Index of the first triangle within {@code thick} of {@code p}, or -1. */
    private static int onSurface(List<float[]> planes, Vector3f p, float thick, Vector3f scratch) {
        // Triangles are tested in list order and the first match wins, which also chooses the back
        // direction used for depth.
        for (int index = 0; index < planes.size(); index++) {
            float[] t = planes.get(index);
            float dx = p.x - t[0];
            float dy = p.y - t[1];
            float dz = p.z - t[2];
            // Signed distance from the plane, since the normal has unit length.
            float dist = dx * t[3] + dy * t[4] + dz * t[5];
            if (!(Math.abs(dist) > thick)) {
                // Projects the offset onto the plane, then solves for barycentric weights v and w
                // along e1 and e2.
                scratch.set(dx - dist * t[3], dy - dist * t[4], dz - dist * t[5]);
                float d00 = t[6] * t[6] + t[7] * t[7] + t[8] * t[8];
                float d01 = t[6] * t[9] + t[7] * t[10] + t[8] * t[11];
                float d11 = t[9] * t[9] + t[10] * t[10] + t[11] * t[11];
                float d20 = scratch.x * t[6] + scratch.y * t[7] + scratch.z * t[8];
                float d21 = scratch.x * t[9] + scratch.y * t[10] + scratch.z * t[11];
                float den = d00 * d11 - d01 * d01;
                if (!(Math.abs(den) < 1e-12F)) {
                    float v = (d11 * d20 - d01 * d21) / den;
                    float w = (d00 * d21 - d01 * d20) / den;
                    // The slack widens each triangle slightly, so voxels on a seam between
                    // adjacent triangles are not missed.
                    float slack = 0.02F;
                    if (v >= -slack && w >= -slack && v + w <= 1.0F + slack) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Example: edit counts 3 then 5 give 3·31+5 = 98, and structure 2 gives 98·31+2 = 3040;
     * overflow only wraps, which is harmless for change detection.
     */
    public int version() {
        int v = 0;
        for (Grid g : grids) {
            v = v * 31 + g.edits;
        }
        return structure == 0 ? v : v * 31 + structure;
    }

    /** 1 if a carvable voxel holds {@code p}, 0 if only non-carvable ones do, -1 if no grid covers it. */
    public int stateAt(Vector3f p) {
        Vector3f q = new Vector3f();
        int best = -1;
        for (Grid g : grids) {
            // Maps the point into each grid's cube space and floors it to a cell index; the first
            // carvable cell answers 1 at once, and a non-carvable cell only lowers the answer to
            // 0.
            g.partToCube.transformPosition(p, q);
            Vector3f min = g.cube.min();
            int i = (int) Math.floor((q.x - min.x) / g.cell.x);
            int j = (int) Math.floor((q.y - min.y) / g.cell.y);
            int k = (int) Math.floor((q.z - min.z) / g.cell.z);
            if (g.in(i, j, k)) {
                if (g.carvable(i, j, k)) {
                    return 1;
                }
                best = 0;
            }
        }
        return best;
    }

    /**
     * Same cell lookup as stateAt, but true on the first carvable cell in any grid.
     */
    public boolean solidAt(Vector3f p) {
        Vector3f q = new Vector3f();
        for (Grid g : grids) {
            g.partToCube.transformPosition(p, q);
            Vector3f min = g.cube.min();
            int i = (int) Math.floor((q.x - min.x) / g.cell.x);
            int j = (int) Math.floor((q.y - min.y) / g.cell.y);
            int k = (int) Math.floor((q.z - min.z) / g.cell.z);
            if (g.in(i, j, k) && g.carvable(i, j, k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only removed voxels at the surface (depth 0 or less) spread a lip; solid surface neighbours
     * are raised to at least 2 and higher marks are kept.
     */
    private static void neatLips(List<Removed> cut) {
        for (Removed r : cut) {
            Grid g = r.grid();
            if (g.depth(r.i(), r.j(), r.k()) > 0) {
                continue;
            }
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                if (g.isSolid(i, j, k) && g.depth(i, j, k) == 0) {
                    // Cells are laid out i-major with k fastest, matching every other wound and
                    // bone lookup here.
                    int idx = (i * g.ny + j) * g.nz + k;
                    if (g.wound[idx] < 2) {
                        g.wound[idx] = 2;
                    }
                }
            }
        }
    }

    /**
     * A big hit uses 0.7·half/VOXEL voxels, at least 2, as its radius; otherwise it is 1 +
     * 1.2·min(f, 1.5), so f = 1 gives 2.2.
     */
    void bruise(Vector3f entry, Vector3f d, float f, boolean big, float half, int seed, List<Removed> out) {
        float VOXEL = vox;
        float r = big ? Math.max(2.0F, half * 0.7F / VOXEL) : 1.0F + 1.2F * Math.min(f, 1.5F);
        int before = out.size();
        dent(entry, d, r, big ? 2.5F : 1.0F, seed, out);
        // If the dent took nothing, the closest solid voxel within 1.5 voxels is removed so a hit
        // still leaves a mark.
        if (out.size() == before) {
            Removed near = nearestSolid(entry, 1.5F * VOXEL);
            if (near != null) {
                remove(near.grid, near.i, near.j, near.k, out);
            }
        }
        // With r 2.2 and f 1 the bruise reaches (2.2 + 1.5 + 1.5) = 5.2 voxels.
        float bruiseR = (r + 1.5F + 1.5F * Math.min(f, 1.5F)) * VOXEL;
        Vector3f c = new Vector3f();
        for (Grid g : grids) {
            if (beyond(g, entry, bruiseR * 1.5F)) {
                continue;
            }
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k) && (g.depth(i, j, k) <= 0 || exposed(g, i, j, k))) {
                            float dist = g.centerInPart(i, j, k, c).distance(entry)
                                    / (1.0F + 0.2F * noise(i, j, k, seed + 3));
                            if (!(dist > bruiseR)) {
                                int idx = (i * g.ny + j) * g.nz + k;
                                // Mark 4 covers the inner 60% and 6 the outer ring; an existing
                                // mark is replaced only below 3, or when 6 is upgraded to 4, so
                                // walls (3) and cracks (5) survive.
                                byte mark = dist <= bruiseR * 0.6F ? (byte) 4 : (byte) 6;
                                if (g.wound[idx] < 3 || g.wound[idx] == 6 && mark == 4) {
                                    g.wound[idx] = mark;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Big or strong hits (f of 0.8 or more) crack three ways, others two; length grows with
        // force, plus 3 voxels when big.
        cracks(entry, d, !big && !(f >= 0.8F) ? 2 : 3, r, 3.0F + 3.0F * Math.min(f, 1.5F) + (big ? 3 : 0), seed);
    }

    /** Whether any face neighbour inside the grid is empty. */
    private static boolean exposed(Grid g, int i, int j, int k) {
        for (int[] ax : AXES) {
            int ni = i + (ax[0] == 0 ? ax[1] : 0);
            int nj = j + (ax[0] == 1 ? ax[1] : 0);
            int nk = k + (ax[0] == 2 ? ax[1] : 0);
            if (g.in(ni, nj, nk) && !g.isSolid(ni, nj, nk)) {
                return true;
            }
        }
        return false;
    }

    void cracks(Vector3f entry, Vector3f d, int count, float rim, float length, int seed) {
        float VOXEL = vox;
        // Seeding from seed makes the same hit always draw the same cracks.
        Random rnd = new Random(seed * 31L + 17L);
        Vector3f u = new Vector3f(d).cross(0.0F, 1.0F, 0.0F);
        // When d is nearly vertical the cross product with y collapses, so x is used to build the
        // perpendicular basis u, v.
        if (u.lengthSquared() < 0.01F) {
            u.set(d).cross(1.0F, 0.0F, 0.0F);
        }
        u.normalize();
        Vector3f v = new Vector3f(d).cross(u).normalize();
        for (int n = 0; n < count; n++) {
            // Angles are spread evenly, each shifted randomly by up to 0.6 of its slot.
            double a = (n + rnd.nextFloat() * 0.6) * Math.PI * 2.0 / count;
            Vector3f dir = new Vector3f(u).mul((float) Math.cos(a)).fma((float) Math.sin(a), v);
            Vector3f p = new Vector3f(entry);
            // Each step is half a voxel, so (rim + length)·2 steps cover rim plus length voxels.
            int steps = Math.round((rim + length) * 2.0F);
            for (int s = 1; s <= steps; s++) {
                p.fma(VOXEL * 0.5F, dir);
                dir.rotateAxis((float) (rnd.nextGaussian() * 0.3), d.x, d.y, d.z);
                Removed at = nearestSurface(p, VOXEL);
                if (at == null) {
                    // Gaps off the surface are tolerated within rim + 1 voxels of the entry; past
                    // that, the first gap ends the crack.
                    if (!(s * 0.5F <= rim + 1.0F)) {
                        break;
                    }
                } else {
                    Grid g = at.grid();
                    int idx = (at.i() * g.ny + at.j()) * g.nz + at.k();
                    // Bone voxels and walls (3) are never turned into cracks.
                    if (g.bone[idx] == 0 && g.wound[idx] != 3) {
                        g.wound[idx] = 5;
                    }
                }
            }
        }
    }

    @Nullable
    private Removed nearestSurface(Vector3f p, float maxDist) {
        Removed best = null;
        float bestD = maxDist * maxDist;
        Vector3f c = new Vector3f();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.depth(i, j, k) <= 0 && g.carvable(i, j, k)) {
                            float dist = g.centerInPart(i, j, k, c).distanceSquared(p);
                            if (dist < bestD) {
                                bestD = dist;
                                best = new Removed(g, i, j, k);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    public static byte mark(Grid g, int i, int j, int k) {
        return g.wound[(i * g.ny + j) * g.nz + k];
    }

    /**
     * Largest half-extent among top-level grids; refined grids are ignored.
     */
    float halfSize() {
        float h = 0.0F;
        for (Grid g : grids) {
            if (g.parent != null) {
                continue;
            }
            h = Math.max(h, Math.max(g.nx * g.cell.x, Math.max(g.ny * g.cell.y, g.nz * g.cell.z)) * 0.5F);
        }
        return h;
    }

    void blob(Vector3f center, float radius, float rough, int seed, List<Removed> out) {
        float VOXEL = vox;
        Vector3f c = new Vector3f();
        List<Candidate> hits = new ArrayList<>();
        for (Grid g : grids) {
            // The cull radius uses 1 + 1.6·rough because noise tops out near 1.6.
            if (beyond(g, center, radius * VOXEL * (1.0F + rough * 1.6F))) {
                continue;
            }
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k)) {
                            float r = radius * VOXEL * (1.0F + rough * noise(i, j, k, seed));
                            float dist = g.centerInPart(i, j, k, c).distanceSquared(center);
                            if (dist <= r * r) {
                                // Keyed by squared distance, so the centre goes first when the
                                // budget is short.
                                hits.add(new Candidate(g, i, j, k, dist));
                            }
                        }
                    }
                }
            }
        }
        removeNearestFirst(hits, out);
    }

    /** Removes candidates in ascending key order until the budget runs out. */
    private void removeNearestFirst(List<Candidate> hits, List<Removed> out) {
        hits.sort(Comparator.comparingDouble(Candidate::key));
        for (Candidate h : hits) {
            // Stops at the first candidate remove refuses once the budget is zero or below;
            // refusals while budget remains are skipped.
            if (!remove(h.g, h.i, h.j, h.k, out) && budget <= 0) {
                return;
            }
        }
    }

    void ring(Vector3f center, float radius, int seed) {
        float VOXEL = vox;
        Vector3f c = new Vector3f();
        for (Grid g : grids) {
            if (beyond(g, center, radius * VOXEL * 1.5F)) {
                continue;
            }
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k) && g.depth(i, j, k) <= 0) {
                            float r = radius * VOXEL * (1.0F + 0.3F * noise(i, j, k, seed + 7));
                            float dist = g.centerInPart(i, j, k, c).distance(center);
                            if (dist <= r) {
                                int idx = (i * g.ny + j) * g.nz + k;
                                // Level 2 inside 55% of the noisy radius, 1 beyond it; marks only
                                // ever rise here.
                                byte level = (byte) (dist <= r * 0.55F ? 2 : 1);
                                if (g.wound[idx] < level) {
                                    g.wound[idx] = level;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Buried solid neighbours of removed voxels become walls (3), overwriting any earlier mark.
     */
    public static void woundWalls(List<Removed> removed) {
        for (Removed r : removed) {
            Grid g = r.grid();
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                if (g.isSolid(i, j, k) && g.depth(i, j, k) > 0) {
                    g.wound[(i * g.ny + j) * g.nz + k] = 3;
                }
            }
        }
    }

    /**
     * Cone-shaped cut: allowed depth falls linearly to zero at the lateral radius, so maxDepth 2.5
     * at half the radius allows 1.25 voxels; d should be unit length for these to be true
     * distances.
     */
    void dent(Vector3f entry, Vector3f d, float radius, float maxDepth, int seed, List<Removed> out) {
        float VOXEL = vox;
        Vector3f c = new Vector3f();
        List<Candidate> hits = new ArrayList<>();
        for (Grid g : grids) {
            if (beyond(g, entry, radius * VOXEL * 1.4F + (maxDepth + 1.0F) * VOXEL)) {
                continue;
            }
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k)) {
                            g.centerInPart(i, j, k, c).sub(entry);
                            float depth = c.dot(d);
                            float lateral = new Vector3f(c).fma(-depth, d).length();
                            float r = radius * VOXEL * (1.0F + 0.25F * noise(i, j, k, seed));
                            float allowed = maxDepth * VOXEL * (1.0F - lateral / Math.max(r, 0.0001F));
                            // depth may dip to one voxel above the entry so surface voxels
                            // straddling it are included.
                            if (lateral <= r && depth >= -VOXEL && depth <= allowed) {
                                hits.add(new Candidate(g, i, j, k, lateral + depth));
                            }
                        }
                    }
                }
            }
        }
        removeNearestFirst(hits, out);
    }

    /** Deterministic lattice noise over 2-voxel cells, roughly in [-1.6, 1.6]. */
    static float noise(int i, int j, int k, int seed) {
        float sum = 0.0F;
        for (int di = 0; di <= 1; di++) {
            for (int dj = 0; dj <= 1; dj++) {
                for (int dk = 0; dk <= 1; dk++) {
                    int x = ((i >> 1) + di) * 73856093 ^ ((j >> 1) + dj) * 19349663 ^ ((k >> 1) + dk) * 83492791
                            ^ seed * 668265263;
                    x ^= x >>> 13;
                    x *= 1540483477;
                    x ^= x >>> 15;
                    sum += (x & 0xffff) / 32767.5F - 1.0F;
                }
            }
        }
        return sum / 8.0F * 1.6F;
    }

    /**
     * Follows the trace in order and stops past maxT or after count successful removals; cells
     * remove refuses do not count.
     */
    int drill(Vector3f start, Vector3f d, int count, float maxT, List<Removed> out) {
        int done = 0;
        for (Visit v : trace(start, d)) {
            if (v.t > maxT || done >= count) {
                break;
            }
            if (remove(v.grid, v.i, v.j, v.k, out)) {
                done++;
            }
        }
        return done;
    }

    /**
     * Removes every carvable voxel whose centre passes far; the vector is reused, so far must not
     * keep a reference to it.
     */
    public List<Removed> sliceOff(Predicate<Vector3f> far) {
        List<Removed> out = new ArrayList<>();
        Vector3f c = new Vector3f();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k) && far.test(g.centerInPart(i, j, k, c))) {
                            remove(g, i, j, k, out);
                        }
                    }
                }
            }
        }
        return out;
    }

    public interface Hot {
        boolean at(Vector3f p);
    }

    public interface Tint {
        int at(Grid grid, int i, int j, int k);
    }

    /*
     * Carves and marks the voxel grids of a model part. Skeleton and pit plans list solid voxels in
     * removal order, and burnAway or boneAway then apply slices of a plan. Lava, scorch, rot, acid and
     * ash write per-voxel layers; heat, rot and ash arrays are allocated lazily and dropped to null by
     * mendAll. Most mutators call unrefine before touching the grids. Every per-voxel array uses the
     * index (i * ny + j) * nz + k.
     */

	interface Solid {
		boolean at(int i, int j, int k);
	}

	interface Look {
		long at(int i, int j, int k, int gi, int flesh, boolean inner, @Nullable CubeGeo.Face face);
	}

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
		return formVoxel(SAND_FORM_INSIDE, i, j, k, gi);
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
				if (now >= CHAR_HEAT) g.charred[idx] = 1;
				// from 200 on a non-bone voxel burns through
				if (skeleton != null && now >= BURN_HEAT && g.bone[idx] == 0) burned.add(v);
			}
			// PASS 2 — heat soaks ONE voxel into the flesh around every hot core, capped at 88 so it
			// never chars
			int bleed = Math.max(1, step / 4);
			for (int[] v : touched) {
				int idx = (v[0] * g.ny + v[1]) * g.nz + v[2];
				if ((g.heat[idx] & 0xff) < CHAR_HEAT) continue;
				for (int[] ax : AXES) {
					int ni = v[0] + (ax[0] == 0 ? ax[1] : 0);
					int nj = v[1] + (ax[0] == 1 ? ax[1] : 0);
					int nk = v[2] + (ax[0] == 2 ? ax[1] : 0);

					if (g.isSolid(ni, nj, nk)) {
						int nIdx = (ni * g.ny + nj) * g.nz + nk;
						int was = g.heat[nIdx] & 0xff;
						if (was < EDGE_MAX) {
							int now = Math.min(EDGE_MAX, was + bleed);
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
						g.heat[nIdx] = (byte) Math.max(g.heat[nIdx] & 0xff, EDGE_MAX);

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
		return heat >= BURN_HEAT ? 4 : heat >= CHAR_HEAT ? 3 : heat >= 56 ? 2 : heat >= SCORCH_HEAT ? 1 : 0;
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
				g.heat[idx] = (byte) Math.max(g.heat[idx] & 0xff, Math.min(EDGE_MAX, heat));
				if (dist <= 1 && n > 0.72f) g.charred[idx] = 1;
			}
		}
	}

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

    /*
     * Keeps voxel grids over a body part's cubes, removes cells along a hit, and meshes what is left
     * into coloured quads. A ray is moved into each grid's cube space, walked cell by cell, and the
     * visits from all grids are merged in order of distance. Removal goes through remove, which spends
     * the shared budget and fineDebt fields, so the budgeted carve must set the budget before any
     * removal and put it back afterwards. Meshing runs greedy on every grid with a Look that packs
     * each face's colour and skin flag into a long key, and equal keys merge into one quad.
     */

    /**
     * Collects every solid depth-0 cell of the non-cloth grids and picks random ones, returning
     * their centres in part space; the same seed on the same grids gives the same picks, and one
     * cell may be picked twice.
     */
    private List<Vector3f> pickRotSeeds(int seed) {
        List<Removed> surface = new ArrayList<>();
        for (Grid g : grids) {
            if (g.cloth) {
                continue;
            }
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.depth(i, j, k) == 0 && g.isSolid(i, j, k)) {
                            surface.add(new Removed(g, i, j, k));
                        }
                    }
                }
            }
        }
        List<Vector3f> out = new ArrayList<>();
        if (surface.isEmpty()) {
            return out;
        }
        Random rnd = new Random(seed);
        // Roughly one seed per 90 surface cells, between 1 and 6.
        int count = Math.max(1, Math.min(6, surface.size() / 90));
        for (int n = 0; n < count; n++) {
            Removed r = surface.get(rnd.nextInt(surface.size()));
            out.add(r.grid().centerInPart(r.i(), r.j(), r.k(), new Vector3f()));
        }
        return out;
    }

    /** Marks the solid cells bordering removed ones as rotten walls, unless already charred. */
    public static void rotWalls(List<Removed> gone) {
        for (Removed r : gone) {
            Grid g = r.grid();
            // Each AXES entry moves one step along one axis, so this visits the six face
            // neighbours of the removed cell.
            for (int[] ax : AXES) {
                int i = r.i() + (ax[0] == 0 ? ax[1] : 0);
                int j = r.j() + (ax[0] == 1 ? ax[1] : 0);
                int k = r.k() + (ax[0] == 2 ? ax[1] : 0);
                if (g.isSolid(i, j, k)) {
                    // Row-major index with k varying fastest, the same layout look and charEdge
                    // use; it is only computed once isSolid has passed.
                    int idx = (i * g.ny + j) * g.nz + k;
                    // Charred code 3 is drawn as rotten flesh by look, so cells already marked
                    // acid, rotten or burnt keep their code.
                    if (g.charred[idx] == 0) {
                        g.charred[idx] = 3;
                    }
                }
            }
        }
    }

    /**
     * A negative maxRemove is treated as zero, so remove refuses every cell; the finally block
     * restores the unlimited budget even if carving throws.
     */
    public List<Removed> carve(Vector3f o, Vector3f d, Vector3f point, Tool tool, float damage, float force,
            boolean big, int seed, int maxRemove) {
        budget = Math.max(0, maxRemove);
        try {
            return carve(o, d, point, tool, damage, force, big, seed);
        } finally {
            budget = Integer.MAX_VALUE;
        }
    }

    /**
     * Returns true only when the cell was cleared and recorded; a spent budget, or split reporting
     * true for the cell, leaves the cell in place here.
     */
    private boolean remove(Grid g, int i, int j, int k, List<Removed> out) {
        if (budget <= 0) {
            return false;
        }
        if (g.split(i, j, k)) {
            return false;
        }
        if (g.clear(i, j, k)) {
            // Fine cells only spend a whole unit of budget once a coarse cell's worth is gone.
            if (g.parent != null) {
                // For example, if fineCube() returns 8, eight fine removals spend one unit. The
                // budget check comes first, so a fine removal can still go ahead when one unit is
                // left.
                fineDebt += 1.0F / g.fineCube();
                if (fineDebt >= 1.0F) {
                    fineDebt -= 1.0F;
                    budget--;
                }
            } else {
                budget--;
            }
            out.add(new Removed(g, i, j, k));
            return true;
        }
        return false;
    }

    @Nullable
    Removed nearestSolid(Vector3f p, float maxDist) {
        Removed best = null;
        float bestD = maxDist * maxDist;
        Vector3f c = new Vector3f();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (g.carvable(i, j, k)) {
                            float dist = g.centerInPart(i, j, k, c).distanceSquared(p);
                            if (dist < bestD) {
                                bestD = dist;
                                best = new Removed(g, i, j, k);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * The direction is normalized after the transform, so every grid measures t in its own cube
     * units. The sort is stable, so visits with equal t keep the grid order.
     */
    List<Visit> trace(Vector3f o, Vector3f d) {
        List<Visit> out = new ArrayList<>();
        for (Grid g : grids) {
            Vector3f oc = g.partToCube.transformPosition(o, new Vector3f());
            Vector3f dc = g.partToCube.transformDirection(d, new Vector3f()).normalize();
            traceGrid(g, oc, dc, out);
        }
        out.sort(Comparator.comparingDouble(Visit::t));
        return out;
    }

    /** Slab test against the cube, then a voxel walk through the cells the ray crosses. */
    private static void traceGrid(Grid g, Vector3f o, Vector3f d, List<Visit> out) {
        Vector3f min = g.cube.min();
        Vector3f max = g.cube.max();
        // Equal to -Float.MAX_VALUE, so the first non-parallel axis always replaces it.
        float tEnter = -3.4028235E38F;
        float tExit = Float.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            float oa = o.get(a);
            float da = d.get(a);
            // A ray parallel to this slab can only hit when its origin already lies between the
            // slab's faces.
            if (Math.abs(da) < 1e-07F) {
                if (oa < min.get(a) || oa > max.get(a)) {
                    return;
                }
            } else {
                float t1 = (min.get(a) - oa) / da;
                float t2 = (max.get(a) - oa) / da;
                tEnter = Math.max(tEnter, Math.min(t1, t2));
                tExit = Math.min(tExit, Math.max(t1, t2));
            }
        }
        // The ray misses when it leaves one slab before entering another, or when the cube lies
        // wholly behind the origin. Starting at max(tEnter, 0) makes a ray that begins inside the
        // cube start at its origin.
        if (!(tEnter > tExit) && !(tExit < 0.0F)) {
            float t = Math.max(tEnter, 0.0F);
            int[] n = {g.nx, g.ny, g.nz};
            int[] idx = new int[3];
            int[] step = new int[3];
            float[] tMax = new float[3];
            float[] tDelta = new float[3];
            for (int a = 0; a < 3; a++) {
                float cellA = g.cell.get(a);
                // The small nudge past the entry point puts a point lying on a face into the cell
                // behind it, and the clamp guards against rounding just outside the grid.
                float p = o.get(a) + d.get(a) * (t + 1e-05F);
                idx[a] = Math.max(0, Math.min(n[a] - 1, (int) Math.floor((p - min.get(a)) / cellA)));
                float da = d.get(a);
                if (Math.abs(da) < 1e-07F) {
                    step[a] = 0;
                    tMax[a] = Float.MAX_VALUE;
                    tDelta[a] = Float.MAX_VALUE;
                } else {
                    step[a] = da > 0.0F ? 1 : -1;
                    // Next cell wall in the step direction: with min 0, cell size 0.25, index 1
                    // and a positive direction, the wall is at 0.5.
                    float boundary = min.get(a) + (idx[a] + (da > 0.0F ? 1 : 0)) * cellA;
                    tMax[a] = (boundary - o.get(a)) / da;
                    tDelta[a] = cellA / Math.abs(da);
                }
            }
            // A straight walk crosses at most nx + ny + nz cells, so this cap ends the loop even
            // if float error stops the walk from reaching an exit.
            int guard = g.nx + g.ny + g.nz + 3;
            while (guard-- > 0) {
                out.add(new Visit(g, idx[0], idx[1], idx[2], t));
                // Picks the axis whose wall is nearest; on a tie the later axis wins, e.g. equal x
                // and y walls ahead of z step along y.
                int a = tMax[0] < tMax[1] ? tMax[0] < tMax[2] ? 0 : 2 : tMax[1] < tMax[2] ? 1 : 2;
                // The next wall lies past the exit, so the current cell was the last one inside
                // the cube.
                if (tMax[a] > tExit) {
                    return;
                }
                t = tMax[a];
                idx[a] += step[a];
                if (idx[a] < 0 || idx[a] >= n[a]) {
                    return;
                }
                tMax[a] += tDelta[a];
            }
            return;
        }
    }
    public static final int BONE = 15130315;
    public static final int GOLEM_INSIDE = 6051923;
    public static final int SLIME_INSIDE = 6273099;
    public static final int MAGMA_INSIDE = 14705179;
    public static final int IRON_FORM_INSIDE = 9342092;
    public static final int DIAMOND_FORM_INSIDE = 3133384;
    public static final int STONE_FORM_INSIDE = 7368816;
    public static final int SAND_FORM_INSIDE = 14075796;

    /**
     * Whether {@code flesh} is one of the inside colours above; look uses this so that, when not
     * layered, inner faces of these bodies do not count as skin.
     */
    static boolean showsInside(int flesh) {
        return flesh == GOLEM_INSIDE || flesh == SLIME_INSIDE || flesh == MAGMA_INSIDE || flesh == IRON_FORM_INSIDE
                || flesh == DIAMOND_FORM_INSIDE || flesh == STONE_FORM_INSIDE || flesh == SAND_FORM_INSIDE;
    }

    static final int[] DIAMOND_PALETTE = {1334867, 1143418, 1872282, 1747623, 965309, 1426118, 4976102};
    static final int[] STONE_PALETTE = {9408399, 8355711, 7631988, 6842472, 6381921};
    static final int[] IRON_PALETTE = {4868682, 5395026, 6184542, 7500402, 8553090, 11053224};
    private static final int[] SAND_PALETTE = {15197371, 14340003, 14932912, 14009494, 13744778, 12888698, 15723467};
    private static final int VINE = 5208620;
    public static final int BRAIN = 14257301;
    public static final int CHARRED = 3875350;
    public static final int ACID_BURN = 6187806;
    static final int EMBER = 12732442;
    static final int EMBER_DIM = 9055762;
    /**
     * The bit that look sets on ash and bone colours and that the tint mix keeps.
     */
    public static final int BONE_FLAG = 16777216;
    public static final int WOUND_DEEP = 4852491;
    static final int NEW_FLESH = 16747660;
    static final int NEW_FLESH_DARK = 15691888;
    static final int SCAR = 15444136;
    static final int SCAR_FAINT = 16241876;
    public static final int STAYS = -1;
    public static final int CARVED_AWAY = -2;
    public static final int NOT_HERE = -3;
    public static final int MIN_DANGLING = 4;
    private static final int MAX_BRIDGE_VOXELS = 6000;

    /** Per-voxel colour for the golem-form insides, picked by hashing the cell. */
    public static int formVoxel(int flesh, int i, int j, int k, int gi) {
        int v = i * 92837111 ^ j * 689287499 ^ k * 283923481 ^ gi * 2654435;
        // Any other flesh uses the sand palette.
        int[] palette = flesh == DIAMOND_FORM_INSIDE ? DIAMOND_PALETTE
                : flesh == STONE_FORM_INSIDE ? STONE_PALETTE : flesh == IRON_FORM_INSIDE ? IRON_PALETTE : SAND_PALETTE;
        // The unsigned shift makes the value non-negative, so pick is in 0 to 31.
        int pick = Math.floorMod(v >>> 4, 32);
        if (flesh != DIAMOND_FORM_INSIDE && flesh != IRON_FORM_INSIDE) {
            return palette[pick % palette.length];
        }
        // Diamond and iron keep their last palette entry as a rare highlight.
        return pick == 0 ? palette[palette.length - 1] : palette[pick % (palette.length - 1)];
    }

    /**
     * Sand is left out; in look a hard inside shows no wound stain.
     */
    public static boolean hardInside(int flesh) {
        return flesh == IRON_FORM_INSIDE || flesh == DIAMOND_FORM_INSIDE || flesh == STONE_FORM_INSIDE;
    }

    static int magmaVoxel(int i, int j, int k, int gi) {
        int v = i * 92837111 ^ j * 689287499 ^ k * 283923481 ^ gi * 2654435;
        // Picks 0 to 2 choose the first colour, 3 the second, 4 to 6 the third, and 7 to 12 the
        // last.
        int pick = Math.floorMod(v >>> 4, 13);
        return pick <= 2 ? 2759188 : pick == 3 ? 4858902 : pick <= 6 ? 15899182 : MAGMA_INSIDE;
    }

    static int charVoxel(int i, int j, int k, int gi, boolean edge) {
        int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 2654435;
        // pick is in 0 to 15. On an edge, 0 gives the EMBER value and 1 or 2 give EMBER_DIM.
        // Otherwise 13 to 15 pick a second base instead of CHARRED, and the shade factor runs from
        // 0.72 to 1.14, e.g. pick 5 gives 1.02.
        int pick = Math.floorMod(h >>> 5, 16);
        if (edge && pick < 3) {
            return pick == 0 ? EMBER : EMBER_DIM;
        }
        return shade(pick >= 13 ? 1971216 : CHARRED, 0.72F + (pick & 7) * 0.06F);
    }

    /** Whether a charred cell touches solid flesh that is not charred. */
    private static boolean charEdge(Grid g, int i, int j, int k) {
        int[][] around = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] d : around) {
            int a = i + d[0];
            int b = j + d[1];
            int c = k + d[2];
            // The index is built only after isSolid passes for the neighbour.
            if (g.isSolid(a, b, c) && g.charred[(a * g.ny + b) * g.nz + c] == 0) {
                return true;
            }
        }
        return false;
    }

    /** Organ id at a cell, read from the root grid; {@code 0} when there is none or a theme is active. */
    static int organAt(Grid g, int idx) {
        if (g.parent != null) {
            // Climbs through the parents until it reaches the root grid, which holds the organ
            // table.
            return organAt(g.parent, g.parentIndex(idx));
        }
        return g.organs != null && GoreMaterials.theme() == null ? g.organs[idx] & 0xff : 0;
    }

    public List<Quad> mesh(boolean layered, boolean head, int flesh) {
        return mesh(layered, head, flesh, null);
    }

    /**
     * Each grid is meshed over its full index range in part space; gIndex is an effectively final
     * copy of the loop index that the lambda needs.
     */
    public List<Quad> mesh(boolean layered, boolean head, int flesh, @Nullable Tint tint) {
        List<Quad> out = new ArrayList<>();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            int gIndex = gi;
            greedy(g, new int[]{0, 0, 0}, new int[]{g.nx - 1, g.ny - 1, g.nz - 1}, drawn(g, g::isSolid),
                    (i, j, k, axis, sign, outside, source) -> {
                long l = look(g, gIndex, i, j, k, outside, source, layered, head, flesh);
                if (tint == null) {
                    return l;
                }
                // Multiply the RGB by the tint, keeping the bone flag bit.
                int c = (int) (l >>> 2 & 0x3ffffffL);
                int t = tint.at(g, i, j, k);
                // Each channel is multiplied and divided by 255, e.g. a channel of 200 with tint
                // 128 becomes 100.
                int mixed = (c >> 16 & 0xff) * (t >> 16 & 0xff) / 255 << 16
                        | (c >> 8 & 0xff) * (t >> 8 & 0xff) / 255 << 8 | (c & 0xff) * (t & 0xff) / 255 | c & BONE_FLAG;
                // Keeps the face and skin bits and puts the tinted colour back above them.
                return l & 3L | (long) (mixed & 0x3ffffff) << 2;
            }, true, out);
        }
        return out;
    }

    private static long look(Grid g, int gi, int i, int j, int k, boolean outside, @Nullable CubeGeo.Face source,
            boolean layered, boolean head, int flesh) {
        // Passes cloth as false; the grid's own cloth flag is still ORed in by the full overload.
        return look(g, gi, i, j, k, outside, source, layered, head, flesh, false);
    }

    /**
     * Packs a face's look: bit 0 marks a face, bit 1 skin, and the bits from 2 up
     * hold the colour with the bone flag.
     */
    private static long look(Grid g, int gi, int i, int j, int k, boolean outside, @Nullable CubeGeo.Face source,
            boolean layered, boolean head, int flesh, boolean cloth) {
        cloth |= g.cloth;
        // A face is skin only if it came from a cube face and is outside, cloth, or unlayered
        // flesh that does not show an inside.
        boolean skin = source != null && (outside || cloth || !layered && !showsInside(flesh));
        // Index in this grid; the layer arrays read below (ash, bone, wound, heat, charred, rot,
        // scars) use it, while materials use the coarse indices.
        int idx = (i * g.ny + j) * g.nz + k;
        // Materials are read at the coarse cell of a fine grid's parent.
        Grid mg = g;
        int mi = i;
        int mj = j;
        int mk = k;
        int mgi = gi;
        if (g.parent != null) {
            mg = g.parent;
            // For example, with f = 4 and ox = 2, fine i = 9 maps to coarse mi = 2 + 9 / 4 = 4.
            mi = g.ox + i / g.f;
            mj = g.oy + j / g.f;
            mk = g.oz + k / g.f;
            mgi = g.parentSlot;
        }
        int midx = (mi * mg.ny + mj) * mg.nz + mk;
        int color;
        // The checks below go in priority order: ash, bone, scar, heat, rot, deep wound, then the
        // default stains and materials; ash and bone carry the bone flag and are never skin.
        if (g.ash != null && g.ash[idx] != 0) {
            color = g.ash[idx] & 0xffffff | BONE_FLAG;
            skin = false;
        } else if (g.bone[idx] != 0) {
            int h = mi * 73856093 ^ mj * 19349663 ^ mk * 83492791 ^ mgi * 2654435;
            // The hash byte gives a soot factor from 0.72 to 1.02, fixed per coarse cell so
            // neighbouring fine cells match.
            float soot = 0.72F + (h >>> 8 & 0xff) / 255.0F * 0.3F;
            color = (g.bone[idx] == 2 ? 1971730 : shade(boneTone(mg), soot)) | BONE_FLAG;
            skin = false;
        } else if (outside && layered && !cloth && GoreMaterials.theme() == null && scarStage(g.scarAt(idx)) > 0) {
            int stage = scarStage(g.scarAt(idx));
            if (stage == 3) {
                // Stage 3 is a checkerboard by coarse cell parity and is no longer skin; stages 2
                // and 1 stay skin with the SCAR and SCAR_FAINT values.
                color = (mi + mj + mk & 1) == 0 ? NEW_FLESH : NEW_FLESH_DARK;
                skin = false;
            } else {
                color = stage == 2 ? SCAR : SCAR_FAINT;
            }
        } else if (g.heat != null && level(g.heat[idx] & 0xff) > 0) {
            int lv = level(g.heat[idx] & 0xff);
            // Heat levels 1 and 2 scorch skin, or shade the material of a cell whose charred code
            // is not 1; level 3 and up, or a code-1 cell, draws char, and only level 3 and up can
            // glow at edges.
            if (lv < 3 && (skin || g.charred[idx] != 1)) {
                if (skin) {
                    color = lv == 2 ? SCORCH_DARK : SCORCH_LIGHT;
                } else {
                    color = shade(material(mg, mi, mj, mk, mgi, head, flesh, layered), lv == 2 ? 0.5F : 0.72F);
                }
            } else {
                color = charVoxel(mi, mj, mk, mgi, lv >= 3 && charEdge(g, i, j, k));
                skin = false;
            }
        } else if (skin && !cloth && g.rot != null && g.rot[idx] != 0) {
            if (g.rot[idx] >= 2) {
                color = rottenVoxel(mi, mj, mk, mgi, false);
                skin = false;
            } else {
                color = ROT_SKIN;
            }
        } else if (g.wound[idx] >= 4) {
            int jitter = mi * 31 + mj * 17 + mk * 7 & 7;
            // Wound codes 4 to 6 are marks: 5 is a crack, 6 a rim and 4 a plain mark, with
            // separate colours for layered and unlayered skin.
            boolean crack = g.wound[idx] == 5;
            boolean rim = g.wound[idx] == 6;
            if (skin) {
                color = crack ? layered ? 3942958 : 4868682
                        : layered ? rim ? 12886712 : 9069704 : rim ? 13816530 : 10921638;
            } else {
                color = crack ? 2759198 : shade(6040126, 0.85F + jitter * 0.04F);
            }
        } else {
            // Unlayered non-cloth parts and hard insides carry no stain.
            int raw = !layered && !cloth || hardInside(flesh) ? 0 : (int) g.wound[idx];
            boolean blood = Blood.shown();
            // With no theme and blood shown, the raw wound code is the stain; otherwise only code
            // 3 on a layered part survives, and then only if blood is shown or the part is not
            // cloth.
            int stain = GoreMaterials.theme() == null && blood ? raw : layered && raw == 3 && (blood || !cloth) ? 3 : 0;
            // Skin faces use one colour for stain 2 or for stain 3 on cloth, another for stain 1,
            // and the base value otherwise. Non-skin faces check the charred codes first (2 acid,
            // 3 rot, others char), then a deep-wound colour for stain 3 below depth 1 outside the
            // head and away from organs.
            color = skin ? stain != 2 && (!cloth || stain != 3) ? stain == 1 ? 13660272 : 16777215 : 11022898
                    : g.charred[idx] == 2 ? shade(ACID_BURN, 0.85F + (mi * 13 + mj * 7 + mk * 3 & 7) * 0.04F)
                    : g.charred[idx] == 3 ? rottenVoxel(mi, mj, mk, mgi, true)
                    : g.charred[idx] != 0 ? charVoxel(mi, mj, mk, mgi, charEdge(g, i, j, k))
                    : stain == 3 && !head && mg.depth(mi, mj, mk) > 1 && organAt(mg, midx) == 0
                    ? shade(GoreMaterials.theme() != null
                    ? shade(GoreMaterials.pulp(flesh, mi, mj, mk, mgi, false), 0.8F) : WOUND_DEEP,
                    0.9F + (mi * 31 + mj * 17 + mk * 7 & 7) * 0.03F)
                    : material(mg, mi, mj, mk, mgi, head, flesh, layered);
        }
        // Bit 0 is always set, so a drawn face never yields the zero key that means no face.
        return 1L | (skin ? 2L : 0L) | (long) (color & 0x3ffffff) << 2;
    }

    /**
     * Greedy meshing: per face direction and layer, merges equal-looking exposed
     * faces into rectangles and emits one quad per rectangle.
     */
    static void greedy(Grid g, int[] lo, int[] hi, Solid solid, Look look, boolean partSpace, List<Quad> out) {
        Vector3f mn = new Vector3f();
        Vector3f mx = new Vector3f();
        Vector3f end = new Vector3f();
        int[] c = new int[3];
        for (int[] ax : AXES) {
            int axis = ax[0];
            int sign = ax[1];
            // The two axes across the face, taken in cyclic order after the face's axis.
            int a1 = (axis + 1) % 3;
            int a2 = (axis + 2) % 3;
            int n1 = hi[a1] - lo[a1] + 1;
            int n2 = hi[a2] - lo[a2] + 1;
            if (n1 > 0 && n2 > 0) {
                CubeGeo.Face source = findFace(g.cube, axis, sign);
                // Reused for every layer of this direction; every entry is rewritten before it is
                // read.
                long[] keys = new long[n1 * n2];
                for (int layer = lo[axis]; layer <= hi[axis]; layer++) {
                    boolean any = false;
                    for (int u = 0; u < n1; u++) {
                        for (int v = 0; v < n2; v++) {
                            c[axis] = layer;
                            c[a1] = lo[a1] + u;
                            c[a2] = lo[a2] + v;
                            long key = 0L;
                            // A face exists where a solid cell borders a non-solid one in the sign
                            // direction; the neighbour may lie outside lo to hi, and offCube on it
                            // decides whether the face counts as outside.
                            if (solid.at(c[0], c[1], c[2])) {
                                int ni = c[0] + (axis == 0 ? sign : 0);
                                int nj = c[1] + (axis == 1 ? sign : 0);
                                int nk = c[2] + (axis == 2 ? sign : 0);
                                if (!solid.at(ni, nj, nk)) {
                                    key = look.at(c[0], c[1], c[2], axis, sign, g.offCube(ni, nj, nk), source);
                                    any = true;
                                }
                            }
                            keys[u * n2 + v] = key;
                        }
                    }
                    // Layers with no exposed face skip the merge pass.
                    if (any) {
                        for (int u = 0; u < n1; u++) {
                            for (int v = 0; v < n2; v++) {
                                long key = keys[u * n2 + v];
                                if (key != 0L) {
                                    int h;
                                    // First grows the rectangle along v while keys match.
                                    for (h = 1; v + h < n2 && keys[u * n2 + v + h] == key; h++) {}
                                    int w = 1;
                                    widen:
                                    while (u + w < n1) {
                                        for (int t = 0; t < h; t++) {
                                            if (keys[(u + w) * n2 + v + t] != key) {
                                                break widen;
                                            }
                                        }
                                        w++;
                                    }
                                    // Clears the merged keys so that none of these faces is
                                    // emitted again.
                                    for (int a = 0; a < w; a++) {
                                        for (int b = 0; b < h; b++) {
                                            keys[(u + a) * n2 + v + b] = 0L;
                                        }
                                    }
                                    c[axis] = layer;
                                    c[a1] = lo[a1] + u;
                                    c[a2] = lo[a2] + v;
                                    // mn is the min corner of the first cell and mx the max corner
                                    // of the last, so the quad spans the whole rectangle.
                                    g.cellMin(c[0], c[1], c[2], mn);
                                    c[a1] = lo[a1] + u + w - 1;
                                    c[a2] = lo[a2] + v + h - 1;
                                    g.cellMin(c[0], c[1], c[2], end);
                                    mx.set(end).add(g.cell);
                                    boolean skin = (key & 2L) != 0L;
                                    int color = (int) (key >>> 2 & 0x3ffffffL);
                                    out.add(face(g, mn, mx, axis, sign, source, skin, color, partSpace));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Holds one voxel grid per cube and carves it: removeWhere, shell, skinOnly and coverOver scan
     * every grid's cells and clear those picked by a predicate or by a body carver, and removeWhere
     * hands the cleared cells back as Removed records. cluster, pieces and chips group such records
     * per grid, into bounding-box chunks or face-connected pieces, and grow the grouping block until
     * the count fits a limit. pieceMesh turns one piece into quads through greedy, and colors each
     * face from a packed value built by material, boneTone and charVoxel. Every per-cell array is
     * indexed as (i*ny+j)*nz+k. Refined grids map back to their coarse parent through ox/oy/oz and f.
     */

    /** One cell's color (0xRRGGBB). {@code layered} = anatomical interior (flesh/bone/organ
     *  palette); unlayered meshes use the flesh color or its special material. Every tone gets a
     *  small hashed jitter so neighboring cells don't look flat. */
    private static int material(Grid g, int i, int j, int k, int gi, boolean head, int flesh, boolean layered) {
        // Depth 0 is the surface layer, and larger depths lie further inside. The layered branches
        // below choose their tones from it.
        int d = g.depth(i, j, k);
        int base;
        if (!layered) {
            base = flesh;
            // These flesh values are compared exactly, so any other flesh value falls through to
            // the plain flesh tone.
            if (flesh == MAGMA_INSIDE) base = magmaVoxel(i, j, k, gi);
            else if (flesh == DIAMOND_FORM_INSIDE || flesh == STONE_FORM_INSIDE
                    || flesh == SAND_FORM_INSIDE || flesh == IRON_FORM_INSIDE) base = formVoxel(flesh, i, j, k, gi);
            else if (flesh == GOLEM_INSIDE) {
                // Hashes the cell coordinates together with the grid index, so the speckle pattern
                // differs from grid to grid.
                int h = i * 92837111 ^ j * 689287499 ^ k * 283923481 ^ gi * 2654435;
                // h >>> 4 is never negative, so rm lies in 0..10: two of the eleven buckets take
                // the first tone, one takes the second, and the other eight keep flesh.
                int rm = Math.floorMod(h >>> 4, 11);
                base = rm <= 1 ? VINE : rm == 2 ? 0x8A8580 : flesh;
            }
        } else if (GoreMaterials.theme() != null) {
            // A theme paints its own interior palette.
            boolean core = !head && g.maxDepth() >= 1 && d == g.maxDepth();
            int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 2654435;
            // Theme colors get a narrower jitter of 0.94 to 1.04. They return directly, so they
            // skip the wider jitter at the end.
            return shade(GoreMaterials.pulp(flesh, i, j, k, gi, core),
                    0.94F + ((h >>> 8) & 0xFF) / 255f * 0.10F);
        } else if (head && !g.secondary) { // head interior
            // Head grids that are not secondary: depth 2 or more with a nonzero organKind
            // delegates to Organs.headInside. Otherwise depth 0 is flesh, depth 1 is bone, and
            // anything deeper gets a fixed tone.
            if (d >= 2 && g.organKind != 0) return Organs.headInside(i, j, k, g.organKind);
            base = d == 0 ? flesh : d == 1 ? boneOf(g, flesh) : BRAIN;
        } else {
            // Any nonzero organ code at this flat index beats bone and tissue, and it returns
            // without the shared jitter.
            if (!head && organAt(g, (i * g.ny + j) * g.nz + k) != 0) {
                return Organs.color(organAt(g, (i * g.ny + j) * g.nz + k), g.organKind == 2, g.boneColor);
            }
            if (!head && g.inCore(i, j, k)) base = boneOf(g, flesh);             // bone in the core
            else base = d == 0 ? flesh : shade(flesh, 0.78f);                   // surface or darker tissue
        }
        int h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 0x9E3779B1 * 0 + (gi * 2654435 ^ 0) * 0 + 0;
        h = i * 73856093 ^ j * 19349663 ^ k * 83492791 ^ gi * 2654435;
        // (h >>> 8) & 0xFF is in 0..255, so f spans 0.86 to 1.10. For example, 128 gives 0.86 +
        // 0.502 × 0.24 ≈ 0.98. Factors above 1 brighten the tone, and shade clamps each channel.
        float f = 0.86f + ((h >>> 8) & 0xFF) / 255f * 0.24f;
        return shade(base, f);
    }

    /** The grid's bone color when set, otherwise a default ivory. */
    static int boneTone(Grid g) { return g.boneColor >= 0 ? g.boneColor : 0xE6DECB; }

    /** The grid's bone color when set, otherwise a darkened flesh tone. */
    private static int boneOf(Grid g, int flesh) { return g.boneColor >= 0 ? g.boneColor : shade(flesh, 0.62f); }

    /**
     * Scales each 8-bit channel on its own, truncates toward zero and caps at 255. Bits above the
     * low 24 are dropped. Example: shade(0x808080, 0.5f) is 0x404040, while 0xC0 × 2 = 384 caps to
     * 255.
     */
    static int shade(int rgb, float f) {
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int gr = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return r << 16 | gr << 8 | b;
    }

    /** One axis-aligned face of the box {@code mn..mx}, optionally mapped into part space. */
    private static Quad face(Grid g, Vector3f mn, Vector3f mx, int axis, int sign,
                             @Nullable CubeGeo.Face source, boolean mapUv, int layer, boolean intoPart) {
        // The face plane sits at the box's min along the axis for the negative side and at its max
        // for the positive side.
        float w = sign < 0 ? mn.get(axis) : mx.get(axis);
        // The other two axes in cyclic order, e.g. axis 1 gives a1 = 2 and a2 = 0.
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        // Corners run (min,min), (max,min), (max,max), (min,max) in (a1, a2), a loop around the
        // rectangle. The order is the same for either sign.
        float[][] uv = {{mn.get(a1), mn.get(a2)}, {mx.get(a1), mn.get(a2)}, {mx.get(a1), mx.get(a2)}, {mn.get(a1), mx.get(a2)}};
        Vector3f[] corners = new Vector3f[4];
        float[] us = new float[4], vs = new float[4];
        for (int c = 0; c < 4; c++) {
            Vector3f p = new Vector3f();
            p.setComponent(axis, w);
            p.setComponent(a1, uv[c][0]);
            p.setComponent(a2, uv[c][1]);
            // UVs are sampled at the cube-space point before it is mapped into part space. Without
            // mapping, us and vs stay at zero.
            if (mapUv && source != null) {
                float[] t = source.uvAt(p);
                us[c] = t[0];
                vs[c] = t[1];
            }
            corners[c] = intoPart ? g.cube.cubeToPart().transformPosition(p) : p;
        }
        Vector3f n = new Vector3f(axis == 0 ? sign : 0, axis == 1 ? sign : 0, axis == 2 ? sign : 0);
        // Only the linear part of cubeToPart acts on a direction, and normalize brings the result
        // back to unit length.
        if (intoPart) g.cube.cubeToPart().transformDirection(n).normalize();
        // The skin flag is simply mapUv, and the layer argument goes into the color slot.
        return new Quad(corners, us, vs, n, mapUv, layer);
    }

    /** The source face whose normal best matches an axis direction (null if none near). */
    @Nullable
    public static CubeGeo.Face findFace(CubeGeo cube, int axis, int sign) {
        CubeGeo.Face best = null;
        // A face qualifies only if its normal's component along the signed axis exceeds 0.5. The
        // comparison is strict, so on a tie the first face found wins.
        float bestDot = 0.5f;
        for (CubeGeo.Face f : cube.faces()) {
            // Multiplying by sign makes a −1 request look for normals that point negative.
            float d = f.normal().get(axis) * sign;
            if (d > bestDot) {
                bestDot = d;
                best = f;
            }
        }
        return best;
    }

    /** A rectangular cell block in ONE grid. */
    public record Chunk(Grid grid, int i0, int j0, int k0, int i1, int j1, int k1) {
        public Vector3f min() { return grid.cellMin(i0, j0, k0, new Vector3f()); }

        /**
         * Indices are inclusive, so the far corner is the min corner of the cell one past i1, j1,
         * k1.
         */
        public Vector3f max() { return grid.cellMin(i1 + 1, j1 + 1, k1 + 1, new Vector3f()); }

        /** Which sides lie on the outside of the cube: −i, +i, −j, +j, −k, +k. */
        public boolean[] outer() {
            // For a refined child grid, whether a side is outer is decided by offCube on the cell
            // just beyond the block on that side.
            if (grid.parent != null) {
                return new boolean[]{grid.offCube(i0 - 1, j0, k0), grid.offCube(i1 + 1, j0, k0),
                        grid.offCube(i0, j0 - 1, k0), grid.offCube(i0, j1 + 1, k0),
                        grid.offCube(i0, j0, k0 - 1), grid.offCube(i0, j0, k1 + 1)};
            }
            // For a top-level grid, a side is outer when the block touches that face of the grid.
            return new boolean[]{i0 == 0, i1 == grid.nx - 1, j0 == 0, j1 == grid.ny - 1,
                    k0 == 0, k1 == grid.nz - 1};
        }
    }

    /** Cluster removed cells into bounding boxes of growing block sizes (2..8), returning the
     *  first size yielding ≤ max chunks; otherwise evenly spaced picks of the last size. */
    public static List<Chunk> cluster(List<Removed> voxels, int max) {
        List<Chunk> chunks = new ArrayList<>();
        // An empty input or a max of zero or less gives an empty list.
        if (voxels.isEmpty() || max <= 0) return chunks;
        for (int size = 2; size <= 8; size++) {
            Map<Grid, Map<Long, int[]>> groups = new IdentityHashMap<>();
            for (var r : voxels) {
                // Packs the block coordinates into 20-bit fields. Cell indices come from grid
                // loops and are never negative. Example: size 2 turns cell (5, 3, 7) into block
                // (2, 1, 3).
                long key = (long) (r.i() / size) << 40 | (long) (r.j() / size) << 20 | (r.k() / size);
                int[] box = groups.computeIfAbsent(r.grid(), g -> new LinkedHashMap<>())
                        .computeIfAbsent(key, k -> new int[]{r.i(), r.j(), r.k(), r.i(), r.j(), r.k()});
                box[0] = Math.min(box[0], r.i());
                box[1] = Math.min(box[1], r.j());
                box[2] = Math.min(box[2], r.k());
                box[3] = Math.max(box[3], r.i());
                box[4] = Math.max(box[4], r.j());
                box[5] = Math.max(box[5], r.k());
            }
            // chunks is reused for every size, so after the loop it holds the size-8 result.
            chunks.clear();
            for (var e : groups.entrySet()) {
                for (int[] b : e.getValue().values()) {
                    chunks.add(new Chunk(e.getKey(), b[0], b[1], b[2], b[3], b[4], b[5]));
                }
            }
            if (chunks.size() <= max) return chunks;
        }
        // Every size overflowed: evenly spaced picks across the largest-size chunks.
        List<Chunk> sample = new ArrayList<>();
        // step is at least 1 here because chunks.size() > max. Example: 20 chunks with max 8 gives
        // step 2.5, which picks indices 0, 2, 5, 7, 10, 12, 15 and 17.
        double step = (double) chunks.size() / max;
        for (int n = 0; n < max; n++) sample.add(chunks.get((int) (n * step)));
        return sample;
    }

    /** A set of face-connected removed cells inside ONE grid, with their bounding box. */
    public record Piece(Grid grid, List<int[]> voxels, int i0, int j0, int k0, int i1, int j1, int k1) {
        public Vector3f min() { return grid.cellMin(i0, j0, k0, new Vector3f()); }

        public Vector3f max() { return grid.cellMin(i1 + 1, j1 + 1, k1 + 1, new Vector3f()); }

        /** Weight in coarse cells, so pieces of refined grids compare with unrefined ones. */
        public float weight() { return grid.parent == null ? voxels.size() : (float) voxels.size() / grid.fineCube(); }
    }

    /** Whether a surface point on a given side of a cube is shown. */
    public interface Surface {
        boolean shows(int axis, int sign, Vector3f partPoint);
    }

    /** Removed cells grouped into blocks of growing size (3..12), each block split into
     *  face-connected components; returns the first size yielding ≤ max pieces, otherwise the
     *  max largest pieces of the last size. */
    public static List<Piece> pieces(List<Removed> voxels, int max) {
        List<Piece> out = new ArrayList<>();
        if (voxels.isEmpty() || max <= 0) return out;
        // One block can split into several components, so the piece count can exceed the block
        // count.
        for (int size = 3; size <= 12; size++) {
            out.clear();
            Map<Grid, Map<Long, List<int[]>>> groups = new IdentityHashMap<>();
            for (var r : voxels) {
                long key = (long) (r.i() / size) << 40 | (long) (r.j() / size) << 20 | (r.k() / size);
                groups.computeIfAbsent(r.grid(), g -> new LinkedHashMap<>())
                        .computeIfAbsent(key, k -> new ArrayList<>())
                        .add(new int[]{r.i(), r.j(), r.k()});
            }
            for (var e : groups.entrySet()) {
                for (List<int[]> cell : e.getValue().values()) {
                    for (List<int[]> part : components(cell)) out.add(piece(e.getKey(), part));
                }
            }
            if (out.size() <= max) {
                return out;
            }
        }
        // List.sort is stable, so equally sized pieces keep their order. Copying the subList
        // detaches the result from out.
        out.sort((a, b) -> Integer.compare(b.voxels().size(), a.voxels().size()));
        return new ArrayList<>(out.subList(0, max));
    }

    /** Like {@link #pieces}, but any piece that followed the cut is broken up again into
     *  smaller pieces; at most {@code max} are kept, largest first. */
    public static List<Piece> chips(List<Removed> voxels, int max) {
        List<Piece> out = new ArrayList<>();
        // Pieces that follow the cut are split again with no limit, and that call returns at block
        // size 3 because any count fits. The total can therefore exceed max before the trim below.
        for (Piece p : pieces(voxels, max)) {
            if (!followsTheCut(p)) {
                out.add(p);
                continue;
            }
            List<Removed> bits = new ArrayList<>(p.voxels().size());
            for (int[] c : p.voxels()) bits.add(new Removed(p.grid(), c[0], c[1], c[2]));
            out.addAll(pieces(bits, Integer.MAX_VALUE));
        }
        if (out.size() > max) {
            out.sort((a, b) -> Integer.compare(b.voxels().size(), a.voxels().size()));
            // Reached only when out holds more than max pieces, largest kept first.
            return new ArrayList<>(out.subList(0, Math.max(0, max)));
        }
        return out;
    }

    /** A piece at least 5 cells long that is a thin strip, a one-cell-thin slab, or fills less
     *  than 30% of its bounding box. */
    static boolean followsTheCut(Piece p) {
        // After sorting, size[0] is the thinnest extent and size[2] the longest.
        int[] size = {p.i1() - p.i0() + 1, p.j1() - p.j0() + 1, p.k1() - p.k0() + 1};
        java.util.Arrays.sort(size);
        if (size[2] < 5) return false;
        boolean line = size[0] <= 2 && size[1] <= 2;
        // Example: a 6×3×3 box has 54 cells, so 16 cells or fewer (below 16.2) make it sparse.
        return line || size[0] <= 1 || p.voxels().size() < 0.3 * size[0] * size[1] * size[2];
    }

    /**
     * components never yields an empty list, so the sentinel bounds are always replaced.
     */
    private static Piece piece(Grid g, List<int[]> v) {
        int i0 = Integer.MAX_VALUE, j0 = Integer.MAX_VALUE, k0 = Integer.MAX_VALUE;
        int i1 = -1, j1 = -1, k1 = -1;
        for (int[] c : v) {
            i0 = Math.min(i0, c[0]);
            j0 = Math.min(j0, c[1]);
            k0 = Math.min(k0, c[2]);
            i1 = Math.max(i1, c[0]);
            j1 = Math.max(j1, c[1]);
            k1 = Math.max(k1, c[2]);
        }
        return new Piece(g, v, i0, j0, k0, i1, j1, k1);
    }

    /**
     * Uses the same 20-bit packing as the block keys, but on cell coordinates.
     */
    private static long key(int i, int j, int k) { return (long) i << 40 | (long) j << 20 | k; }

    /** Face-connected components in first-seen order, each in breadth-first order. */
    private static List<List<int[]>> components(List<int[]> cells) {
        // Removing a cell from left as soon as it is queued puts it in exactly one component,
        // queued once. The LinkedHashMap gives first-seen start cells.
        Map<Long, int[]> left = new LinkedHashMap<>();
        for (int[] c : cells) left.put(key(c[0], c[1], c[2]), c);
        List<List<int[]>> out = new ArrayList<>();
        while (!left.isEmpty()) {
            int[] start = left.values().iterator().next();
            left.remove(key(start[0], start[1], start[2]));
            List<int[]> comp = new ArrayList<>();
            ArrayDeque<int[]> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                int[] c = queue.poll();
                comp.add(c);
                for (int[] ax : AXES) {
                    int ni = c[0] + (ax[0] == 0 ? ax[1] : 0);
                    int nj = c[1] + (ax[0] == 1 ? ax[1] : 0);
                    int nk = c[2] + (ax[0] == 2 ? ax[1] : 0);
                    int[] n = left.remove(key(ni, nj, nk));
                    if (n != null) queue.add(n);
                }
            }
            out.add(comp);
        }
        return out;
    }

    /** The piece's visible surface as one greedy mesh in cube space. */
    public static List<Quad> pieceMesh(Piece p, boolean layered, boolean head, int flesh) {
        // The solidity test passed to greedy is true only for this piece's cells.
        java.util.Set<Long> in = new java.util.HashSet<>();
        for (int[] c : p.voxels()) in.add(key(c[0], c[1], c[2]));
        Grid g = p.grid();
        List<Quad> out = new ArrayList<>();
        greedy(g, new int[]{p.i0(), p.j0(), p.k0()}, new int[]{p.i1(), p.j1(), p.k1()},
                (i, j, k) -> in.contains(key(i, j, k)),
                // Packed look: bit 0 = solid, bit 1 = skin, bits 2.. = color.
                (i, j, k, axis, sign, outside, source) -> {
                    // idx addresses the piece's own grid, which holds fine cells when the grid is
                    // refined.
                    int idx = (i * g.ny + j) * g.nz + k;
                    // Material tones read the coarse (parent) grid's cells.
                    Grid mg = g.parent != null ? g.parent : g;
                    // Maps a fine index to its parent cell. Example: f = 4, ox = 10, i = 7 gives
                    // 10 + 1 = 11.
                    int mi = g.parent != null ? g.ox + i / g.f : i,
                            mj = g.parent != null ? g.oy + j / g.f : j,
                            mk = g.parent != null ? g.oz + k / g.f : k;
                    // Bone cells never get the skin bit. Code 2 gets a fixed dark tone, and other
                    // codes get the bone tone jittered by 0.72 to 1.02 with bit 24 set.
                    if (g.bone[idx] != 0) {
                        int h = mi * 73856093 ^ mj * 19349663 ^ mk * 83492791;
                        int bone = (g.bone[idx] == 2 ? 0x1E1612
                                : shade(boneTone(g), 0.72f + ((h >>> 8) & 0xFF) / 255f * 0.30f)) | BONE_FLAG;
                        return 1L | (long) (bone & 0x3FFFFFF) << 2;
                    }
                    // A face is skin only when it has a source face and it is outer, or the grid
                    // is cloth, or the flesh is unlayered and showsInside is false for it.
                    boolean skin = source != null && (outside || g.cloth || (!layered && !showsInside(flesh)));
                    // Cells with charred value 1 take charVoxel instead of material. Both read
                    // parent coordinates and pass grid index 0, so the hash jitter does not vary
                    // with the grid.
                    int color = skin ? 0xFFFFFF : (g.charred[idx] == 1 ? charVoxel(mi, mj, mk, 0, false) : material(mg, mi, mj, mk, 0, head, flesh, layered));
                    // Bit 0 marks the face solid, bit 1 marks skin, and the color is masked to 26
                    // bits and shifted up by 2.
                    return 1L | (skin ? 2L : 0L) | (long) (color & 0x3FFFFFF) << 2;
                }, false, out);
        return out;
    }

    /** Keeps only the surface cells that {@code keep} approves; everything deeper is cleared. */
    public void shell(Predicate<Removed> keep) {
        unrefine();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        // A cell survives only at depth 0 with keep's approval. Because ||
                        // short-circuits, keep is never called for deeper cells.
                        if (g.depth(i, j, k) >= 1 || !keep.test(new Removed(g, i, j, k))) {
                            g.solid[(i * g.ny + j) * g.nz + k] = 0;
                        }
                    }
                }
            }
        }
    }

    /** Whether the cell lies on a side of its cube that the surface shows. */
    public static boolean showsOn(Removed v, Surface surface) {
        Grid g = v.grid();
        // The cell's center in cube space.
        Vector3f c = g.cellMin(v.i(), v.j(), v.k(), new Vector3f())
                .add(g.cell.x * 0.5f, g.cell.y * 0.5f, g.cell.z * 0.5f);
        int[] at = {v.i(), v.j(), v.k()};
        int[] n = {g.nx, g.ny, g.nz};
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                // Only cells in the grid's boundary layer on this side are tested; interior cells
                // end with false. Example: with nx = 8, i = 0 tests −x and i = 7 tests +x.
                if (at[axis] != (sign < 0 ? 0 : n[axis] - 1)) continue;
                Vector3f p = new Vector3f(c); // project onto the face plane
                p.setComponent(axis, sign < 0 ? g.cube.min().get(axis) : g.cube.max().get(axis));
                if (surface.shows(axis, sign, p)) return true;
            }
        }
        return false;
    }

    /** Marks the given cubes as cloth and hollows them out. */
    public void skinOnly(boolean[] cubes) {
        unrefine();
        // Mask entries past the last grid, and grids past the mask, are ignored.
        for (int n = 0; n < Math.min(cubes.length, grids.size()); n++) {
            if (cubes[n]) {
                grids.get(n).cloth = true;
                grids.get(n).hollow();
            }
        }
    }

    /**
     * With soaks off, no wound levels are copied and no rims are added.
     */
    public void coverOver(VoxelCarver body) { coverOver(body, false); }

    /** Turns every grid into a hollow cloth shell and clears the cells that lie over no solid
     *  cell of {@code body}; with {@code soaks}, kept cells take on the wound level beneath them
     *  and cells around torn spots get bloodied rims. */
    public void coverOver(VoxelCarver body, boolean soaks) {
        unrefine();
        Vector3f p = new Vector3f();
        Vector3f q = new Vector3f();
        for (Grid g : grids) {
            g.cloth = true;
            g.hollow();
            // The torn mask is allocated only when soaks is on. It marks cells cleared because
            // nothing solid lies beneath them.
            boolean[] torn = soaks ? new boolean[g.nx * g.ny * g.nz] : null;
            boolean anyTorn = false;
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        if (!g.isSolid(i, j, k)) continue;
                        int idx = (i * g.ny + j) * g.nz + k;
                        // under returns −1 when the body cell beneath this cell's part-space
                        // center is empty. Otherwise it returns that cell's wound code.
                        int under = under(body, g.centerInPart(i, j, k, p), q);
                        if (under < 0) {
                            g.clear(i, j, k);
                            if (torn != null) {
                                torn[idx] = true;
                                anyTorn = true;
                            }
                        } else if (soaks) {
                            byte soaked = soakedFrom(under);
                            // Soaking only ever raises a cell's wound level, never lowers it.
                            if (soaked > g.wound[idx]) g.wound[idx] = soaked;
                        }
                    }
                }
            }
            // Rims run after the whole grid is classified, so the torn mask is complete.
            if (anyTorn) bloodyRims(g, torn);
        }
    }

    /** The soak level a body wound code leaves on cloth above it. */
    static byte soakedFrom(int wound) {
        // Codes 1 and 6 give 1, codes 2 to 5 give 2, and any other code, 0 included, gives 0.
        return switch (wound) {
            case 1, 6 -> 1;
            case 2, 3, 4, 5 -> 2;
            default -> 0;
        };
    }

    /** Raises the wound level of solid cells near torn cells: 2 within one cell, 1 at two. */
    private static void bloodyRims(Grid g, boolean[] torn) {
        for (int i = 0; i < g.nx; i++) {
            for (int j = 0; j < g.ny; j++) {
                for (int k = 0; k < g.nz; k++) {
                    if (!g.isSolid(i, j, k)) continue;
                    // Torn cells are already cleared and so skipped, which makes 1 the smallest
                    // distance possible. The outer loops stop once a distance of 1 is found.
                    int near = 3; // Chebyshev distance to the nearest torn cell, capped
                    for (int di = -2; di <= 2 && near > 1; di++) {
                        for (int dj = -2; dj <= 2 && near > 1; dj++) {
                            for (int dk = -2; dk <= 2; dk++) {
                                int a = i + di, b = j + dj, c = k + dk;
                                if (g.in(a, b, c) && torn[(a * g.ny + b) * g.nz + c]) {
                                    // Chebyshev distance is the largest absolute offset. For
                                    // example, (2, 1, 0) gives 2.
                                    near = Math.min(near, Math.max(Math.abs(di), Math.max(Math.abs(dj), Math.abs(dk))));
                                }
                            }
                        }
                    }
                    int idx = (i * g.ny + j) * g.nz + k;
                    // near 1 gives level 2, near 2 gives level 1, and near 3 (no torn cell within
                    // two) gives 0.
                    byte level = (byte) (near <= 1 ? 2 : near == 2 ? 1 : 0);
                    if (level > g.wound[idx]) g.wound[idx] = level;
                }
            }
        }
    }

    /** The wound level stored for a cell of the given grid. */
    public int soaked(Grid g, int i, int j, int k) { return g.wound[(i * g.ny + j) * g.nz + k]; }

    /** Classifies a part-space point against a body: −1 when the cell under it (in the nearest
     *  cube, or its refined child grid) is empty, otherwise that cell's wound code.
     *  {@code scratch} holds the transform output. */
    static int under(VoxelCarver body, Vector3f inPart, Vector3f scratch) {
        // Picks the top-level cube nearest the point by squared distance to its box; a point
        // inside a box has distance 0. The comparison is strict, so on a tie the earlier grid
        // wins.
        Grid best = null;
        float bestD = Float.MAX_VALUE;
        int bi = 0, bj = 0, bk = 0; // best's cell under the query point
        for (Grid b : body.grids) {
            if (b.parent != null) continue; // only top-level grids
            b.partToCube.transformPosition(inPart, scratch);
            Vector3f mn = b.cube.min();
            Vector3f mx = b.cube.max();
            // Clamping each coordinate into the box gives the closest point of the box.
            float cx = Math.max(mn.x, Math.min(mx.x, scratch.x));
            float cy = Math.max(mn.y, Math.min(mx.y, scratch.y));
            float cz = Math.max(mn.z, Math.min(mx.z, scratch.z));
            float d = (cx - scratch.x) * (cx - scratch.x) + (cy - scratch.y) * (cy - scratch.y)
                    + (cz - scratch.z) * (cz - scratch.z);
            if (d < bestD) {
                bestD = d;
                best = b;
                // the cell of the point clamped into the cube
                bi = Math.max(0, Math.min(b.nx - 1, (int) Math.floor((cx - mn.x) / b.cell.x)));
                bj = Math.max(0, Math.min(b.ny - 1, (int) Math.floor((cy - mn.y) / b.cell.y)));
                bk = Math.max(0, Math.min(b.nz - 1, (int) Math.floor((cz - mn.z) / b.cell.z)));
            }
        }
        // A split coarse cell is sampled through the fine grid recorded in fineOwner.
        if (best != null && best.split(bi, bj, bk)) {
            // The cell is refined: sample the owning fine grid, kept within the coarse cell.
            Grid t = best.fineOwner[(bi * best.ny + bj) * best.nz + bk];
            t.partToCube.transformPosition(inPart, scratch);
            Vector3f mn = t.cube.min();
            int ti = Math.max(0, Math.min(t.nx - 1, (int) Math.floor((scratch.x - mn.x) / t.cell.x)));
            int tj = Math.max(0, Math.min(t.ny - 1, (int) Math.floor((scratch.y - mn.y) / t.cell.y)));
            int tk = Math.max(0, Math.min(t.nz - 1, (int) Math.floor((scratch.z - mn.z) / t.cell.z)));
            // Keeps the fine index inside the f cells covered by the coarse cell. Example: f = 2,
            // bi = 5, ox = 3 gives 4..5.
            ti = Math.max((bi - t.ox) * t.f, Math.min((bi - t.ox + 1) * t.f - 1, ti));
            tj = Math.max((bj - t.oy) * t.f, Math.min((bj - t.oy + 1) * t.f - 1, tj));
            tk = Math.max((bk - t.oz) * t.f, Math.min((bk - t.oz + 1) * t.f - 1, tk));
            return t.isSolid(ti, tj, tk) ? (int) t.wound[(ti * t.ny + tj) * t.nz + tk] : -1;
        }
        // With no top-level grids, best stays null and the result is −1.
        return best != null && best.isSolid(bi, bj, bk) ? (int) best.wound[(bi * best.ny + bj) * best.nz + bk] : -1;
    }

    /** Remove every carvable cell satisfying the predicate; return them. */
    public List<Removed> removeWhere(Predicate<Removed> which) {
        List<Removed> out = new ArrayList<>();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) {
                        // Cells are cleared during the scan, so when the predicate runs on a later
                        // cell, the earlier removals are already visible.
                        if (!g.carvable(i, j, k)) continue;
                        Removed r = new Removed(g, i, j, k);
                        if (which.test(r)) {
                            g.clear(i, j, k);
                            out.add(r);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Every still-carvable cell. */
    public List<Removed> remaining() {
        // Uses the same order as removeWhere: grid order, then i, j and k.
        List<Removed> left = new ArrayList<>();
        for (Grid g : grids) {
            for (int i = 0; i < g.nx; i++) {
                for (int j = 0; j < g.ny; j++) {
                    for (int k = 0; k < g.nz; k++) if (g.carvable(i, j, k)) left.add(new Removed(g, i, j, k));
                }
            }
        }
        return left;
    }

    /*
     * Cuts a set of voxel grids, made of base grids plus refinement tiles whose parent is a base grid,
     * into connected pieces and detaches the pieces that carving has cut off. Every cell of every grid
     * gets a global id: grids are laid end to end in list order, and each grid is indexed row-major as
     * (i * ny + j) * nz + k. From those ids it builds an adjacency graph and labels its components by
     * breadth-first search. Without tiles the graph uses face neighbours and cross-grid links; once
     * tiles exist, tile cells stand in for the base cells they cover. dropIslands, pieceCount and
     * unsever work on the graph of solid cells, while dropIslands also uses the cached labels of the
     * uncarved shape; jointPieces assigns points to the resulting islands.
     */

  /**
   * Which of the six faces (-x, +x, -y, +y, -z, +z) of a removed voxel lie on the outside of its cube.
   */
  public static boolean[] outerFaces(Removed r) {
    // Tiles test each neighbour with offCube, so a face is outer where the neighbour is off the
    // cube. Base grids only check whether the index sits on the first or last layer of its axis.
    // Example: with nx = 8, i = 7 gives +x true.
    Grid g = r.grid();
    if (g.parent != null) {
      int i = r.i();
      int j = r.j();
      int k = r.k();
      return new boolean[] {g.offCube(i - 1, j, k), g.offCube(i + 1, j, k), g.offCube(i, j - 1, k),
          g.offCube(i, j + 1, k), g.offCube(i, j, k - 1), g.offCube(i, j, k + 1)};
    }
    return new boolean[] {r.i() == 0, r.i() == g.nx - 1, r.j() == 0, r.j() == g.ny - 1, r.k() == 0,
        r.k() == g.nz - 1};
  }

  /**
   * Prefix sums of cell counts. Example: grids of 2x3x4 and 4x4x4 give {0, 24, 88}, so the second
   * grid's ids run from 24 to 87.
   */
  private int[] offsets() {
    if (offsets == null) {
      int[] o = new int[grids.size() + 1];
      for (int n = 0; n < grids.size(); n++) {
        Grid g = grids.get(n);
        o[n + 1] = o[n] + g.nx * g.ny * g.nz;
      }
      offsets = o;
    }
    return offsets;
  }

  /**
   * Example: for the second grid above (ny = 4, nz = 4), cell (1, 2, 3) gets 24 + (1 * 4 + 2) * 4
   * + 3 = 51. The grid is found with indexOf.
   */
  private int gid(Removed r) {
    Grid g = r.grid();
    return offsets()[grids.indexOf(g)] + (r.i() * g.ny + r.j()) * g.nz + r.k();
  }

  /**
   * Linear scan over the offsets; an id past the total falls into the last grid. Example with {0,
   * 24, 88}: id 30 stops at n = 1 because 30 is below 88.
   */
  private int gridOf(int id) {
    int[] o = offsets();
    int n = 0;
    while (n + 1 < grids.size() && id >= o[n + 1]) {
      n++;
    }
    return n;
  }

  private boolean solidAt(int id) {
    int n = gridOf(id);
    return grids.get(n).solid[id - offsets()[n]] != 0;
  }

  /**
   * Inverts the row-major index. Example with ny = 4, nz = 4, idx = 27: i = 27 / 16 = 1, j = 27 /
   * 4 % 4 = 2, k = 27 % 4 = 3.
   */
  private Removed voxel(int id) {
    int n = gridOf(id);
    Grid g = grids.get(n);
    int idx = id - offsets()[n];
    return new Removed(g, idx / (g.ny * g.nz), idx / g.nz % g.ny, idx % g.nz);
  }

  /**
   * Adjacency between voxels of different base grids whose part-space boxes touch: each surface
   * voxel probes its centre and the six points just past its faces in the other grid.
   */
  private int[][] links() {
    if (links != null) {
      return links;
    }
    int[] o = offsets();
    int[][] out = new int[o[grids.size()]][];
    // A single grid has no partner, so every entry stays null.
    if (grids.size() > 1) {
      Map<Integer, Set<Integer>> found = new HashMap<>();
      float[][] boxes = new float[grids.size()][];
      for (int n = 0; n < grids.size(); n++) {
        boxes[n] = partBox(grids.get(n));
      }
      Vector3f p = new Vector3f();
      for (int a = 0; a < grids.size(); a++) {
        Grid ga = grids.get(a);
        for (int b = 0; b < grids.size(); b++) {
          // Only base grids are linked, and only pairs whose part-space boxes come within 0.0625
          // of each other. Each pair is visited in both orders, so both grids probe each other.
          if (a != b && ga.parent == null && grids.get(b).parent == null
              && touch(boxes[a], boxes[b], 0.0625F)) {
            Grid gb = grids.get(b);
            for (int i = 0; i < ga.nx; i++) {
              for (int j = 0; j < ga.ny; j++) {
                for (int k = 0; k < ga.nz; k++) {
                  // Only cells with depth zero or less probe the other grid.
                  if (ga.depth(i, j, k) <= 0) {
                    int idA = o[a] + (i * ga.ny + j) * ga.nz + k;
                    for (int s = 0; s < 7; s++) {
                      // p is rebuilt as the cell centre for each sample because the transforms
                      // below overwrite it in place. Sample 0 is the centre; samples 1 to 6 move
                      // it 0.51 cell along axis (s - 1) / 2, negative for odd s, so s = 3 probes
                      // just past the -y face.
                      ga.cellMin(i, j, k, p).add(ga.cell.x * 0.5F, ga.cell.y * 0.5F, ga.cell.z * 0.5F);
                      if (s > 0) {
                        int axis = (s - 1) / 2;
                        p.setComponent(axis,
                            p.get(axis) + ga.cell.get(axis) * ((s & 1) == 1 ? -0.51F : 0.51F));
                      }
                      // Goes from grid a's cube space to part space, then into grid b's cube
                      // space, where cellIndex finds the containing cell.
                      ga.cube.cubeToPart().transformPosition(p);
                      gb.partToCube.transformPosition(p);
                      int bi = cellIndex(gb, p, 0);
                      int bj = cellIndex(gb, p, 1);
                      int bk = cellIndex(gb, p, 2);
                      // A sample outside grid b on any axis gives -1 there and adds no link.
                      if (bi >= 0 && bj >= 0 && bk >= 0) {
                        int idB = o[b] + (bi * gb.ny + bj) * gb.nz + bk;
                        // Links are stored in both directions; the sets drop repeats and keep
                        // insertion order.
                        found.computeIfAbsent(idA, x -> new LinkedHashSet<>()).add(idB);
                        found.computeIfAbsent(idB, x -> new LinkedHashSet<>()).add(idA);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      for (Map.Entry<Integer, Set<Integer>> e : found.entrySet()) {
        out[e.getKey()] = e.getValue().stream().mapToInt(Integer::intValue).toArray();
      }
    }
    links = out;
    return out;
  }

  /** Cell index of a cube-space point along one axis, or -1 outside the grid. */
  private static int cellIndex(Grid g, Vector3f p, int axis) {
    // Example: cube min 0, cell size 0.25 and point 0.6 give rel 2.4 and index 2; with n = 2 that
    // index is out of range and -1 is returned.
    float rel = (p.get(axis) - g.cube.min().get(axis)) / g.cell.get(axis);
    int n = axis == 0 ? g.nx : axis == 1 ? g.ny : g.nz;
    return !(rel < 0.0F) && !(rel >= n) ? (int) rel : -1;
  }

  /** Part-space bounding box of a grid's cube as {minX, minY, minZ, maxX, maxY, maxZ}. */
  private static float[] partBox(Grid g) {
    // Starts inverted so the first corner sets both bounds.
    float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
        -Float.MAX_VALUE};
    Vector3f c = new Vector3f();
    // Bits 0, 1 and 2 of corner choose min or max on x, y and z, so all eight corners are
    // transformed. The result is axis-aligned in part space even when the cube is rotated.
    for (int corner = 0; corner < 8; corner++) {
      c.set((corner & 1) == 0 ? g.cube.min().x : g.cube.max().x,
          (corner & 2) == 0 ? g.cube.min().y : g.cube.max().y,
          (corner & 4) == 0 ? g.cube.min().z : g.cube.max().z);
      g.cube.cubeToPart().transformPosition(c);
      for (int a = 0; a < 3; a++) {
        b[a] = Math.min(b[a], c.get(a));
        b[a + 3] = Math.max(b[a + 3], c.get(a));
      }
    }
    return b;
  }

  /** Whether the point is farther than {@code r} from the grid's part-space box. */
  private static boolean beyond(Grid g, Vector3f p, float r) {
    // An r at or above the threshold, or a non-finite point, always reports false.
    if (r < 8.5070587E37F && p.isFinite()) {
      float[] b = partBox(g);
      // Per-axis distance outside the box, zero when inside on that axis. Example: a box from 0 to
      // 1 on each axis and p = (2, 0.5, 0.5) give a squared distance of 1, which is beyond r =
      // 0.9. The small scale and offset on r squared keep points lying on the radius from counting
      // as beyond.
      float dx = Math.max(0.0F, Math.max(b[0] - p.x, p.x - b[3]));
      float dy = Math.max(0.0F, Math.max(b[1] - p.y, p.y - b[4]));
      float dz = Math.max(0.0F, Math.max(b[2] - p.z, p.z - b[5]));
      return dx * dx + dy * dy + dz * dz > r * r * 1.0001F + 1e-08F;
    }
    return false;
  }

  /**
   * Boxes touch when their ranges overlap on all three axes after widening by slack. Example: if a
   * ends at 1.0 and b starts at 1.05 on x, then with slack 0.0625, 1.05 is not above 1.0625 and
   * that axis passes.
   */
  private static boolean touch(float[] a, float[] b, float slack) {
    for (int n = 0; n < 3; n++) {
      if (a[n] > b[n + 3] + slack || b[n] > a[n + 3] + slack) {
        return false;
      }
    }
    return true;
  }

  /**
   * Voxel adjacency graph: {@code ids} maps vertex to global id, {@code local} maps global id to
   * vertex (-1 when not in the graph).
   */
  private record Graph(int[] ids, int[][] nbr, int[] local) {
    int size() {
      return ids.length;
    }
  }

  private Graph graph() {
    return graph(false);
  }

  /** Graph of the solid voxels, or of every voxel when {@code whole}. */
  private Graph graph(boolean whole) {
    // Once tileCount is positive, the tiled graph is used instead.
    if (tileCount() > 0) {
      return tiledGraph(whole);
    }
    int[] o = offsets();
    int[][] cross = links();
    int[] local = new int[o[grids.size()]];
    Arrays.fill(local, -1);
    // Vertices are numbered in global id order, so local and ids are inverse maps.
    int n = 0;
    for (int gi = 0; gi < grids.size(); gi++) {
      Grid g = grids.get(gi);
      for (int idx = 0; idx < g.solid.length; idx++) {
        if (whole || g.solid[idx] != 0) {
          local[o[gi] + idx] = n++;
        }
      }
    }
    int[] ids = new int[n];
    int[][] nbr = new int[n][];
    // Up to 64 neighbours per vertex are kept: at most six from faces, the rest from cross-grid
    // links. Links beyond that are dropped.
    int[] scratch = new int[64];
    for (int gi = 0; gi < grids.size(); gi++) {
      Grid g = grids.get(gi);
      for (int i = 0; i < g.nx; i++) {
        for (int j = 0; j < g.ny; j++) {
          for (int k = 0; k < g.nz; k++) {
            int id = o[gi] + (i * g.ny + j) * g.nz + k;
            int v = local[id];
            if (v >= 0) {
              ids[v] = id;
              int count = 0;
              for (int[] ax : AXES) {
                int ni = i + (ax[0] == 0 ? ax[1] : 0);
                int nj = j + (ax[0] == 1 ? ax[1] : 0);
                int nk = k + (ax[0] == 2 ? ax[1] : 0);
                // A face neighbour counts only when it lies inside the same grid and is also in
                // the graph.
                if (g.in(ni, nj, nk) && local[o[gi] + (ni * g.ny + nj) * g.nz + nk] >= 0) {
                  scratch[count++] = local[o[gi] + (ni * g.ny + nj) * g.nz + nk];
                }
              }
              if (cross[id] != null) {
                for (int other : cross[id]) {
                  if (local[other] >= 0 && count < scratch.length) {
                    scratch[count++] = local[other];
                  }
                }
              }
              nbr[v] = Arrays.copyOf(scratch, count);
            }
          }
        }
      }
    }
    return new Graph(ids, nbr, local);
  }

  /**
   * Graph over base grids and their refinement tiles; base cells covered by a tile are left out
   * unless {@code whole}, and their neighbours connect to the tile's cells instead.
   */
  private Graph tiledGraph(boolean whole) {
    int[] o = offsets();
    int[][] cross = links();
    int[] local = new int[o[grids.size()]];
    Arrays.fill(local, -1);
    Map<Grid, Integer> index = new IdentityHashMap<>();
    int n = 0;
    for (int gi = 0; gi < grids.size(); gi++) {
      Grid g = grids.get(gi);
      index.put(g, gi);
      // slot records each grid's list position. facing, across and nearestFine read it for tiles,
      // so it must be set for every grid before the edge pass below.
      g.slot = gi;
      for (int idx = 0; idx < g.solid.length; idx++) {
        // Unless whole, a base cell covered by a tile is replaced by the tile's cells. Grids
        // without fineOwner never skip a solid cell.
        if (whole || g.solid[idx] != 0 && (g.fineOwner == null || g.fineOwner[idx] == null)) {
          local[o[gi] + idx] = n++;
        }
      }
    }
    int[] ids = new int[n];
    int[][] adj = new int[n][];
    int[] count = new int[n];
    Vector3f here = new Vector3f();
    for (int gi = 0; gi < grids.size(); gi++) {
      Grid g = grids.get(gi);
      for (int i = 0; i < g.nx; i++) {
        for (int j = 0; j < g.ny; j++) {
          for (int k = 0; k < g.nz; k++) {
            int id = o[gi] + (i * g.ny + j) * g.nz + k;
            int v = local[id];
            if (v >= 0) {
              ids[v] = id;
              for (int[] ax : AXES) {
                int ni = i + (ax[0] == 0 ? ax[1] : 0);
                int nj = j + (ax[0] == 1 ? ax[1] : 0);
                int nk = k + (ax[0] == 2 ? ax[1] : 0);
                if (g.parent == null) {
                  if (g.in(ni, nj, nk)) {
                    int u = local[o[gi] + (ni * g.ny + nj) * g.nz + nk];
                    if (u >= 0) {
                      // edge adds both directions, so same-grid face neighbours are joined only
                      // from the cell on the negative side, which handles each pair once.
                      if (ax[1] > 0) {
                        edge(adj, count, v, u);
                      }
                    } else if (!whole && g.split(ni, nj, nk)) {
                      facing(adj, count, v, g.fineOwner[(ni * g.ny + nj) * g.nz + nk], ni, nj, nk,
                          ax, local, o, index);
                    }
                  }
                } else if (g.in(ni, nj, nk) && local[o[gi] + (ni * g.ny + nj) * g.nz + nk] >= 0) {
                  if (ax[1] > 0) {
                    edge(adj, count, v, local[o[gi] + (ni * g.ny + nj) * g.nz + nk]);
                  }
                } else if (!g.offCube(ni, nj, nk)) {
                  int u = across(g, ni, nj, nk, whole, local, o, index);
                  if (u >= 0) {
                    edge(adj, count, v, u);
                  }
                }
              }
              // In the whole graph, covered base cells are vertices too, so each tile cell also
              // joins the base cell it refines.
              if (g.parent != null && whole) {
                int u = local[o[g.parent.slot] + g.parentIndex(i, j, k)];
                if (u >= 0) {
                  edge(adj, count, v, u);
                }
              }
              if (g.parent == null && cross[id] != null) {
                for (int other : cross[id]) {
                  int u = local[other];
                  // The linked base cell is not a vertex because a tile covers it, so the link
                  // goes to the tile cell nearest this cell's centre instead.
                  if (u < 0 && !whole) {
                    Removed r = voxel(other);
                    if (r.grid().split(r.i(), r.j(), r.k())) {
                      g.centerInPart(i, j, k, here);
                      u = nearestFine(r.grid(), r.i(), r.j(), r.k(), here, local, o, index);
                    }
                  }
                  if (u >= 0) {
                    edge(adj, count, v, u);
                  }
                }
              }
            }
          }
        }
      }
    }
    int[][] nbr = new int[n][];
    int[] none = new int[0];
    for (int v = 0; v < n; v++) {
      // Lists are trimmed to their counts; vertices with no edges share one empty array.
      nbr[v] = adj[v] == null ? none : adj[v].length == count[v] ? adj[v] : Arrays.copyOf(adj[v], count[v]);
    }
    return new Graph(ids, nbr, local);
  }

  private static void edge(int[][] adj, int[] count, int v, int u) {
    // Self loops are dropped; every other pair is stored in both lists.
    if (u == v) {
      return;
    }
    add(adj, count, v, u);
    add(adj, count, u, v);
  }

  private static void add(int[][] adj, int[] count, int v, int u) {
    // Lists start at six entries and double when full.
    if (adj[v] == null) {
      adj[v] = new int[6];
    } else if (count[v] == adj[v].length) {
      adj[v] = Arrays.copyOf(adj[v], adj[v].length * 2);
    }
    adj[v][count[v]++] = u;
  }

  /** Links {@code v} to the layer of tile {@code t} cells that faces it across the split base cell. */
  private static void facing(int[][] adj, int[] count, int v, Grid t, int ni, int nj, int nk, int[] ax,
      int[] local, int[] o, Map<Grid, Integer> index) {
    int ti = t.slot;
    // Tile cells for parent cell (ni, nj, nk) span lo to hi on each axis, and only the layer
    // nearest v is kept. Example: f = 4, ox = 2 and ni = 3, reached along +x, give x from 4 to 7
    // and layer 4, so v joins up to 16 cells.
    int[] lo = {(ni - t.ox) * t.f, (nj - t.oy) * t.f, (nk - t.oz) * t.f};
    int[] hi = {lo[0] + t.f - 1, lo[1] + t.f - 1, lo[2] + t.f - 1};
    int layer = ax[1] > 0 ? lo[ax[0]] : hi[ax[0]];
    lo[ax[0]] = layer;
    hi[ax[0]] = layer;
    for (int i = lo[0]; i <= hi[0]; i++) {
      for (int j = lo[1]; j <= hi[1]; j++) {
        for (int k = lo[2]; k <= hi[2]; k++) {
          int u = local[o[ti] + (i * t.ny + j) * t.nz + k];
          if (u >= 0) {
            edge(adj, count, v, u);
          }
        }
      }
    }
  }

  /**
   * Vertex just outside tile {@code g} at its coords (ni, nj, nk): the parent base cell, or the
   * matching cell of another tile covering it; -1 when none.
   */
  private static int across(Grid g, int ni, int nj, int nk, boolean whole, int[] local, int[] o,
      Map<Grid, Integer> index) {
    Grid p = g.parent;
    // Index in the tile's resolution, measured from the parent's origin; dividing by f gives the
    // parent cell.
    int gx = g.ox * g.f + ni;
    int gy = g.oy * g.f + nj;
    int gz = g.oz * g.f + nk;
    int pi = gx / g.f;
    int pj = gy / g.f;
    int pk = gz / g.f;
    int pIdx = (pi * p.ny + pj) * p.nz + pk;
    // In the whole graph, covered cells stay vertices, so the parent cell itself is used.
    Grid u = !whole && p.fineOwner != null ? p.fineOwner[pIdx] : null;
    if (u == null) {
      return local[o[p.slot] + pIdx];
    }
    // The parent cell belongs to this same tile, which has no vertex there.
    if (u == g) {
      return -1;
    }
    // The neighbour's centre is scaled to tile u's resolution, turned into u's local index and
    // clamped to u's cells inside parent cell pi. Example: g.f = 2, u.f = 4, gx = 5, pi = 2 and
    // u.ox = 1 give floor(5.5 / 2 * 4) = 11; minus 4 this is 7, inside the range 4 to 7.
    int ui = Math.max((pi - u.ox) * u.f,
        Math.min((pi - u.ox + 1) * u.f - 1, (int) Math.floor((gx + 0.5F) / g.f * u.f) - u.ox * u.f));
    int uj = Math.max((pj - u.oy) * u.f,
        Math.min((pj - u.oy + 1) * u.f - 1, (int) Math.floor((gy + 0.5F) / g.f * u.f) - u.oy * u.f));
    int uk = Math.max((pk - u.oz) * u.f,
        Math.min((pk - u.oz + 1) * u.f - 1, (int) Math.floor((gz + 0.5F) / g.f * u.f) - u.oz * u.f));
    return local[o[u.slot] + (ui * u.ny + uj) * u.nz + uk];
  }

  /** Vertex of the tile cell inside split base cell (i, j, k) nearest to part-space {@code p}, or -1. */
  private static int nearestFine(Grid g, int i, int j, int k, Vector3f p, int[] local, int[] o,
      Map<Grid, Integer> index) {
    Grid t = g.fineOwner[(i * g.ny + j) * g.nz + k];
    int ti = t.slot;
    int best = -1;
    float bestD = Float.MAX_VALUE;
    Vector3f c = new Vector3f();
    // Scans only the f cubed cells of the tile lying in base cell (i, j, k). Cells that are not
    // vertices are skipped, so a block with no vertices returns -1.
    for (int a = (i - t.ox) * t.f; a < (i - t.ox + 1) * t.f; a++) {
      for (int b = (j - t.oy) * t.f; b < (j - t.oy + 1) * t.f; b++) {
        for (int d = (k - t.oz) * t.f; d < (k - t.oz + 1) * t.f; d++) {
          int u = local[o[ti] + (a * t.ny + b) * t.nz + d];
          if (u >= 0) {
            float dist = t.centerInPart(a, b, d, c).distanceSquared(p);
            if (dist < bestD) {
              bestD = dist;
              best = u;
            }
          }
        }
      }
    }
    return best;
  }

  /**
   * Labels come from the graph of every cell, solid or not, so they describe the uncarved shape.
   * That graph covers every global id, so whole.size() is the index of the count slot.
   */
  private int[] madeOf() {
    if (madeOf == null) {
      Graph whole = graph(true);
      List<Integer> sizes = new ArrayList<>();
      int[] comp = label(whole, sizes);
      int[] out = new int[whole.size() + 1];
      for (int v = 0; v < whole.size(); v++) {
        out[whole.ids()[v]] = comp[v];
      }
      out[whole.size()] = sizes.size();
      madeOf = out;
    }
    return madeOf;
  }

  /** Breadth-first component labels per vertex; appends each component's size to {@code sizes}. */
  private static int[] label(Graph gr, List<Integer> sizes) {
    // Each vertex enters the queue once, so a queue the size of the graph is enough. head and tail
    // restart for each component, and tail ends as its size.
    int[] comp = new int[gr.size()];
    Arrays.fill(comp, -1);
    int[] queue = new int[gr.size()];
    for (int s = 0; s < gr.size(); s++) {
      if (comp[s] < 0) {
        // Components are numbered in order of their lowest vertex.
        int c = sizes.size();
        int head = 0;
        int tail = 0;
        queue[tail++] = s;
        comp[s] = c;
        while (head < tail) {
          int v = queue[head++];
          for (int u : gr.nbr()[v]) {
            if (comp[u] < 0) {
              comp[u] = c;
              queue[tail++] = u;
            }
          }
        }
        sizes.add(tail);
      }
    }
    return comp;
  }

  /**
   * Linear scan over part-space cell centres; it returns -1 only for an empty graph.
   */
  private int nearestVertex(Graph gr, Vector3f p) {
    int best = -1;
    float bestD = Float.MAX_VALUE;
    Vector3f c = new Vector3f();
    for (int v = 0; v < gr.size(); v++) {
      Removed r = voxel(gr.ids()[v]);
      float d = r.grid().centerInPart(r.i(), r.j(), r.k(), c).distanceSquared(p);
      if (d < bestD) {
        bestD = d;
        best = v;
      }
    }
    return best;
  }

  /**
   * Clears every solid piece that got cut off and returns them, largest first. Each originally
   * connected part keeps one piece: its largest, or for the part nearest {@code pivot} the piece
   * holding the pivot unless {@code keepLargest}.
   */
  public List<List<Removed>> dropIslands(Vector3f pivot, boolean keepLargest) {
    List<List<Removed>> out = new ArrayList<>();
    Graph gr = graph();
    if (gr.size() == 0) {
      return out;
    }
    List<Integer> sizes = new ArrayList<>();
    int[] comp = label(gr, sizes);
    // With one piece or none, nothing is cut off.
    if (sizes.size() <= 1) {
      return out;
    }
    int[] made = madeOf();
    int[] madeOfComp = new int[sizes.size()];
    // Each current component is tagged with the original part of its vertices; the last vertex
    // visited sets the tag.
    for (int v = 0; v < gr.size(); v++) {
      madeOfComp[comp[v]] = made[gr.ids()[v]];
    }
    int anchor = nearestVertex(gr, pivot);
    int mainMade = made[gr.ids()[anchor]];
    int[] keepOf = new int[made[made.length - 1]];
    Arrays.fill(keepOf, -1);
    // The largest component of each original part is kept; strict > keeps the lower-numbered one
    // on a tie.
    for (int c = 0; c < sizes.size(); c++) {
      int m = madeOfComp[c];
      if (keepOf[m] < 0 || sizes.get(c) > sizes.get(keepOf[m])) {
        keepOf[m] = c;
      }
    }
    // Example: a part split into pieces of 40, 10 and 5 voxels keeps the 40. If the pivot lies
    // nearest the 5 piece, the 5 is kept instead and the 40 and 10 are returned.
    if (!keepLargest) {
      keepOf[mainMade] = comp[anchor];
    }
    List<List<Removed>> pieces = new ArrayList<>();
    for (int c = 0; c < sizes.size(); c++) {
      // null marks kept components; the others get lists sized for their voxels.
      pieces.add(keepOf[madeOfComp[c]] == c ? null : new ArrayList<Removed>(sizes.get(c)));
    }
    for (int v = 0; v < gr.size(); v++) {
      List<Removed> piece = pieces.get(comp[v]);
      if (piece != null) {
        Removed r = voxel(gr.ids()[v]);
        // Dropped voxels are cleared from their grids here, so a later graph no longer holds them.
        r.grid().clear(r.i(), r.j(), r.k());
        piece.add(r);
      }
    }
    for (List<Removed> piece : pieces) {
      if (piece != null) {
        out.add(piece);
      }
    }
    out.sort((a, b) -> Integer.compare(b.size(), a.size()));
    return out;
  }

  public int pieceCount() {
    Graph gr = graph();
    // An empty graph counts as zero pieces rather than one.
    if (gr.size() == 0) {
      return 0;
    }
    List<Integer> sizes = new ArrayList<>();
    label(gr, sizes);
    return sizes.size();
  }

  /**
   * Puts removed voxels back, newest first, until no more than {@code pieces} pieces remain;
   * returns the restored ones.
   */
  public List<Removed> unsever(List<Removed> removed, int pieces) {
    List<Removed> back = new ArrayList<>();
    // Already within the limit, so nothing is restored.
    if (pieceCount() <= pieces) {
      return back;
    }
    // with tiles the piece count is costly, so only check it every few restores
    int step = tileCount() > 0 ? Math.max(1, removed.size() / 32) : 1;
    int sinceCount = 0;
    for (int n = removed.size() - 1; n >= 0; n--) {
      Removed r = removed.get(n);
      Grid g = r.grid();
      // The same row-major index the grid uses for its own arrays.
      int idx = (r.i() * g.ny + r.j()) * g.nz + r.k();
      // Only voxels that unclear reports as restored are marked and returned.
      if (g.unclear(idx)) {
        // wound is set to 3 when depth is positive, else to 2.
        g.wound[idx] = (byte) (g.depth(r.i(), r.j(), r.k()) > 0 ? 3 : 2);
        back.add(r);
        // Example: with tiles and 100 removed voxels, step is 3, so the count is rechecked after
        // every third restore and can overshoot by up to two voxels. The oldest entry forces a
        // final check.
        if (++sinceCount >= step || n == 0) {
          sinceCount = 0;
          if (pieceCount() <= pieces) {
            return back;
          }
        }
      }
    }
    return back;
  }

  /**
   * For each joint: index of the island nearest to it within {@code reach}, -1 if the remaining
   * body is nearer, -2 if nothing is near but the uncarved shape was, -3 otherwise.
   */
  public int[] jointPieces(List<List<Removed>> islands, List<Vector3f> joints, float reach) {
    int[] out = new int[joints.size()];
    Vector3f c = new Vector3f();
    float reach2 = reach * reach;
    for (int n = 0; n < joints.size(); n++) {
      Vector3f p = joints.get(n);
      // The body's nearest solid voxel starts as the best, giving -1; without one, the answer
      // starts at -3.
      Removed stays = nearestSolid(p, reach);
      float best = stays == null ? Float.MAX_VALUE
          : stays.grid().centerInPart(stays.i(), stays.j(), stays.k(), c).distanceSquared(p);
      int on = stays == null ? -3 : -1;
      for (int i = 0; i < islands.size(); i++) {
        for (Removed r : islands.get(i)) {
          float d = r.grid().centerInPart(r.i(), r.j(), r.k(), c).distanceSquared(p);
          // An island voxel wins only inside reach and when strictly nearer, so ties go to the
          // body or to the earlier island.
          if (d <= reach2 && d < best) {
            best = d;
            on = i;
          }
        }
      }
      // When nothing is near, the answer is -2 if the uncarved shape had a cell in reach.
      if (on == -3 && madeNear(p, reach)) {
        on = -2;
      }
      out[n] = on;
    }
    return out;
  }

  /** Whether any cell of a base grid, solid or not, has its centre within {@code dist} of {@code p}. */
  public boolean madeNear(Vector3f p, float dist) {
    Vector3f c = new Vector3f();
    for (Grid g : grids) {
      // Tiles are skipped; only base grid cells count.
      if (g.parent != null) {
        continue;
      }
      for (int i = 0; i < g.nx; i++) {
        for (int j = 0; j < g.ny; j++) {
          for (int k = 0; k < g.nz; k++) {
            // Returns at the first cell in range.
            if (g.centerInPart(i, j, k, c).distanceSquared(p) <= dist * dist) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

    /*
     * Carves a set of voxel grids, some of which have a parent grid, and derives shapes and measures
     * from their cells: the nearest cell centre, per-grid pieces of a removed island, greedy-meshed
     * quads filtered by per-cell masks, and a thin bridge found by a minimum vertex cut. Measures
     * along the body use the longest axis of the combined part box, counted from the end nearer a
     * pivot, and feed the cutBeyond/reach pairs that trim and measure what remains. Mask arrays are
     * parallel to grids and indexed (i*ny+j)*nz+k; a row whose length differs from the grid's solid
     * array is ignored.
     */

    /**
     * Scans every cell of root grids only, solid or not; a tie keeps the first cell found, and the
     * result is null when there is no root grid with cells.
     */
    @Nullable
    public Vector3f nearestMade(Vector3f p) {
        Vector3f c = new Vector3f();
        Vector3f best = null;
        float bestD = Float.MAX_VALUE;
        for (Grid g : grids) {
            if (g.parent != null) continue;
            for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
                float d = g.centerInPart(i, j, k, c).distanceSquared(p);
                if (d < bestD) { bestD = d; best = new Vector3f(c); }
            }
        }
        return best;
    }

    public static List<Piece> islandPieces(List<Removed> island) {
        // Identity map, so grids are grouped by reference and never by equals.
        Map<Grid, List<int[]>> byGrid = new IdentityHashMap<>();
        for (var r : island)
            byGrid.computeIfAbsent(r.grid(), g -> new ArrayList<>()).add(new int[]{r.i(), r.j(), r.k()});
        List<Piece> out = new ArrayList<>();
        for (var e : byGrid.entrySet()) out.add(piece(e.getKey(), e.getValue()));
        // Largest piece first; pieces of equal size keep the map's unspecified iteration order.
        out.sort((x, y) -> Integer.compare(y.voxels().size(), x.voxels().size()));
        return out;
    }

    public static boolean near(List<Removed> island, Vector3f p, float dist) {
        Vector3f c = new Vector3f();
        for (var r : island)
            if (r.grid().centerInPart(r.i(), r.j(), r.k(), c).distanceSquared(p) <= dist * dist) return true;
        return false;
    }


    public boolean standsNear(Vector3f p, float dist) {
        return nearestSolid(p, dist) != null;
    }

    /**
     * bridge is the cut flow (voxels in the cut), across the median layer count, and outer flags
     * per grid which cells lie beyond the hinge.
     */
    public record Bridge(Vector3f hinge, Vector3f centre, int bridge, int across,
                         boolean[][] outer, int outerCount) {
        public float limpness() {
            // 1 when the cut is empty, 0 once it reaches a quarter of across. Example: bridge 2,
            // across 16 gives 1 - 2/4 = 0.5.
            return Math.max(0f, Math.min(1f, 1f - bridge() / (across() * 0.25f)));
        }
    }

    /**
     * The larger of 20% of across and min(3, half of across), floored. Examples: 10 gives 3, 4
     * gives 2, 30 gives 6, 1 gives 0.
     */
    public static int thinBridge(int across) {
        return (int) Math.floor(Math.max(across * 0.2f, Math.min(3f, across * 0.5f)));
    }

    /**
     * Slices the body into 0.0625-wide layers along its longest axis, cuts the fewest voxels that
     * part the layer nearest the pivot from the far quarter, and marks everything past the cut as
     * outer. Returns null whenever a precondition or a check below fails.
     */
    @Nullable
    public Bridge bridge(Vector3f pivot) {
        if (tileCount() > 0) return null;
        Graph gr = graph();
        int n = gr.size();
        // A graph below 8 or above 6000 voxels is rejected before any flow work is done.
        if (n < 8 || n > 6000 || madeOf()[madeOf().length - 1] > 1) return null;

        Vector3f c = new Vector3f();
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (var g : grids) { var b = partBox(g); for (int a = 0; a < 3; a++) { lo[a] = Math.min(lo[a], b[a]); hi[a] = Math.max(hi[a], b[a + 3]); } }
        // Longest axis of the combined box; ties go to x, then y.
        int axis = hi[0] - lo[0] >= hi[1] - lo[1] && hi[0] - lo[0] >= hi[2] - lo[2] ? 0 :
                hi[1] - lo[1] >= hi[2] - lo[2] ? 1 : 2;
        // Layers are counted from whichever end of the long axis lies nearer the pivot.
        boolean fromLow = Math.abs(pivot.get(axis) - lo[axis]) <= Math.abs(pivot.get(axis) - hi[axis]);

        int bins = Math.max(1, Math.round((hi[axis] - lo[axis]) / 0.0625f));
        int[] whole = new int[bins];
        // whole counts every cell of every grid per layer, solid or not, giving the full
        // cross-section that across is measured from.
        for (var g : grids) for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
            whole[layer(g.centerInPart(i, j, k, c).get(axis), lo[axis], hi[axis], bins, fromLow)]++;

        int[] layerOf = new int[n];
        int first = Integer.MAX_VALUE, last = -1;
        float[][] centres = new float[n][];
        for (int v = 0; v < n; v++) {
            var r = voxel(gr.ids()[v]);
            r.grid().centerInPart(r.i(), r.j(), r.k(), c);
            centres[v] = new float[]{c.x, c.y, c.z};
            layerOf[v] = layer(c.get(axis), lo[axis], hi[axis], bins, fromLow);
            first = Math.min(first, layerOf[v]);
            last = Math.max(last, layerOf[v]);
        }
        // At least four occupied layers are needed for a source, a gap and a sink.
        if (last - first < 3) return null;

        int[] sorted = whole.clone();
        java.util.Arrays.sort(sorted);
        // Upper median of the layer counts. Example: sorted {2,5,9,12} gives index 2, so across is
        // 9.
        int across = Math.max(1, sorted[sorted.length / 2]);
        int thin = thinBridge(across);
        if (thin < 1) return null;


        // The sink starts at least two layers, and otherwise 75% of the span, past the first
        // layer. Example: first 0, last 8 gives sinkFrom 6.
        int sinkFrom = first + Math.max(2, (int) Math.ceil((last - first) * 0.75f));
        boolean[] source = new boolean[n], sink = new boolean[n];
        boolean anySink = false;
        for (int v = 0; v < n; v++) {
            source[v] = layerOf[v] == first;
            sink[v] = layerOf[v] >= sinkFrom;
            anySink |= sink[v];
        }
        if (!anySink) return null;

        // Null means more than thin voxels would have to be cut, so there is no thin bridge; a
        // flow of 0 means source and sink are already apart.
        var cut = MinCut.of(gr.nbr(), source, sink, thin);
        if (cut == null || cut.flow() == 0) return null;
        Vector3f hinge = new Vector3f();
        int strand = 0;
        for (int v = 0; v < n; v++) {
            // Voxels on neither side of the cut are the strand; their mean centre is the hinge.
            if (cut.sourceSide()[v] || cut.sinkSide()[v]) continue;
            hinge.add(centres[v][0], centres[v][1], centres[v][2]);
            strand++;
        }
        if (strand == 0) return null;
        hinge.div(strand);
        float hingeAt = layerCoord(hinge.get(axis), lo[axis], hi[axis], fromLow);

        boolean[][] outer = new boolean[grids.size()][];
        for (int gi = 0; gi < grids.size(); gi++) outer[gi] = new boolean[grids.get(gi).solid.length];
        int outerCount = 0;
        Vector3f centre = new Vector3f();
        int[] o = offsets();
        for (int v = 0; v < n; v++) {
            boolean out = cut.sinkSide()[v] || (!cut.sourceSide()[v]
                    && layerCoord(centres[v][axis], lo[axis], hi[axis], fromLow) > hingeAt + 0.015625f);
            if (!out) continue;
            int gi = gridOf(gr.ids()[v]);
            outer[gi][gr.ids()[v] - o[gi]] = true;
            outerCount++;
            centre.add(centres[v][0], centres[v][1], centres[v][2]);
        }
        if (outerCount < 4) return null;
        centre.div(outerCount);
        return new Bridge(hinge, centre, cut.flow(), across, outer, outerCount);
    }

    /**
     * Maps a cell to its distance from the pivot end of the combined box's longest axis, divided
     * by the box length, so values run from 0 to 1. The box length is floored at 1e-4 to avoid
     * dividing by zero.
     */
    public ToDoubleFunction<Removed> alongFromJoint(Vector3f pivot) {
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (var g : grids) { var b = partBox(g); for (int a = 0; a < 3; a++) { lo[a] = Math.min(lo[a], b[a]); hi[a] = Math.max(hi[a], b[a + 3]); } }
        int axis = hi[0] - lo[0] >= hi[1] - lo[1] && hi[0] - lo[0] >= hi[2] - lo[2] ? 0 :
                hi[1] - lo[1] >= hi[2] - lo[2] ? 1 : 2;
        boolean fromLow = Math.abs(pivot.get(axis) - lo[axis]) <= Math.abs(pivot.get(axis) - hi[axis]);
        float low = lo[axis], high = hi[axis];
        float len = Math.max(1e-4f, high - low);
        Vector3f c = new Vector3f();
        // The returned function reuses one scratch vector c on every call.
        return r -> layerCoord(r.grid().centerInPart(r.i(), r.j(), r.k(), c).get(axis),
                low, high, fromLow) / len;
    }

    public double reach(Vector3f pivot) {
        ToDoubleFunction<Removed> along = alongFromJoint(pivot);
        // Cell (0,0,0) of the first grid, folded to its distance from the nearer end (at most
        // 0.5), is added to the farthest remaining cell; the sum is capped at 1, and no remaining
        // cells gives 0.
        double half = along.applyAsDouble(new Removed(grids.get(0), 0, 0, 0));
        half = Math.min(half, 1 - half);
        double best = 0;
        for (var r : remaining()) best = Math.max(best, along.applyAsDouble(r));
        return remaining().isEmpty() ? 0 : Math.min(1, best + half);
    }

    public List<Removed> cutBeyond(Vector3f pivot, double remaining) {
        ToDoubleFunction<Removed> along = alongFromJoint(pivot);
        // The 1e-4 slack keeps cells lying exactly at the limit.
        return removeWhere(r -> along.applyAsDouble(r) > remaining + 1e-4);
    }

    private static float layerCoord(float x, float lo, float hi, boolean fromLow) {
        return fromLow ? x - lo : hi - x;
    }

    private static int layer(float x, float lo, float hi, int bins, boolean fromLow) {
        // Bins are always measured from lo and then mirrored, so layer 0 is always at the pivot
        // end; positions outside the box clamp to the end bins.
        int b = Math.max(0, Math.min(bins - 1, (int) ((x - lo) / 0.0625f)));
        return fromLow ? b : bins - 1 - b;
    }

    /**
     * Minimum vertex cut by unit-capacity augmenting paths. Each voxel v becomes an in-node 2v and
     * an out-node 2v+1 joined by capacity 1, so each unit of flow uses up one voxel.
     */
    record MinCut(int flow, boolean[] sourceSide, boolean[] sinkSide) {
        @Nullable
        static MinCut of(int[][] nbr, boolean[] source, boolean[] sink, int limit) {
            int n = nbr.length;
            // Two nodes per voxel, then the super source s and the super sink t.
            int nodes = 2 * n + 2, s = 2 * n, t = 2 * n + 1;
            int edges = 0;
            for (int v = 0; v < n; v++)
                edges += 1 + nbr[v].length + (source[v] ? 1 : 0) + (sink[v] ? 1 : 0);
            int[] head = new int[nodes], next = new int[edges * 2], to = new int[edges * 2], cap = new int[edges * 2];
            java.util.Arrays.fill(head, -1);
            int[] count = {0};
            // Stands for unbounded capacity: flow can never reach it, because the loop returns
            // once flow passes limit.
            int inf = 1048576;
            for (int v = 0; v < n; v++) {
                addEdge(head, next, to, cap, count, 2 * v, 2 * v + 1, 1);
                for (int u : nbr[v]) addEdge(head, next, to, cap, count, 2 * v + 1, 2 * u, inf);
                if (source[v]) addEdge(head, next, to, cap, count, s, 2 * v, inf);
                if (sink[v])   addEdge(head, next, to, cap, count, 2 * v + 1, t, inf);
            }
            int flow = 0;
            int[] via = new int[nodes], queue = new int[nodes];
            while (true) {
                java.util.Arrays.fill(via, -1);
                int qh = 0, qt = 0;
                queue[qt++] = s; via[s] = -2;
                // Breadth-first search for the shortest residual path, stopped as soon as t is
                // labelled; via[x] holds the edge that reached x.
                while (qh < qt && via[t] == -1) {
                    int x = queue[qh++];
                    for (int e = head[x]; e >= 0; e = next[e])
                        if (cap[e] > 0 && via[to[e]] == -1) { via[to[e]] = e; queue[qt++] = to[e]; }
                }
                if (via[t] == -1) break;
                // Edges are added in pairs, so e^1 is the reverse of e and to[e^1] is the tail of
                // e. Each path carries 1 unit because split edges have capacity 1.
                for (int x = t; x != s; x = to[via[x] ^ 1]) {
                    cap[via[x]]--; cap[via[x] ^ 1]++;
                }
                if (++flow > limit) return null;
            }
            boolean[] fromS = reach(s, head, next, to, cap, queue, true);
            boolean[] toT = reach(t, head, next, to, cap, queue, false);
            boolean[] sourceSide = new boolean[n], sinkSide = new boolean[n];
            for (int v = 0; v < n; v++) {
                // A voxel is on a side only if both of its nodes are; a cut voxel has its in-node
                // reachable from s but not its out-node.
                sourceSide[v] = fromS[2 * v] && fromS[2 * v + 1];
                sinkSide[v] = toT[2 * v] && toT[2 * v + 1];
            }
            return new MinCut(flow, sourceSide, sinkSide);
        }

        private static boolean[] reach(int start, int[] head, int[] next, int[] to, int[] cap,
                                       int[] queue, boolean forward) {
            boolean[] seen = new boolean[head.length];
            int qh = 0, qt = 0;
            queue[qt++] = start; seen[start] = true;
            while (qh < qt) {
                int x = queue[qh++];
                for (int e = head[x]; e >= 0; e = next[e])
                    if ((forward ? cap[e] : cap[e ^ 1]) > 0 && !seen[to[e]]) {
                        seen[to[e]] = true; queue[qt++] = to[e];
                    }
            }
            return seen;
        }

        private static void addEdge(int[] head, int[] next, int[] to, int[] cap, int[] count,
                                    int a, int b, int c) {
            int e = count[0];
            to[e] = b; cap[e] = c; next[e] = head[a]; head[a] = e;
            // The reverse edge starts at capacity 0, and count advances by 2 to keep pairs
            // aligned.
            to[e + 1] = a; cap[e + 1] = 0; next[e + 1] = head[b]; head[b] = e + 1;
            count[0] = e + 2;
        }
    }

    /**
     * Draws each grid's solid cells whose mask flag equals inMask. A grid with no usable mask row
     * of its own falls back to its parent's row through parentIndex; a null mask draws every solid
     * cell.
     */
    public List<Quad> mesh(boolean layered, boolean head, int flesh,
                           @Nullable boolean[][] mask, boolean inMask, boolean cloth) {
        List<Quad> out = new ArrayList<>();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            int gIndex = gi;
            boolean[] m = ownMask(mask, gi, g);
            boolean[] up = m == null && mask != null && g.parent != null
                    ? ownMask(mask, grids.indexOf(g.parent), g.parent) : null;
            greedy(g, new int[]{0,0,0}, new int[]{g.nx - 1, g.ny - 1, g.nz - 1},
                    drawn(g, (i,j,k) -> g.isSolid(i,j,k)
                            && (m != null ? m[(i*g.ny+j)*g.nz+k] == inMask
                            : up == null || up[g.parentIndex(i, j, k)] == inMask)),
                    (i,j,k,axis,sign,outside,source) -> look(g,gIndex,i,j,k,outside,source,
                            layered,head,flesh,cloth), true,out);
        }
        return out;
    }

    @Nullable
    private static boolean[] ownMask(@Nullable boolean[][] mask, int gi, Grid g) {
        return mask != null && gi >= 0 && gi < mask.length
                && mask[gi] != null && mask[gi].length == g.solid.length ? mask[gi] : null;
    }

    /**
     * Builds the solid test used by the mesher. Root grids skip split cells. A child grid answers
     * outside its own range from a same-factor sibling that owns the parent cell, and otherwise
     * from the parent's carvable().
     */
    private static Solid drawn(Grid g, Solid base) {
        if (g.parent == null)
            return g.fineOwner == null ? base : (i,j,k) -> base.at(i,j,k) && !g.split(i,j,k);
        Grid p = g.parent;
        return (i,j,k) -> {
            if (g.in(i,j,k)) return base.at(i,j,k);
            if (g.offCube(i,j,k)) return false;
            // Converts to global fine coordinates and divides by f to find the enclosing parent
            // cell.
            int gx = g.ox * g.f + i, gy = g.oy * g.f + j, gz = g.oz * g.f + k;
            int pi = gx / g.f, pj = gy / g.f, pk = gz / g.f;
            Grid u = p.fineOwner == null ? null
                    : p.fineOwner[(pi * p.ny + pj) * p.nz + pk];
            if (u != null && u.f == g.f)
                return u.isSolid(gx - u.ox * u.f, gy - u.oy * u.f, gz - u.oz * u.f);
            return p.carvable(pi, pj, pk);
        };
    }

    public boolean[][] below(float y) {
        boolean[][] out = new boolean[grids.size()][];
        Vector3f c = new Vector3f();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            out[gi] = new boolean[g.solid.length];
            for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++)
                out[gi][(i*g.ny+j)*g.nz+k] = g.centerInPart(i, j, k, c).y > y;
        }
        return out;
    }

    public float bottom() {
        float most = -Float.MAX_VALUE;
        // Greatest b[4] over the part boxes of all grids.
        for (var g : grids) most = Math.max(most, partBox(g)[4]);
        return most;
    }

    public boolean crossedBy(Vector3f o, Vector3f d) {
        // True as soon as any cell visited along the ray is solid.
        for (var v : trace(o, d))
            if (v.grid.isSolid(v.i, v.j, v.k)) return true;
        return false;
    }

    /**
     * Like cutBeyond, but only cells of the given grid are removed, measured along that grid's own
     * longest axis.
     */
    public List<Removed> cutGridBeyond(Grid only, Vector3f pivot, double remaining) {
        ToDoubleFunction<Removed> along = gridAlong(only, pivot);
        return removeWhere(r -> r.grid() == only && along.applyAsDouble(r) > remaining + 1e-4);
    }

    public double gridReach(Grid only, Vector3f pivot) {
        ToDoubleFunction<Removed> along = gridAlong(only, pivot);
        double best = -1;
        for (var r : remaining()) if (r.grid() == only) best = Math.max(best, along.applyAsDouble(r));
        // best starts at -1, so a grid with no remaining cells yields 0.
        if (best < 0) return 0;
        double half = along.applyAsDouble(new Removed(only, 0, 0, 0));
        return Math.min(1, best + Math.min(half, 1 - half));
    }

    @Nullable
    public Grid sideGrid(boolean left) {
        if (grids.size() < 2) return null;
        Grid best = null;
        float bestX = 0f;
        for (var g : grids) {
            var b = partBox(g);
            // Negating x for the right side lets one maximum serve both sides; ties keep the
            // earlier grid, and fewer than two grids gives null.
            float x = (b[0] + b[3]) * 0.5f * (left ? 1 : -1);
            if (best == null || x > bestX) { best = g; bestX = x; }
        }
        return best;
    }

    /**
     * Same mapping as alongFromJoint, but axis and ends come from this grid's box alone.
     */
    private ToDoubleFunction<Removed> gridAlong(Grid g, Vector3f pivot) {
        float[] b = partBox(g);
        int axis = b[3] - b[0] >= b[4] - b[1] && b[3] - b[0] >= b[5] - b[2] ? 0
                : b[4] - b[1] >= b[5] - b[2] ? 1 : 2;
        float low = b[axis], high = b[axis + 3];
        boolean fromLow = Math.abs(pivot.get(axis) - low) <= Math.abs(pivot.get(axis) - high);
        float len = Math.max(1e-4f, high - low);
        Vector3f c = new Vector3f();
        return r -> layerCoord(r.grid().centerInPart(r.i(), r.j(), r.k(), c).get(axis),
                low, high, fromLow) / len;
    }

    /**
     * Draws either the outer part or the inner part of a bridge. Cells with no outer flag, from
     * their own row or the parent's, belong to the inner part only.
     */
    public List<Quad> mesh(boolean layered, boolean head, int flesh,
                           Bridge bridge, boolean outer) {
        List<Quad> out = new ArrayList<>();
        for (int gi = 0; gi < grids.size(); gi++) {
            Grid g = grids.get(gi);
            int gIndex = gi;
            boolean[] mark = ownMask(bridge.outer(), gi, g);
            boolean[] up = mark == null && g.parent != null
                    ? ownMask(bridge.outer(), grids.indexOf(g.parent), g.parent) : null;
            greedy(g, new int[]{0,0,0}, new int[]{g.nx - 1, g.ny - 1, g.nz - 1},
                    drawn(g, (i,j,k) -> g.isSolid(i,j,k)
                            && (mark != null ? mark[(i*g.ny+j)*g.nz+k] == outer
                            : up != null ? up[g.parentIndex(i, j, k)] == outer : !outer)),
                    (i,j,k,axis,sign,o,source) -> look(g,gIndex,i,j,k,o,source,
                            layered,head,flesh), true, out);
        }
        return out;
    }
}
