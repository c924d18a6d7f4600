/*
 * Breaks a solid voxel grid into numbered pieces, and tests points against a rounded,
 * noise-roughened box interior for hollowing. tear copies the grid into a Field and strips tiny
 * loose bits. It then draws cracks: each walks arms over the unit sphere and stamps every solid
 * cell along rays from the grid centre, so a line becomes a sheet through the body. Stamped cells
 * split the rest into flood-filled patches. More cracks are aimed at the largest patch until
 * counts and sizes fit, or the lines cover too much. settle then regrows patches over the line
 * cells, merges or splits fragments and renumbers them from zero.
 */
package dev.tomer.visceral.client.gore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

import org.joml.Vector3f;

/**
 * Tears a voxel body into pieces along random fracture lines, working on an integer grid.
 *
 * <p>{@link #hollow} tests a point against the rounded, noise-roughened interior of a box, and
 * {@link #tear} cuts a solid grid into labelled pieces along a set of cracks.
 */
public final class SlimeTear {

    public static final float WALL_PIXELS = 1.15F;

    /** Corner rounding exponent for {@link #hollow}. */
    private static final float ROUNDNESS = 3.2F;

    /**
     * Arc length, in radians on the unit sphere, that each arm walks at most; each step turns the
     * ray direction by about step radians.
     */
    private static final float LONGEST_LINE = 6;
    /**
     * Arc length an arm must have travelled past a cell it stamped before touching that cell again
     * counts as a crossing; arm converts it to a step count.
     */
    private static final float OWN_TRAIL = 1.2F;
    /**
     * Fraction of solid cells the lines may cover before tear stops adding cracks.
     */
    private static final float MOST_LINE = 0.45F;
    /**
     * Connected solid groups with fewer cells than this are cleared by dropCrumbs.
     */
    private static final int CRUMB = 3;
    /**
     * Six face-neighbour offsets used by every flood fill and growth, so cells touching only at an
     * edge or corner are not connected.
     */
    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private SlimeTear() {
    }

    /**
     * Whether {@code (x,y,z)}, relative to the body's centre, lies inside the rounded interior
     * left after a wall {@code wall} deep is taken from a body spanning {@code halfX/halfY/halfZ}.
     */
    public static boolean hollow(float x, float y, float z, float halfX, float halfY, float halfZ, float wall,
            long seed) {
        // Each axis is scaled by the interior half-size; the 0.5 floor keeps the divisor positive
        // when the wall is as deep as the body is wide.
        float qx = Math.abs(x) / Math.max(0.5F, halfX - wall);
        float qy = Math.abs(y) / Math.max(0.5F, halfY - wall);
        float qz = Math.abs(z) / Math.max(0.5F, halfZ - wall);
        // Superellipse norm, with q = 1 on the interior surface; the exponent lies between a
        // sphere (2) and a box. On the diagonal with qx = qy = qz = 0.9, q ≈ 1.27, so corners of
        // the box are cut away.
        double q = Math.pow(Math.pow(qx, ROUNDNESS) + Math.pow(qy, ROUNDNESS) + Math.pow(qz, ROUNDNESS),
                1 / ROUNDNESS);
        // Low-frequency noise roughens the inner surface.
        float scale = 2.2F / Math.max(halfX, 1);
        // smooth stays within [0,1], so the threshold moves between 0.89 and 1.11, shifting the
        // inner surface by up to 11%.
        return q < 1 + (smooth(x * scale, y * scale, z * scale, seed) - 0.5F) * 0.22F;
    }

    /**
     * Breaks the body into pieces, returning a piece index per cell (-1 outside the body).
     *
     * @param body the solid cells, indexed {@code (x*ny+y)*nz+z}
     */
    public static int[] tear(boolean[] body, int nx, int ny, int nz, List<float[]> pushes, long seed, int pieces) {
        // Field works on a clone, so the caller's body array is not changed.
        Field field = new Field(body, nx, ny, nz);
        Random random = new Random(seed);
        // dropCrumbs clears cells in the field's copy; total counts only the solid cells left.
        int total = field.dropCrumbs();
        // Per-cell id of the arm that stamped the cell, with 0 meaning unstamped; arm ids start at
        // 1.
        int[] line = new int[body.length];
        // Must be allocated before any crack, since mark writes a step stamp per cell.
        field.walked = new int[body.length];
        // With nothing solid left, every cell is reported as outside.
        if (total == 0) {
            int[] none = new int[body.length];
            java.util.Arrays.fill(none, -1);
            return none;
        }
        // One crack per push, with the push vector taken as a direction from the grid centre.
        for (float[] p : pushes) {
            Vector3f at = new Vector3f(p[0], p[1], p[2]);
            // A near-zero push gets a random direction, mostly horizontal with a slight upward
            // tilt.
            if (at.lengthSquared() < 1e-6F) {
                at.set(random.nextFloat() - 0.5F, 0.2F, random.nextFloat() - 0.5F);
            }
            field.crack(line, at.normalize(), random);
        }
        // Size bounds for a piece, from the solid total and the wanted piece count.
        int smallest = Math.max(6, total / (pieces * 3)), biggest = Math.max(smallest * 3, total * 12 / (pieces * 5));
        // At most pieces*3 extra cracks; each round relabels patches because the previous crack
        // changed the lines.
        for (int round = 0; round < pieces * 3; round++) {
            int[] label = new int[body.length];
            int[] size = field.patches(line, label);
            int big = 0, patches = 0;
            // Counts patches large enough to be a piece and finds the largest, keeping the first
            // index on ties.
            for (int l = 0; l < size.length; l++) {
                patches += size[l] >= smallest ? 1 : 0;
                big = size[l] > size[big] ? l : big;
            }
            // Stops once there are at least pieces-2 sizeable patches and the largest is within
            // bounds, or once lines cover more than MOST_LINE of the solid; && binds before ||.
            if (patches >= pieces - 2 && size[big] <= biggest || field.lineCells(line) > total * MOST_LINE) {
                break;
            }
            // The next crack starts toward the centroid of the largest patch, so that patch is the
            // one cut.
            field.crack(line, field.middleOf(label, big, random), random);
        }
        // Final labelling after the last crack; settle may grow the count up to pieces + 2.
        int[] label = new int[body.length];
        int[] size = field.patches(line, label);
        return field.settle(label, size, smallest, biggest, pieces + 2, random);
    }

    /** A random direction perpendicular to {@code u}. */
    private static Vector3f tangent(Vector3f u, Random random) {
        // The y component is scaled by 0.6, so tangents lean toward the horizontal.
        Vector3f t = new Vector3f(random.nextFloat() - 0.5F, (random.nextFloat() - 0.5F) * 0.6F,
                random.nextFloat() - 0.5F);
        // Removes the component along u; this relies on u being unit length, which both callers of
        // crack supply.
        t.sub(new Vector3f(u).mul(t.dot(u)));
        // When the random vector is nearly parallel to u, a fixed vector is used instead; for unit
        // u its dot product with u is 0.3·u.z·(1 − |u|²) = 0.
        if (t.lengthSquared() < 1e-6F) {
            t.set(u.y, -u.x, 0.3F).sub(new Vector3f(u).mul(0.3F * u.z));
        }
        return t.normalize();
    }

    /** Cheap value noise in {@code [0,1]}. */
    public static float smooth(float x, float y, float z, long seed) {
        // The floor picks the lattice cell containing the point, negative coordinates included.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        // Smoothstep weights have zero slope at 0 and 1, so the noise has no creases at cell
        // faces.
        float fx = fade(x - ix), fy = fade(y - iy), fz = fade(z - iz);
        // Trilinear blend of the eight corner values: a on the iz face, b on the iz + 1 face, then
        // mixed along z.
        float a = mix(mix(value(ix, iy, iz, seed), value(ix + 1, iy, iz, seed), fx),
                mix(value(ix, iy + 1, iz, seed), value(ix + 1, iy + 1, iz, seed), fx), fy);
        float b = mix(mix(value(ix, iy, iz + 1, seed), value(ix + 1, iy, iz + 1, seed), fx),
                mix(value(ix, iy + 1, iz + 1, seed), value(ix + 1, iy + 1, iz + 1, seed), fx), fy);
        return mix(a, b, fz);
    }

    private static float fade(float t) {
        return t * t * (3 - 2 * t);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Hashes the lattice point with the seed, so the same inputs always give the same value.
     */
    private static float value(int x, int y, int z, long seed) {
        long h = seed ^ (x * -7046029254386353131L) ^ (y * -4417276706812531889L) ^ (z * 1609587929392839161L);
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // The low 20 bits are scaled to [0,1], both ends included.
        return (h & 0xFFFFF) / (float) 0xFFFFF;
    }

    /** One body in grid form. */
    private static final class Field {
        /**
         * The field's own copy; dropCrumbs clears cells in it.
         */
        final boolean[] solid;
        final int nx, ny, nz;
        /**
         * Grid centre in cell coordinates; radius is half the longest side and sets arm step size
         * and ray length.
         */
        final float cx, cy, cz, radius;
        /**
         * Next arm id; starting at 1 keeps 0 free to mean no line.
         */
        int walks = 1;
        /**
         * Step count at which each cell was stamped by its owning arm; only meaningful where line
         * is non-zero.
         */
        int[] walked;

        Field(boolean[] body, int nx, int ny, int nz) {
            this.solid = body.clone();
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.cx = (nx - 1) * 0.5F;
            this.cy = (ny - 1) * 0.5F;
            this.cz = (nz - 1) * 0.5F;
            this.radius = Math.max(nx, Math.max(ny, nz)) * 0.5F;
        }

        /**
         * Returns -1 outside the grid, which every neighbour loop uses as its bounds check.
         */
        int at(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < nx && y < ny && z < nz ? (x * ny + y) * nz + z : -1;
        }

        /**
         * Inverse of at for an in-range index.
         */
        int[] xyz(int i) {
            int z = i % nz, rest = i / nz;
            return new int[]{rest / ny, rest % ny, z};
        }

        /**
         * Removes connected bits of solid smaller than {@link #CRUMB} cells and returns how many
         * solid cells remain.
         */
        int dropCrumbs() {
            // Holds the seed index of each cell's component, with -1 meaning not yet visited.
            int[] part = new int[solid.length];
            java.util.Arrays.fill(part, -1);
            int total = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            List<Integer> found = new ArrayList<>();
            for (int i = 0; i < solid.length; i++) {
                if (!solid[i] || part[i] >= 0) {
                    continue;
                }
                found.clear();
                part[i] = i;
                queue.add(i);
                while (!queue.isEmpty()) {
                    int c = queue.poll();
                    found.add(c);
                    int[] p = xyz(c);
                    for (int[] s : STEPS) {
                        int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                        if (n >= 0 && solid[n] && part[n] < 0) {
                            part[n] = i;
                            queue.add(n);
                        }
                    }
                }
                // Small components are cleared but stay marked in part, so they are not visited
                // again.
                if (found.size() < CRUMB) {
                    for (int c : found) {
                        solid[c] = false;
                    }
                } else {
                    total += found.size();
                }
            }
            return total;
        }

        /**
         * One fracture line: two arms walking in opposite directions from {@code from} over the
         * unit sphere, stamped onto {@code line} along rays from the body's centre. The curvature
         * follows a damped random walk, so the line bends in gentle arcs.
         */
        void crack(int[] line, Vector3f from, Random random) {
            // Both arms share one tangent with opposite signs, so the line runs through the start
            // point in both directions.
            Vector3f along = tangent(from, random);
            for (int arm = 0; arm < 2; arm++) {
                // Each arm gets its own vectors because arm mutates them; forks = 1 allows one
                // level of branching.
                arm(line, new Vector3f(from), new Vector3f(along).mul(arm == 0 ? 1 : -1), LONGEST_LINE, random, 1);
            }
        }

        private void arm(int[] line, Vector3f u, Vector3f t, float reach, Random random, int forks) {
            // Every arm, fork or not, gets a fresh id, so each can tell its own trail from others.
            int me = walks++;
            // Scaled by radius so that consecutive rays land about 0.35 cells apart at distance
            // radius from the centre.
            float step = 0.35F / radius;
            // The sqrt(step) noise scale keeps the spread of bend per unit arc the same whatever
            // the step; the starting bend lies in [-2.5, 2.5).
            float root = (float) Math.sqrt(step), bend = (random.nextFloat() - 0.5F) * 5, walked = 0;
            // For example, radius 10 gives step 0.035 and ownTrail = 34 steps.
            int steps = 0, ownTrail = (int) (OWN_TRAIL / step);
            while (walked < reach) {
                // Gaussian kicks plus a pull back toward zero at rate 1.5 per unit arc, so
                // curvature wanders but does not drift away.
                bend += (float) random.nextGaussian() * 7 * root - bend * 1.5F * step;
                bend = Math.max(-7, Math.min(7, bend));
                // Steered bend plus a little wander.
                t.rotateAxis(bend * step + (float) random.nextGaussian() * 2.2F * step, u.x, u.y, u.z);
                // Moves along the heading, then renormalises to stay on the unit sphere.
                u.add(new Vector3f(t).mul(step)).normalize();
                // Makes t tangent and unit length again for the new u; without it t would drift
                // off the tangent plane.
                t.sub(new Vector3f(u).mul(t.dot(u))).normalize();
                walked += step;
                steps++;
                // A crossing ends the arm; its own recent line must not abort it, or a branch
                // dies where it was born.
                boolean met = mark(line, u, me, steps, ownTrail);
                // The 0.3 grace lets an arm leave its start, where a fork sits on its parent's
                // line, which counts as foreign.
                if (met && walked > 0.3F) {
                    return;
                }
                // Now and then branch off a fork, at most forks levels deep.
                if (forks > 0 && walked > 0.4F && random.nextFloat() < step * 0.5F) {
                    // A fork turns 0.7 to 1.4 radians to either side of the current heading.
                    Vector3f fork = new Vector3f(t).rotateAxis((random.nextBoolean() ? 1 : -1)
                            * (0.7F + random.nextFloat() * 0.7F), u.x, u.y, u.z);
                    // The fork runs to completion with full reach before the parent goes on,
                    // drawing from the same random stream.
                    arm(line, new Vector3f(u), fork, reach, random, forks - 1);
                }
            }
        }

        private boolean mark(int[] line, Vector3f u, int me, int step, int ownTrail) {
            boolean met = false;
            // Grid corners lie within about 1.73·radius of the centre, so 1.8·radius reaches them.
            float end = radius * 1.8F;
            for (float s = 0; s < end; s += 0.35F) {
                // Sampling every 0.35 cells and rounding to the nearest cell; the first
                // out-of-grid sample ends the ray, since the box is convex.
                int i = at(Math.round(cx + u.x * s), Math.round(cy + u.y * s), Math.round(cz + u.z * s));
                if (i < 0) {
                    break;
                }
                // Only solid cells are stamped, so a ray through a hollow body marks both shells.
                if (solid[i]) {
                    // A foreign line, or our own walked long enough ago, counts as a crossing.
                    met |= line[i] != 0 && (line[i] != me || step - walked[i] > ownTrail);
                    // The first stamp wins, so walked keeps the stamp time of the cell's original
                    // owner.
                    if (line[i] == 0) {
                        line[i] = me;
                        walked[i] = step;
                    }
                }
            }
            return met;
        }

        int lineCells(int[] line) {
            int n = 0;
            for (int l : line) {
                n += l != 0 ? 1 : 0;
            }
            return n;
        }

        /** Connected patches of solid cells that hold no line. */
        int[] patches(int[] line, int[] label) {
            // Cells that are empty or on a line keep -1.
            java.util.Arrays.fill(label, -1);
            // Sizes grow by doubling as patches are found.
            int[] size = new int[8];
            int next = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int i = 0; i < solid.length; i++) {
                if (!solid[i] || line[i] != 0 || label[i] >= 0) {
                    continue;
                }
                if (next == size.length) {
                    size = java.util.Arrays.copyOf(size, next * 2);
                }
                label[i] = next;
                queue.add(i);
                while (!queue.isEmpty()) {
                    int c = queue.poll();
                    size[next]++;
                    int[] p = xyz(c);
                    for (int[] s : STEPS) {
                        int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                        if (n >= 0 && solid[n] && line[n] == 0 && label[n] < 0) {
                            label[n] = next;
                            queue.add(n);
                        }
                    }
                }
                next++;
            }
            // Trimmed to the patch count but at least one entry, so tear's size[0] lookup works
            // when there are no patches.
            return java.util.Arrays.copyOf(size, Math.max(1, next));
        }

        /**
         * The jittered direction from the body's centre to the patch's centroid, where a new
         * crack is started to cut the patch.
         */
        Vector3f middleOf(int[] label, int patch, Random random) {
            float x = 0, y = 0, z = 0;
            int n = 0;
            for (int i = 0; i < label.length; i++) {
                if (label[i] != patch) {
                    continue;
                }
                int[] p = xyz(i);
                x += p[0];
                y += p[1];
                z += p[2];
                n++;
            }
            // An empty patch gives a zero vector, leaving the jitter alone to set the direction.
            Vector3f u = n == 0 ? new Vector3f() :
                    new Vector3f(x / n - cx, y / n - cy, z / n - cz);
            // Jitter has a standard deviation of 0.15·radius cells on each axis, applied before
            // normalising.
            u.add((float) random.nextGaussian() * 0.15F * radius, (float) random.nextGaussian() * 0.15F * radius,
                    (float) random.nextGaussian() * 0.15F * radius);
            // Falls back to +x when the result is too short to normalise.
            return u.lengthSquared() < 1e-6F ? new Vector3f(1, 0, 0) : u.normalize();
        }

        /**
         * Drops flake patches, grows the rest over the body, gives leftover cells fragments of
         * their own, then joins small and splits big fragments; returns the renumbered labels.
         */
        int[] settle(int[] label, int[] size, int smallest, int biggest, int most, Random random) {
            // Only patches a real piece could grow from seed a fragment; the rest are flakes.
            int[] sorted = size.clone();
            java.util.Arrays.sort(sorted);
            // The threshold is at most the third-largest size, so the three largest patches always
            // survive. For example, sizes {2, 5, 30, 50, 80} with smallest 40 give least 30,
            // keeping 30, 50 and 80.
            int least = Math.min(smallest, sorted[Math.max(0, sorted.length - 3)]);
            for (int i = 0; i < label.length; i++) {
                if (label[i] >= 0 && size[label[i]] < least) {
                    label[i] = -1;
                }
            }
            List<Integer> claimed = new ArrayList<>();
            for (int i = 0; i < label.length; i++) {
                if (label[i] >= 0) {
                    claimed.add(i);
                }
            }
            // Survivors grow over line cells and dropped flake cells they can reach.
            spread(label, claimed, random);
            // Any solid cell still unclaimed becomes part of a new fragment of its own.
            int next = size.length;
            int[] part = new int[label.length];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            // Solid cells no survivor could reach form new fragments, one per connected group.
            for (int i = 0; i < label.length; i++) {
                if (!solid[i] || label[i] >= 0) {
                    continue;
                }
                label[i] = next;
                queue.add(i);
                while (!queue.isEmpty()) {
                    int[] p = xyz(queue.poll());
                    for (int[] s : STEPS) {
                        int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                        if (n >= 0 && solid[n] && label[n] < 0) {
                            label[n] = next;
                            queue.add(n);
                        }
                    }
                }
                next++;
            }
            // Merging runs before splitting, and splitBig returns the grown id count that numbered
            // needs.
            joinSmallest(label, next, smallest, most);
            next = splitBig(label, next, biggest, most, random);
            return numbered(label, next);
        }

        /** Grows fragments outward, with random step costs, until every reachable solid cell is taken. */
        private void spread(int[] label, List<Integer> from, Random random) {
            // Min-heap on accumulated cost. Random start costs of 0–7 and step costs of 1–12 make
            // borders between fragments ragged rather than straight.
            PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
            for (int i : from) {
                open.add(new long[]{random.nextInt(8), i});
            }
            while (!open.isEmpty()) {
                long[] top = open.poll();
                int c = (int) top[1];
                int[] p = xyz(c);
                for (int[] s : STEPS) {
                    int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                    // A cell takes the label of the first fragment to reach it and is never
                    // relabelled.
                    if (n >= 0 && solid[n] && label[n] < 0) {
                        label[n] = label[c];
                        open.add(new long[]{top[0] + 1 + random.nextInt(12), n});
                    }
                }
            }
        }

        /**
         * Splits the biggest fragment in two, regrown from its two farthest-apart cells, while it
         * is too big or there are too few fragments, for at most {@code most} rounds.
         */
        private int splitBig(int[] label, int count, int biggest, int most, Random random) {
            for (int round = 0; round < most; round++) {
                // Indexed by label id; slot count is spare.
                int[] size = new int[count + 1];
                int live = 0, big = 0;
                for (int l : label) {
                    // The post-increment test counts each label the first time it is seen.
                    if (l >= 0 && size[l]++ == 0) {
                        live++;
                    }
                }
                for (int l = 0; l < count; l++) {
                    big = size[l] > size[big] ? l : big;
                }
                // Stops when the largest fits and there are at least three fragments, or once most
                // fragments exist.
                if (size[big] <= biggest && live >= 3 || live >= most) {
                    break;
                }

                // The first cell of the largest fragment, by index, starts the search.
                int a = -1;
                for (int i = 0; i < label.length && a < 0; i++) {
                    a = label[i] == big ? i : -1;
                }
                // Two farthest-point sweeps give a pair of cells near opposite ends of the
                // fragment.
                int b = farthestIn(label, big, a);
                a = farthestIn(label, big, b);
                for (int i = 0; i < label.length; i++) {
                    // Clears the fragment and regrows it from the two ends; a keeps id big and b
                    // takes the new id count.
                    label[i] = label[i] == big ? -1 : label[i];
                }
                label[a] = big;
                label[b] = count;
                spread(label, List.of(a, b), random);
                count++;
            }
            return count;
        }

        /** The chunk's cell farthest from {@code from}, by grid distance. */
        private int farthestIn(int[] label, int chunk, int from) {
            int[] o = xyz(from);
            int best = from, most = -1;
            for (int i = 0; i < label.length; i++) {
                if (label[i] != chunk) {
                    continue;
                }
                int[] p = xyz(i);
                int d = (p[0] - o[0]) * (p[0] - o[0]) + (p[1] - o[1]) * (p[1] - o[1]) + (p[2] - o[2]) * (p[2] - o[2]);
                if (d > most) {
                    most = d;
                    best = i;
                }
            }
            return best;
        }

        /**
         * Glues the smallest fragment onto its smallest neighbour while it is too small or there
         * are too many fragments.
         */
        private void joinSmallest(int[] label, int count, int smallest, int most) {
            // Each pass merges one fragment into another, so the loop ends after at most count
            // passes.
            while (true) {
                int[] size = new int[count];
                int live = 0;
                for (int l : label) {
                    if (l >= 0 && size[l]++ == 0) {
                        live++;
                    }
                }
                int small = -1;
                for (int l = 0; l < count; l++) {
                    // Smallest live fragment, first index on ties.
                    if (size[l] > 0 && (small < 0 || size[l] < size[small])) {
                        small = l;
                    }
                }
                // Stops when nothing is live, or when the count is within most and the smallest is
                // big enough.
                if (small < 0 || live <= most && size[small] >= smallest) {
                    return;
                }
                int into = -1;
                for (int i = 0; i < label.length; i++) {
                    if (label[i] != small) {
                        continue;
                    }
                    int[] p = xyz(i);
                    for (int[] s : STEPS) {
                        int n = at(p[0] + s[0], p[1] + s[1], p[2] + s[2]);
                        // Picks the smallest fragment sharing a face with this one.
                        if (n >= 0 && label[n] >= 0 && label[n] != small
                                && (into < 0 || size[label[n]] < size[into])) {
                            into = label[n];
                        }
                    }
                }
                // A fragment with no neighbour ends all merging, even if others are still small.
                if (into < 0) {
                    return;
                }
                for (int i = 0; i < label.length; i++) {
                    if (label[i] == small) {
                        label[i] = into;
                    }
                }
            }
        }

        /**
         * Remaps ids in place to 0, 1, … in order of first appearance by cell index, leaving -1
         * cells unchanged.
         */
        private int[] numbered(int[] label, int count) {
            int[] to = new int[count];
            java.util.Arrays.fill(to, -1);
            int next = 0;
            for (int i = 0; i < label.length; i++) {
                if (label[i] < 0) {
                    continue;
                }
                if (to[label[i]] < 0) {
                    to[label[i]] = next++;
                }
                label[i] = to[label[i]];
            }
            return label;
        }
    }
}
