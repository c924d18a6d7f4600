/*
 * Turns a grid of solid and empty cells into numbered lumps, and gives each lump a launch
 * velocity. `cut` counts the solid cells and places seed points with `scatter`. It then shifts
 * every cell's position with noise from `bend` and gives the cell to the seed whose reach-weighted
 * distance is smallest. After that, three `Field` passes edit the same label array in place and
 * must run in this order: `oneLumpEach` splits disconnected pieces, `joinScraps` merges the small
 * ones, and `numbered` packs the lump numbers. `pieces` picks the lump count passed to `cut`;
 * `warp` and `launch` are separate helpers built on the same noise and limits.
 */
package dev.tomer.visceral.client.gore;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/**
 * Cuts a slime's body into lumps.
 *
 * <p>The body is a flat field of cells (no mesh to slice). The cut is made by scattering seed points
 * across the field, bending each cell's position with smooth noise, then giving every cell to whichever
 * seed is nearest, weighted by that seed's reach. The result is lobed lumps of varying size. Each lump is
 * then kept in one connected piece, and scraps below a minimum size are merged into the smallest lump
 * that touches them, so nothing is lost.</p>
 */
public final class SlimeGibCut {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private SlimeGibCut() {
    }

    /** Most lumps {@link #pieces} asks for. */
    public static final int MOST = 40;
    /** Fewest lumps {@link #pieces} asks for. */
    private static final int FEWEST = 6;
    /**
     * `pieces` starts from this count plus `PER_SIZE` for each unit of size.
     */
    private static final double BASE = 8.0;
    private static final double PER_SIZE = 6.5;
    /** How much each living slime lowers the piece count. */
    private static final double ALIVE_SHARE = 0.125;
    /**
     * Each seed point is the best of this many random candidates: the one standing farthest from the
     * seeds already placed.
     */
    private static final int CANDIDATES = 8;
    /**
     * Bend strength as a share of the average lump radius; `cut` doubles it before use.
     */
    private static final float WARP = 0.7F;
    /**
     * Frequency multiplier for the second, finer noise layer in `bend`; `FINE_SHARE` is that
     * layer's weight relative to the first.
     */
    private static final float FINE = 2.7F;
    private static final float FINE_SHARE = 0.3F;

    /** How fast a lump may be flung. */
    public static final double FASTEST = 26.0;

    /** Pieces this cut makes, from the body's size, the quality setting, and how many slimes still live. */
    public static int pieces(int size, double quality, int alive) {
        // Size below 1 counts as 1, and quality is clamped to [0.1, 1]; for example size 2 at full
        // quality gives (8 + 13) * 1 = 21.
        double n = (BASE + PER_SIZE * Math.max(1, size)) * Math.max(0.1, Math.min(1.0, quality));
        // The cap at `MOST` comes before the alive scaling, so the result never goes above 40.
        // With 3 living slimes the factor is 1 - 0.375 = 0.625, so 21 becomes 13.125; from 6
        // slimes on, the factor stays at its floor of 0.25.
        n = Math.min(MOST, n) * Math.max(0.25, 1.0 - Math.max(0, alive) * ALIVE_SHARE);
        // Rounds, then applies the floor, so the result always lies in [6, 40].
        return Math.max(FEWEST, (int) Math.round(n));
    }

    /**
     * Cuts the field into lumps.
     *
     * @param solid marks each cell that is matter, indexed {@code (x * ny + y) * nz + z}
     * @param nx    cells along x
     * @param ny    cells along y
     * @param nz    cells along z
     * @param pieces how many lumps to cut into, before merging
     * @param seed  which cut this is; the same seed cuts the same blob the same way
     * @return a lump number for every cell, {@code -1} where there is no matter
     */
    public static int[] cut(boolean[] solid, int nx, int ny, int nz, int pieces, long seed) {
        // Non-solid cells keep -1 through every later pass, and each pass skips negative labels.
        int[] label = new int[solid.length];
        Arrays.fill(label, -1);
        int total = 0;
        for (boolean s : solid) {
            total += s ? 1 : 0;
        }
        // An empty field returns before any random numbers are drawn.
        if (total == 0) {
            return label;
        }
        // There are never more seeds than solid cells, and a zero or negative request still cuts
        // one lump.
        int want = Math.max(1, Math.min(pieces, total));
        // Every random draw comes from this one generator in a fixed order: `scatter` first, then
        // the reaches. Reordering the draws would change the cut that a given seed produces.
        Random random = new Random(seed ^ 0x6C1B5L);
        float[][] middles = scatter(solid, nx, ny, nz, total, want, random);
        /* How far each gib's claim reaches, so lumps come out uneven instead of the same size. */
        float[] reach = new float[want];
        for (int m = 0; m < want; m++) {
            // Reach falls in [0.72, 1.47), so one seed's weighted pull can be about twice
            // another's.
            reach[m] = 0.72F + random.nextFloat() * 0.75F;
        }
        // This is the cube root of the cells per lump, scaled down; 1000 cells in 8 lumps gives
        // cbrt(125) * 0.62 = 3.1.
        float radius = (float) Math.cbrt((double) total / want) * 0.62F;
        /* Noise scale and strength follow the average lump radius. */
        float f = 0.90F / Math.max(1.0F, radius);
        float amount = radius * WARP * 2.0F;
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                for (int z = 0; z < nz; z++) {
                    int i = (x * ny + y) * nz + z;
                    if (!solid[i]) {
                        continue;
                    }
                    // Each axis uses its own seed offset so the three shifts differ, and noise is
                    // sampled at the unshifted grid point. The shifted point is used only for the
                    // distance test; the cell's label still goes to its own index.
                    float px = x + bend(x, y, z, f, amount, seed + 1L);
                    float py = y + bend(x, y, z, f, amount, seed + 2L);
                    float pz = z + bend(x, y, z, f, amount, seed + 3L);
                    /* Nearest gib wins, with distance divided by its reach, so a far-reaching gib
                      claims cells past a shorter one. */
                    int best = 0;
                    float bestD = Float.MAX_VALUE;
                    for (int m = 0; m < want; m++) {
                        float dx = px - middles[m][0];
                        float dy = py - middles[m][1];
                        float dz = pz - middles[m][2];
                        // This is squared distance over squared reach, which ranks the same as
                        // distance over reach. For example, distance 3 with reach 1.4 scores 9 /
                        // 1.96 ≈ 4.6, which beats distance 2.5 with reach 0.8 at 6.25 / 0.64 ≈
                        // 9.8.
                        float d = (dx * dx + dy * dy + dz * dz) / (reach[m] * reach[m]);
                        // The strict comparison gives ties to the lower seed index. A seed drawn
                        // twice therefore gets no cells, and its number disappears in `numbered`.
                        if (d < bestD) {
                            bestD = d;
                            best = m;
                        }
                    }
                    label[i] = best;
                }
            }
        }
        Field field = new Field(solid, nx, ny, nz);
        int count = field.oneLumpEach(label, want);
        // The scrap threshold is about a sixth of the average lump size, never below 4; 1000 cells
        // in 8 lumps gives 1000 / 48 = 20.
        count = field.joinScraps(label, count, Math.max(4, total / (want * 6)));
        return field.numbered(label, count);
    }

    private static float bend(int x, int y, int z, float f, float amount, long seed) {
        float g = f * FINE;
        // Adds two noise layers: one at frequency f with full strength, and one at `FINE` times
        // that frequency with `FINE_SHARE` of the strength. Each sample is shifted down by 0.5
        // before scaling.
        return (SlimeTear.smooth(x * f, y * f, z * f, seed) - 0.5F) * amount
                + (SlimeTear.smooth(x * g, y * g, z * g, seed + 50L) - 0.5F) * amount * FINE_SHARE;
    }

    /**
     * Scatters the starting points, farthest-point style: each new one is the best of a handful of random
     * draws from solid cells, where "best" is the one standing farthest from all the points placed before.
     */
    private static float[][] scatter(boolean[] solid, int nx, int ny, int nz, int total, int want, Random random) {
        // Lists the solid cell indices so candidates can be drawn uniformly from matter; `total`
        // must equal the solid count for the array to fill exactly.
        int[] cells = new int[total];
        int n = 0;
        for (int i = 0; i < solid.length; i++) {
            if (solid[i]) {
                cells[n++] = i;
            }
        }
        float[][] middles = new float[want][];
        for (int m = 0; m < want; m++) {
            float[] best = null;
            // Starting below zero means the first candidate is always taken. For the first seed
            // every candidate's distance stays at `Float.MAX_VALUE`, so the first draw wins, but
            // all the draws still consume random numbers.
            float bestD = -1.0F;
            for (int c = 0; c < CANDIDATES; c++) {
                int i = cells[random.nextInt(total)];
                int z = i % nz;
                int rest = i / nz;
                // Splits the index back into x, y, z and jitters each coordinate by up to half a
                // cell, so seeds sit inside the cell rather than on grid points.
                float[] p = {rest / ny + random.nextFloat() - 0.5F, rest % ny + random.nextFloat() - 0.5F, z + random.nextFloat() - 0.5F};
                float d = Float.MAX_VALUE;
                for (int o = 0; o < m; o++) {
                    float dx = p[0] - middles[o][0];
                    float dy = p[1] - middles[o][1];
                    float dz = p[2] - middles[o][2];
                    d = Math.min(d, dx * dx + dy * dy + dz * dz);
                }
                // The strict comparison keeps the earlier candidate on a tie.
                if (d > bestD) {
                    bestD = d;
                    best = p;
                }
            }
            middles[m] = best;
        }
        return middles;
    }

    /** Writes a smooth noise offset for a point, scaled to the cell size. */
    public static void warp(float x, float y, float z, double cell, long seed, float[] out) {
        // Noise frequency is 0.42 per cell and the offset spans 1.5 cells; `out` needs at least
        // three slots.
        float f = (float) (0.42 / cell);
        float amount = (float) (cell * 1.5);
        out[0] = (SlimeTear.smooth(x * f, y * f, z * f, seed + 11) - 0.5F) * amount;
        out[1] = (SlimeTear.smooth(x * f, y * f, z * f, seed + 23) - 0.5F) * amount;
        out[2] = (SlimeTear.smooth(x * f, y * f, z * f, seed + 37) - 0.5F) * amount;
    }

    /**
     * Gives a lump its launch velocity: partly along the hit's force, partly outward from the body's
     * middle, with an upward kick, capped at {@link #FASTEST}.
     */
    public static double[] launch(double fromX, double fromY, double fromZ, double forceX, double forceY, double forceZ, double width, Random random) {
        double force = Math.sqrt(forceX * forceX + forceY * forceY + forceZ * forceZ);
        // A near-zero force falls back to straight up. Because `along` scales with `force`, that
        // fallback adds almost nothing.
        double fx = force > 1.0E-6 ? forceX / force : 0.0;
        double fy = force > 1.0E-6 ? forceY / force : 1.0;
        double fz = force > 1.0E-6 ? forceZ / force : 0.0;
        double from = Math.sqrt(fromX * fromX + fromY * fromY + fromZ * fromZ);
        double ox;
        double oy;
        double oz;
        // A lump at the body's middle has no outward direction, so it gets a random horizontal one
        // with a small, unnormalized upward part.
        if (from > 1.0E-4) {
            ox = fromX / from;
            oy = fromY / from;
            oz = fromZ / from;
        } else {
            double a = random.nextDouble() * Math.PI * 2.0;
            ox = Math.cos(a);
            oy = 0.30;
            oz = Math.sin(a);
        }
        // This is the cosine between the outward direction and the force direction. Lumps on the
        // side the hit pushes toward get up to 45% more push along the force, and lumps on the far
        // side get less.
        double behind = ox * fx + oy * fy + oz * fz;
        // For force 10, a cosine of 1 and a random draw of 0, this gives 10 * 0.30 * 1.45 = 4.35.
        double along = force * (0.30 + 0.35 * random.nextDouble()) * (1.0 + 0.45 * behind);
        // For width 1, force 10 and a middle random draw of 0.5, this gives (2.5 + 1.5 + 2.2) *
        // 1.0 = 6.2.
        double out = (2.5 + width * 1.5 + force * 0.22) * (0.55 + 0.9 * random.nextDouble());
        double[] v = {fx * along + ox * out, fy * along + oy * out + 1.0 + random.nextDouble() * 1.6, fz * along + oz * out};
        double speed = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Scales all three components by the same factor, so direction is kept and only speed is
        // capped.
        if (speed > FASTEST) {
            for (int a = 0; a < 3; a++) {
                v[a] *= FASTEST / speed;
            }
        }
        return v;
    }

    /** The body as a grid, with the joining and renumbering the cut needs. */
    private static final class Field {
        /**
         * These are shared with the caller, not copied; the index layout matches `cut`.
         */
        final boolean[] solid;
        final int nx;
        final int ny;
        final int nz;

        Field(boolean[] solid, int nx, int ny, int nz) {
            this.solid = solid;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }

        int at(int x, int y, int z) {
            // Returns -1 outside the grid, so neighbour loops never wrap across an edge.
            return x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz ? -1 : (x * ny + y) * nz + z;
        }

        int[] xyz(int i) {
            int z = i % nz;
            int rest = i / nz;
            return new int[]{rest / ny, rest % ny, z};
        }

        /** Keeps only each gib's biggest connected lump, so no lump is two pieces wearing one number. */
        int oneLumpEach(int[] label, int count) {
            // Connected-component id for each cell; components follow face contact and never cross
            // a change of label.
            int[] lump = new int[label.length];
            Arrays.fill(lump, -1);
            int[] biggest = new int[count];
            int[] biggestSize = new int[count];
            Arrays.fill(biggest, -1);
            int lumps = 0;
            // Component sizes grow by doubling, since the number of components is not known ahead
            // of time.
            int[] size = new int[16];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int i = 0; i < label.length; i++) {
                if (label[i] < 0 || lump[i] >= 0) {
                    continue;
                }
                if (lumps == size.length) {
                    size = Arrays.copyOf(size, lumps * 2);
                }
                lump[i] = lumps;
                queue.add(i);
                while (!queue.isEmpty()) {
                    int c = queue.poll();
                    size[lumps]++;
                    for (int[] s : STEPS) {
                        int[] p = xyz(c);
                        int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                        if (n >= 0 && label[n] == label[c] && lump[n] < 0) {
                            lump[n] = lumps;
                            queue.add(n);
                        }
                    }
                }
                // Records the largest component of each label; on a tie, the component found first
                // in index order is kept.
                if (size[lumps] > biggestSize[label[i]]) {
                    biggestSize[label[i]] = size[lumps];
                    biggest[label[i]] = lumps;
                }
                lumps++;
            }
            boolean strayed = false;
            for (int i = 0; i < label.length; i++) {
                // Every cell outside its label's largest component is marked -2 as a stray.
                if (label[i] >= 0 && biggest[label[i]] != lump[i]) {
                    label[i] = -2;
                    strayed = true;
                }
            }
            if (!strayed) {
                return count;
            }
            /* Give stray cells to a gib beside them; strays that touch no gib get new numbers below. */
            boolean moved = true;
            // Sweeps repeat until nothing changes, because strays deep inside a cluster only gain
            // a labelled neighbour after the outer ones are filled. A stray may take any bordering
            // label, not just the one it had.
            while (moved) {
                moved = false;
                for (int i = 0; i < label.length; i++) {
                    if (label[i] != -2) {
                        continue;
                    }
                    int[] p = xyz(i);
                    for (int[] s : STEPS) {
                        int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                        if (n >= 0 && label[n] >= 0) {
                            label[i] = label[n];
                            moved = true;
                            break;
                        }
                    }
                }
            }
            // Strays left here have no labelled neighbour at all, such as a separate island of
            // solid cells. Each connected group of them gets a fresh number past `count`.
            for (int i = 0; i < label.length; i++) {
                if (label[i] == -2) {
                    label[i] = count;
                    queue.add(i);
                    while (!queue.isEmpty()) {
                        int[] p = xyz(queue.poll());
                        for (int[] s : STEPS) {
                            int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                            if (n >= 0 && label[n] == -2) {
                                label[n] = count;
                                queue.add(n);
                            }
                        }
                    }
                    count++;
                }
            }
            return count;
        }

        /** Folds every lump smaller than {@code smallest} into the smallest lump that touches it. */
        int joinScraps(int[] label, int count, int smallest) {
            // Lump numbers run up to `count`, and some may already have no cells.
            int[] size = new int[count];
            for (int l : label) {
                if (l >= 0) {
                    size[l]++;
                }
            }
            // Lumps are visited in number order, and sizes are updated as merges happen. A lump
            // that grows past `smallest` from an earlier merge is left alone when its turn comes.
            for (int small = 0; small < count; small++) {
                if (size[small] == 0 || size[small] >= smallest) {
                    continue;
                }
                int into = -1;
                for (int i = 0; i < label.length; i++) {
                    if (label[i] != small) {
                        continue;
                    }
                    int[] p = xyz(i);
                    for (int[] s : STEPS) {
                        int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                        // Across every face neighbour of the scrap, keeps the smallest other lump
                        // by current size; on a tie, the first one found in index order is kept.
                        if (n >= 0 && label[n] >= 0 && label[n] != small && (into < 0 || size[label[n]] < size[into])) {
                            into = label[n];
                        }
                    }
                }
                // A scrap that touches no other lump stays as it is.
                if (into < 0) {
                    continue;
                }
                for (int i = 0; i < label.length; i++) {
                    if (label[i] == small) {
                        label[i] = into;
                    }
                }
                size[into] += size[small];
                // The emptied number stays unused and `count` does not shrink; `numbered` closes
                // the gaps.
                size[small] = 0;
            }
            return count;
        }

        /** Renumbers the lumps that are left as 0, 1, 2, ... in order of first appearance. */
        int[] numbered(int[] label, int count) {
            // Maps each old number to a new one; unused numbers stay at -1 and are never reached.
            int[] to = new int[count];
            Arrays.fill(to, -1);
            int next = 0;
            for (int i = 0; i < label.length; i++) {
                if (label[i] < 0) {
                    continue;
                }
                if (to[label[i]] < 0) {
                    to[label[i]] = next++;
                }
                // Rewrites the array in place and returns the same array.
                label[i] = to[label[i]];
            }
            return label;
        }
    }

    /**
     * Only the six face neighbours count as touching; cells meeting only at an edge or corner are
     * not connected.
     */
    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
}
