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
package dev.tomer.visceral.client.gore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import org.joml.Vector3f;

public final class VoxelCarver {

  /**
   * One cell of a grid, given by its grid and its i, j, k indices; voxel decodes it from a global
   * id.
   */
  public record Removed(Grid grid, int i, int j, int k) {}

  /**
   * Grids in global id order. The offset, link and component caches are built from this list on
   * first use and never rebuilt, so the list must be complete before any query.
   */
  public final List<Grid> grids = new ArrayList<>();

  /** The six face neighbours as {axis, step}. */
  private static final int[][] AXES = { {0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1} };

  /** Cached cross-grid neighbours per global voxel id; null entries have none. */
  @Nullable
  private int[][] links;

  /** Cached start of each grid's block in the global voxel id space, plus the total at the end. */
  @Nullable
  private int[] offsets;

  /** Cached component of every voxel in the uncarved shape; the last entry is the component count. */
  @Nullable
  private int[] madeOf;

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
}
