/*
 * Turns a 16×16×16 solid/empty carving mask into a list of textured quads. For each of the six
 * directions and each of the 16 layers along that direction's axis, faceKey labels every cell with
 * the kind of face it exposes toward that direction. merge then greedily joins equal labels into
 * rectangles, clears them from the buffer, and winds and textures each rectangle into a Quad. The
 * renderer uses the resulting list as it stands.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.block.CarvingMask;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Builds the carved pumpkin's mesh from its 16³ voxel mask: exposed faces are classified, then greedily merged into coplanar quads per layer and direction. Pure data; drawing lives in CarvedPumpkinRenderer. */
final class CarvedPumpkinMesh {
	/** One greedy-merged quad: face kind, direction index, four corner positions, four texel uvs, and the thin/glow flag. */
	record Quad(int kind, int dir, float[] pos, float[] uv, boolean thin) {}

	/** Face kinds: the outer rind (face uvs from the mask), the cut flesh, the hollow cavity. */
	static final int SKIN = 0;
	static final int FLESH = 1;
	static final int INSIDE = 2;

	/** -Y, +Y, -Z, +Z, -X, +X. */
	static final int[][] DIRS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

	private CarvedPumpkinMesh() {}

	/** The mesh without front glow. */
	static List<Quad> build(CarvingMask mask) {
		return build(mask, null);
	}

	/** Builds the mesh; `frontGlow`, when given, marks which outer -Z skin cells are flagged as glowing. */
	static List<Quad> build(CarvingMask mask, @Nullable boolean[] frontGlow) {
		final int n = 16;
		List<Quad> out = new ArrayList<>();
		// One key buffer is reused for every layer: each layer overwrites all n×n entries before
		// merge runs, and merge zeroes the cells it consumes.
		int[] key = new int[n * n];

		for (int dir = 0; dir < 6; dir++) {
			int[] d = DIRS[dir];
			// a1 and a2 are the next two axes in cyclic order. Example: dir 2 (-Z) has axis 2, a1
			// = 0 (x) and a2 = 1 (y).
			int axis = d[0] != 0 ? 0 : d[1] != 0 ? 1 : 2;
			int a1 = (axis + 1) % 3;
			int a2 = (axis + 2) % 3;

			for (int layer = 0; layer < n; layer++) {
				// Key every cell of this layer by the face it exposes toward d.
				boolean any = false;
				int[] c = new int[3];
				for (int p = 0; p < n; p++) {
					for (int q = 0; q < n; q++) {
						c[axis] = layer;
						c[a1] = p;
						c[a2] = q;
						int k = faceKey(mask, c[0], c[1], c[2], d, frontGlow);
						key[p * n + q] = k;
						any |= k != 0;
					}
				}

				// Layers that expose no face are skipped without calling merge.
				if (any) {
					merge(key, n, dir, axis, a1, a2, layer, out);
				}
			}
		}
		return out;
	}

	/** 0 for no exposed face; otherwise kind + 1 in the low bits, with 8 set for a thin/glowing face. */
	private static int faceKey(CarvingMask mask, int x, int y, int z, int[] d, @Nullable boolean[] glow) {
		if (!mask.solid(x, y, z)) {
			return 0;
		}
		int nx = x + d[0];
		int ny = y + d[1];
		int nz = z + d[2];
		final int n = 16;
		if (nx < 0 || ny < 0 || nz < 0 || nx >= n || ny >= n || nz >= n) {
			// Outside the block: rind, flagged on the -Z side where the glow map says so.
			boolean lit = glow != null && d[2] < 0 && glow[(n - 1 - y) * n + (n - 1 - x)];
			return SKIN + 1 | (lit ? 8 : 0);
		}
		if (mask.solid(nx, ny, nz)) {
			return 0; // interior
		}
		// The neighbor is already known to be non-solid here, so it is either the hollow cavity or
		// carved-away space.
		if (CarvingMask.hollow(nx, ny, nz)) {
			return INSIDE + 1;
		}
		// A cut face; flagged when the cell borders the hollow.
		return FLESH + 1 | (touchesHollow(x, y, z) ? 8 : 0);
	}

	private static boolean touchesHollow(int x, int y, int z) {
		for (int[] d : DIRS)
			if (CarvingMask.hollow(x + d[0], y + d[1], z + d[2])) {
				return true;
			}
		return false;
	}

	private static void merge(int[] key, int n, int dir, int axis, int a1, int a2, int layer, List<Quad> out) {
		int[] d = DIRS[dir];
		// A face toward +axis lies on the far side of its cell. Example: layer 3 toward +Y sits on
		// the plane y = 4, and toward -Y on y = 3.
		float w = d[axis] > 0 ? layer + 1 : layer; // positive directions use the cell's far plane

		for (int p = 0; p < n; p++) {
			for (int q = 0; q < n; q++) {
				int k = key[p * n + q];
				if (k == 0) {
					continue;
				}

				// Grow along a2 (q) first, then along a1 (p).
				int h = 1;
				while (q + h < n && key[p * n + q + h] == k) {
					h++;
				}

				int wd = 1;
				grow:
				while (p + wd < n) {
					for (int t = 0; t < h; t++) {
						if (key[(p + wd) * n + q + t] != k) {
							break grow;
						}
					}
					wd++;
				}
				// Zeroing the consumed cells keeps the rest of this scan from emitting them again.
				for (int a = 0; a < wd; a++) {
					for (int b = 0; b < h; b++) {
						key[(p + a) * n + q + b] = 0;
					}
				}

				float[][] corners = new float[4][3];
				float[][] at = {{p, q}, {p + wd, q}, {p + wd, q + h}, {p, q + h}};
				for (int i = 0; i < 4; i++) {
					corners[i][axis] = w;
					corners[i][a1] = at[i][0];
					corners[i][a2] = at[i][1];
				}

				// Wind the corners so the quad faces along d.
				float[] e1 = sub(corners[1], corners[0]);
				float[] e2 = sub(corners[2], corners[0]);
				// This is the axis component of e1 × e2. Because a1 and a2 follow the axis
				// cyclically, it equals wd × h, which is always positive. Quads facing +axis
				// therefore keep their order, and quads facing -axis swap corners 1 and 3 to
				// reverse the winding.
				float cross = e1[(axis + 1) % 3] * e2[(axis + 2) % 3] - e1[(axis + 2) % 3] * e2[(axis + 1) % 3];
				if (Math.signum(cross) != Math.signum(d[axis])) {
					float[] t = corners[1];
					corners[1] = corners[3];
					corners[3] = t;
				}

				int kind = (k & 7) - 1;
				float[] pos = new float[12];
				float[] uv = new float[8];
				for (int i = 0; i < 4; i++) {
					System.arraycopy(corners[i], 0, pos, i * 3, 3);
					float[] t = texel(kind, dir, axis, corners[i]);
					uv[i * 2] = t[0];
					uv[i * 2 + 1] = t[1];
				}
				out.add(new Quad(kind, dir, pos, uv, (k & 8) != 0));
			}
		}
	}

	/** Texel coordinates of a corner: the mask's face uvs for skin, a planar projection for the other kinds. */
	private static float[] texel(int kind, int dir, int axis, float[] c) {
		// Non-skin faces use a planar projection in 0..16 texels, with v taken as 16 − y on the
		// vertical faces so that up in the texture is up in the world.
		if (kind == SKIN) {
			double[] uv = CarvingMask.faceUv(dir, c[0], c[1], c[2]);
			return new float[]{(float) uv[0], (float) uv[1]};
		}
		float s = 16.0F;
		float[] fs = switch (axis) {
			case 0 -> new float[]{c[2], s - c[1]}; // -X/+X faces
			case 1 -> new float[]{c[0], c[2]}; // -Y/+Y faces
			default -> new float[]{c[0], s - c[1]};
		};
		return fs;
	}

	private static float[] sub(float[] a, float[] b) {
		return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}
}
