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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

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
}
