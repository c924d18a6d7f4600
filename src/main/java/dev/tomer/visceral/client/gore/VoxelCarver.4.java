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
package dev.tomer.visceral.client.gore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import org.joml.Vector3f;

public final class VoxelCarver {
    /**
     * One voxel, named by its grid and cell indices; every carving method reports what it took out
     * as a list of these.
     */
    public record Removed(Grid grid, int i, int j, int k) {
    }

    /**
     * One cell crossed by a trace, where t is the distance along the ray that drill compares with
     * maxT.
     */
    record Visit(Grid grid, int i, int j, int k, float t) {
    }

    /**
     * Top-level grids have a null parent and refined grids point at theirs; the order here feeds
     * the version hash and decides which grid stateAt and solidAt consult first.
     */
    public final List<Grid> grids = new ArrayList<>();

    /**
     * Voxel size that scales every radius, depth and step; a refining sweep swaps in a finer
     * grid's size, and finally puts 0.0625 back.
     */
    private float vox = 0.0625F;
    private float worldScale = 1.0F;
    /**
     * Refinement runs only while this is above zero.
     */
    private float fineAbove = 0.0F;
    private int tilesAdded;
    private float fineDebt;

    /**
     * Passed straight to fineFactor together with worldScale and fineAbove.
     */
    private float grain = 1.0F;
    /**
     * Folded into version only when non-zero, so zero leaves the plain edit hash unchanged.
     */
    private int structure;
    /**
     * True only during a sweep whose refinement produced child grids; top-level grids then measure
     * their band in their own, coarser voxel size.
     */
    private boolean fining;

    /**
     * Removal allowance for the current sweep; outside a sweep it stays at Integer.MAX_VALUE.
     */
    private int budget = Integer.MAX_VALUE;

    /** The six face neighbours as {axis, step}. */
    private static final int[][] AXES = {{0, -1}, {0, 1}, {1, -1}, {1, 1}, {2, -1}, {2, 1}};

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

    /**
     * key orders removal, lowest first.
     */
    private record Candidate(Grid g, int i, int j, int k, float key) {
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

    public enum Bones { SKULL, RIBCAGE, ROD, NONE }

    public interface Hot {
        boolean at(Vector3f p);
    }

    public interface Tint {
        int at(Grid grid, int i, int j, int k);
    }
}
