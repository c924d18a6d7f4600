/*
 * Damages a voxel-mapped part in place on one shared owner array, indexed through at(). carve and
 * take empty chosen voxels. cut and split both hand the array to relabel, which flood-fills
 * face-connected lumps; the largest lump keeps the part's id. burstAt partitions the part around
 * spread-out seeds, then runs split on every chunk. Fresh ids are consecutive from the caller's
 * nextId, and every method that hands out ids returns them, so the caller must move its own
 * counter past them.
 */
package dev.tomer.visceral.physics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Voxel-map operations for gel damage: carve, take, cut, split, burst.
 *
 * <p>The map is a row-major {@code [nx][ny][nz] -> int id} array ({@code -1} =
 * empty).
 *
 * <p>Splitting uses face adjacency between voxels: the largest lump keeps the
 * part's id, every other lump breaks off with a fresh id.
 */
public final class GelVoxels {
    private GelVoxels() {}

    /** The voxel test for {@link #take}. */
    @FunctionalInterface
    public interface Takes {
        boolean test(int x, int y, int z);
    }

    /** Index of voxel [x,y,z] in a row-major [nx][ny][nz] world. */
    public static int at(int x, int y, int z, int ny, int nz) {
        // x is never bounds-checked. Example with ny=4 and nz=5: (2,3,1) gives (2*4+3)*5+1 = 56.
        return (x * ny + y) * nz + z;
    }

    /** How many voxels a part currently owns. */
    public static int count(int[] owner, int id) {
        int c = 0;
        // A full scan of the whole world, so burstAt pays it once per chunk.
        for (int o : owner) c += (o == id) ? 1 : 0;
        return c;
    }

    /**
     * Cut a round tunnel through a part's mass: every voxel of {@code id} whose
     * CENTER lies within {@code radius} of the segment a→b is emptied (set to
     * {@code -1}). Voxel-grid coordinates.
     *
     * @return how many voxels were emptied
     */
    public static int carve(int[] owner, int nx, int ny, int nz, int id,
                            double[] a, double[] b, double radius) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        double ll = dx * dx + dy * dy + dz * dz;
        double r2 = radius * radius;
        // The segment's box, padded by radius and clamped to the grid. Example: a.x=2.3, b.x=5.7
        // and radius 1 give x0=floor(1.3)=1 and x1=ceil(6.7)=7, cut to nx-1 if the grid is
        // smaller.
        int x0 = Math.max(0, (int) Math.floor(Math.min(a[0], b[0]) - radius));
        int x1 = Math.min(nx - 1, (int) Math.ceil(Math.max(a[0], b[0]) + radius));
        int y0 = Math.max(0, (int) Math.floor(Math.min(a[1], b[1]) - radius));
        int y1 = Math.min(ny - 1, (int) Math.ceil(Math.max(a[1], b[1]) + radius));
        int z0 = Math.max(0, (int) Math.floor(Math.min(a[2], b[2]) - radius));
        int z1 = Math.min(nz - 1, (int) Math.ceil(Math.max(a[2], b[2]) + radius));
        int taken = 0;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    int i = at(x, y, z, ny, nz);
                    if (owner[i] != id) continue;
                    // Distances are measured from voxel centres, which sit at +0.5 on each axis.
                    double cx = (x + 0.5) - a[0];
                    double cy = (y + 0.5) - a[1];
                    double cz = (z + 0.5) - a[2];
                    // The projection is clamped to [0,1], so the tunnel has rounded ends, like a
                    // capsule. A centre projecting to t=1.4 is measured from b.
                    double t = ll < 1e-12 ? 0 : Math.max(0, Math.min(1,
                            (cx * dx + cy * dy + cz * dz) / ll));
                    double ex = cx - dx * t, ey = cy - dy * t, ez = cz - dz * t;
                    // Squared distances are compared, so no sqrt is needed; a centre exactly on
                    // the radius is emptied.
                    if (ex * ex + ey * ey + ez * ez <= r2) {
                        owner[i] = -1;
                        taken++;
                    }
                }
        return taken;
    }

    /**
     * Take out every voxel of {@code id} that a predicate selects.
     *
     * @return how many voxels were emptied
     */
    public static int take(int[] owner, int nx, int ny, int nz, int id, Takes p) {
        int taken = 0;
        for (int x = 0; x < nx; x++)
            for (int y = 0; y < ny; y++)
                for (int z = 0; z < nz; z++) {
                    int i = at(x, y, z, ny, nz);
                    // The predicate runs only on voxels owned by id, and it gets integer grid
                    // coordinates, not centres.
                    if (owner[i] == id && p.test(x, y, z)) {
                        owner[i] = -1;
                        taken++;
                    }
                }
        return taken;
    }

    /**
     * Slice a part along a plane (voxel-grid coordinates): voxels are grouped by
     * the side of the plane their center lies on, and every face-connected lump
     * within one side becomes its own piece; the largest keeps {@code id}.
     *
     * @param nextId first id for the new pieces
     * @return ids of the new pieces
     */
    public static List<Integer> cut(int[] owner, int nx, int ny, int nz, int id,
                                    double[] point, double[] normal, int nextId) {
        // Only entries of id's voxels are written. A centre exactly on the plane (dot = 0) counts
        // as the near side (false).
        boolean[] far = new boolean[owner.length]; // side of the plane
        for (int x = 0; x < nx; x++)
            for (int y = 0; y < ny; y++)
                for (int z = 0; z < nz; z++) {
                    int i = at(x, y, z, ny, nz);
                    if (owner[i] == id)
                        far[i] = (x + 0.5 - point[0]) * normal[0]
                               + (y + 0.5 - point[1]) * normal[1]
                               + (z + 0.5 - point[2]) * normal[2] > 0;
                }
        return relabel(owner, nx, ny, nz, id, far, nextId);
    }

    /**
     * Break a part up into its face-connected lumps without a plane; the
     * largest keeps {@code id}.
     *
     * @return ids of the new pieces
     */
    public static List<Integer> split(int[] owner, int nx, int ny, int nz, int id, int nextId) {
        return relabel(owner, nx, ny, nz, id, null, nextId);
    }

    /**
     * Break a part into up to {@code chunks} pieces: seeds are spread far apart
     * and every voxel joins its nearest seed by noisy distance, so the joints
     * are jagged, not flat. Lumps left disconnected afterwards break off
     * through {@link #split}.
     *
     * @param nextId first fresh id to hand out
     * @return ids of the fresh pieces
     */
    public static List<Integer> burst(int[] owner, int nx, int ny, int nz, int id,
                                      int chunks, long seed, int nextId) {
        return burstAt(owner, nx, ny, nz, id, chunks, seed, nextId, null);
    }

    /**
     * {@link #burst} with a blast point (voxel-grid coordinates): the first seed
     * is the voxel nearest the blow, and every later seed, while still preferred
     * far from the others, is ranked down by its distance from the blow, so the
     * pieces crowd around it.
     */
    public static List<Integer> burstAt(int[] owner, int nx, int ny, int nz, int id,
                                        int chunks, long seed, int nextId, double[] at) {
        List<int[]> mine = new ArrayList<>();
        for (int x = 0; x < nx; x++)
            for (int y = 0; y < ny; y++)
                for (int z = 0; z < nz; z++)
                    if (owner[at(x, y, z, ny, nz)] == id) mine.add(new int[]{x, y, z});
        // k is clamped to [1, voxel count]. An empty part gives k=1, and split then finds no lumps
        // and returns an empty list.
        int k = Math.max(1, Math.min(chunks, mine.size()));
        if (k <= 1) return split(owner, nx, ny, nz, id, nextId);
        SplittableRandom rng = new SplittableRandom(seed);
        int[][] seeds = new int[k][];
        // The nearestTo branch is reached only with k≥2, so mine is never empty there.
        seeds[0] = at == null ? mine.get(rng.nextInt(mine.size())) : nearestTo(mine, at);
        // The cube root of the voxel count, e.g. 1000 voxels gives 10.
        double size = Math.cbrt(mine.size()); // body scale
        for (int s = 1; s < k; s++) {         // farthest-point, best of six
            int[] best = null;                // candidates, softened toward the blow
            double bestD = -1;
            // Each of six random candidates is scored by its squared distance to the nearest seed
            // chosen so far. Candidates can repeat a seed voxel and score 0.
            for (int t = 0; t < 6; t++) {
                int[] c = mine.get(rng.nextInt(mine.size()));
                double d = Double.MAX_VALUE;
                for (int q = 0; q < s; q++) d = Math.min(d, dist2(c, seeds[q]));
                if (at != null) {
                    double fromBlow = Math.sqrt(sq(c[0] + 0.5 - at[0])
                            + sq(c[1] + 0.5 - at[1]) + sq(c[2] + 0.5 - at[2]));
                    // Example: size 10 and a candidate 5 from the blow give a divisor (1+2*5/10)^2
                    // = 4, so its score is quartered.
                    d /= sq(1 + BLOW_CROWD * fromBlow / Math.max(1, size));
                }
                // bestD starts at -1, so even a zero-score candidate is taken and best is never
                // null.
                if (d > bestD) { bestD = d; best = c; }
            }
            seeds[s] = best;
        }
        // noise lies in [-0.5,0.5), so each distance moves by up to ±shake/2. Size 10 gives shake
        // 1.8; small parts get 1.
        double shake = Math.max(1, size * 0.18); // joint jaggedness
        // Drawn from the same generator after the seeds, so a given seed always yields the same
        // partition.
        long salt = rng.nextLong();              // fixed per blow: deterministic
        // For each world index, the winning seed, or -1 outside the part.
        int[] group = new int[owner.length];
        Arrays.fill(group, -1);
        for (int[] v : mine) {
            int best = 0;
            double bestD = Double.MAX_VALUE;
            for (int s = 0; s < k; s++) {
                // The noise is fixed per voxel-and-seed pair, which makes neighbouring voxels
                // disagree near a boundary and gives the jagged joints.
                double d = Math.sqrt(dist2(v, seeds[s])) + shake * noise(v[0], v[1], v[2], s, salt);
                if (d < bestD) { bestD = d; best = s; }
            }
            group[at(v[0], v[1], v[2], ny, nz)] = best;
        }
        List<Integer> made = new ArrayList<>();
        int next = nextId;
        for (int s = 0; s < k; s++) {
            // next advances only for chunks that end up with voxels, so no id is spent but never
            // reported.
            int chunkId = s == 0 ? id : next;
            for (int i = 0; i < owner.length; i++)
                if (group[i] == s) owner[i] = chunkId;
            // Duplicate or losing seeds can leave a chunk with no voxels; it is not listed.
            if (s > 0 && count(owner, chunkId) > 0) { made.add(chunkId); next++; }
        }
        // Every chunk sheds the lumps the cut left disconnected.
        List<Integer> all = new ArrayList<>(made);
        // Its stray lumps are shed first, so they take the first ids after the chunks.
        all.add(0, id); // the original id first
        // Iterates the copy, because made grows inside the loop.
        for (int chunkId : all) {
            List<Integer> more = split(owner, nx, ny, nz, chunkId, next);
            // Advancing by the number of ids split hands out keeps every id unique.
            next += more.size();
            made.addAll(more);
        }
        return made;
    }

    static final double BLOW_CROWD = 2.0; // how strongly seeds crowd toward the blow

    /**
     * Label every face-connected lump of {@code id} (within one side of the
     * plane when {@code far} is given). The largest lump keeps {@code id}; every
     * other lump gets a fresh id starting at {@code nextId}.
     *
     * @return the fresh ids
     */
    private static List<Integer> relabel(int[] owner, int nx, int ny, int nz, int id,
                                         boolean[] far, int nextId) {
        // A lump label per world index.
        int[] lump = new int[owner.length]; // per voxel, -1 = none
        Arrays.fill(lump, -1);
        List<Integer> sizes = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int s = 0; s < owner.length; s++) {
            // Scanning in index order starts a new lump at each id voxel not yet labelled.
            if (owner[s] != id || lump[s] >= 0) continue;
            // label is also the lump's index in sizes.
            int label = sizes.size(), size = 0;
            // Marking a voxel when it is queued, not when it is polled, keeps any voxel from being
            // queued twice.
            lump[s] = label;
            queue.add(s);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                size++;
                // The inverse of at(): i=56 with nz=5 and ny=4 gives z=1, rest=11, y=3, x=2.
                int z = i % nz, rest = i / nz, y = rest % ny, x = rest / ny;
                // Only the six face neighbours count; voxels touching by an edge or corner stay
                // apart.
                for (int d = 0; d < 6; d++) {
                    int ax = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int ay = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    int az = z + (d == 4 ? 1 : d == 5 ? -1 : 0);
                    if (ax < 0 || ay < 0 || az < 0 || ax >= nx || ay >= ny || az >= nz) continue;
                    int j = at(ax, ay, az, ny, nz);
                    // With far, the flood never crosses the plane, so two sides touching face to
                    // face still become separate lumps.
                    if (owner[j] == id && lump[j] < 0 && (far == null || far[j] == far[i])) {
                        lump[j] = label;
                        queue.add(j);
                    }
                }
            }
            sizes.add(size);
        }
        List<Integer> made = new ArrayList<>();
        // Zero or one lump leaves the owner array untouched.
        if (sizes.size() <= 1) return made; // one piece: nothing came loose
        int keep = 0;
        // The test is strict, so on a tie the lowest-numbered lump, the one first met in index
        // order, keeps id.
        for (int l = 1; l < sizes.size(); l++)
            if (sizes.get(l) > sizes.get(keep)) keep = l;
        int[] ids = new int[sizes.size()];
        int next = nextId;
        for (int l = 0; l < sizes.size(); l++) {
            ids[l] = l == keep ? id : next++;
            if (l != keep) made.add(ids[l]);
        }
        for (int i = 0; i < owner.length; i++) if (lump[i] >= 0) owner[i] = ids[lump[i]];
        return made;
    }

    private static int[] nearestTo(List<int[]> voxels, double[] at) {
        // Seeded with the first voxel, so the list must not be empty.
        int[] best = voxels.get(0);
        double bestD = Double.MAX_VALUE;
        for (int[] v : voxels) {
            double d = sq(v[0] + 0.5 - at[0]) + sq(v[1] + 0.5 - at[1]) + sq(v[2] + 0.5 - at[2]);
            if (d < bestD) { bestD = d; best = v; }
        }
        return best;
    }

    private static double sq(double v) { return v * v; }

    private static double dist2(int[] a, int[] b) {
        // Both arguments are integer corners, so the +0.5 offsets cancel.
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** Deterministic hash noise in [-0.5, 0.5) — no RNG state to drift. */
    private static double noise(int x, int y, int z, int s, long salt) {
        // Folds the coordinates, the seed index and the salt into one long; the shifts and
        // multiply below spread its bits.
        long h = salt ^ x * 73856093L ^ y * 19349663L
                ^ z * 83492791L ^ s * 2654435761L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The top 53 bits scaled into [0,1), then shifted down by 0.5.
        return (h >>> 11) / (double) (1L << 53) - 0.5;
    }
}
