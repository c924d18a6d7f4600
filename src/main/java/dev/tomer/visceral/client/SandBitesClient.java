/*
 * Keeps each entity's eaten-hole state on the client, keyed by entity id, and paints it onto the
 * posed voxel grids. Packets feed it through onPacket, which routes to eaten, a direct bit merge,
 * or mended. Each pose of a tracked body goes through posed, which records the pose facts and
 * picks one part per region, then runs regrowth, due crumbs, the hole carve and the rim paint in
 * that order, and returns the parts whose grids changed. Holes live in one long array over all
 * regions in SandBody canonical order, each region taking ceil(voxels/64) longs in BodyRegion
 * order. tick prunes state every 40 frames.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.SandBody;
import dev.tomer.visceral.client.gore.SandLayout;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3d;
import org.joml.Vector3f;

/// Client side of **eaten** holes: server-sent bites, timed crumbs and mend
/// regrowth, applied to the posed carver grids by **canon** [SandBody] voxel.
final class SandBitesClient {
    /**
     * A crumb falls at now + CRUMB_MIN + random * CRUMB_SPREAD, so between 0.03 and 0.17 seconds
     * after its bite arrives.
     */
    static final double CRUMB_MIN = 0.03;
    static final double CRUMB_SPREAD = 0.14;

    /// Per-entity bite state.
    static final class Bitten {
        /// The bitten body — bit per [SandBody] voxel over all regions.
        long[] holes = new long[SandBody.ALL_LONGS];
        /**
         * While true the next pose runs the full holes pass; set by new bits, stale-pose bites,
         * mends, and crumbs whose voxel could not be taken directly.
         */
        boolean pending = true;
        /**
         * The carver each region was last carved on; when posed sees a different carver it forces
         * a full carve and a rim repaint, and mended clears every entry to do the same.
         */
        final VoxelCarver[] appliedTo = new VoxelCarver[6]; // by BodyRegion.ordinal()

        /// The fresh rim has not been painted yet. Set when a bite is revealed or
        /// when [#appliedTo] learns it is painting a rebuilt carver.
        boolean rimPending = true;

        /// Keep posing this body until this time.
        double watchedUntil = -1;

        /// When the last mend arrived; negative while no regrowth is running.
        double mendedAt = -1;
        /// Voxels the mend gave back, over all regions; `null` when there is nothing to regrow.
        @Nullable long[] back;

        /// Rim cells around the holes as they were before the mend, over all regions.
        @Nullable long[] rims;

        /// Per-cell un-ash time, seconds-now; `POSITIVE_INFINITY` once the cell is un-ashed.
        final Map<Long, Double> grown = new HashMap<>();

        /// Timed grains waiting to fall out of the body.
        final List<Crumb> crumbs = new ArrayList<>();

        /// Latest facts from the pose hook in [#posed].
        final Posed posed = new Posed();
    }

    /**
     * Snapshot written by posed on every pose; eaten reads it to decide between crumbs and direct
     * holes, and crumble uses its camera position to place grains.
     */
    static final class Posed {
        @Nullable LivingEntity entity;
        boolean dead;
        List<VoxelDamage.SandPart> parts = List.of();
        /**
         * Part world transforms are relative to this position, so crumble adds it back to get a
         * world point.
         */
        final Vector3d cam = new Vector3d();
        /**
         * Stays -1 until the first pose; eaten treats a gap of more than 20 frames as not posed.
         */
        long frame = -1;
        boolean yUp;
    }

    /// One timed grain. At `at` it is spawned as a particle and taken out of its grid.
    record Crumb(Object part, VoxelCarver carver, VoxelCarver.Grid grid, int i, int j, int k, int gi, int sandman, double at, int bit) {
    }

    /**
     * Entries are created by watch, packets and eaten, and are removed only by tick or clear.
     */
    private static final Map<Integer, Bitten> BITTEN = new HashMap<>();
    /**
     * MEND_SAND is the base delay in seconds before a regrowing cell un-ashes, MEND_TO_OWN the
     * extra spread on top, and MEND_WATCH the window after a mend in which cells may start
     * regrowing.
     */
    static final double MEND_SAND = 0.8;
    static final double MEND_TO_OWN = 1.2;
    static final double MEND_WATCH = 6.0;

    private SandBitesClient() {
    }

    static void clear() {
        BITTEN.clear();
    }

    /// Whether any body has bite state.
    static boolean any() {
        return !BITTEN.isEmpty();
    }

    /// Whether this entity has bite state.
    static boolean tracks(LivingEntity e) {
        // The isEmpty test skips the lookup in the common case of no bitten bodies.
        return !BITTEN.isEmpty() && BITTEN.containsKey(e.getId());
    }

    /// Whether this entity still needs posing: pending holes, an active watch,
    /// a running regrowth or crumbs still to fall.
    static boolean wantsPose(LivingEntity e) {
        Bitten b = BITTEN.isEmpty() ? null : BITTEN.get(e.getId());
        return b != null && (b.pending || b.watchedUntil >= RenderState.now()
                || b.mendedAt >= 0 || !b.crumbs.isEmpty());
    }

    static void watch(LivingEntity e, double until) {
        // Taking the max means a shorter watch never cuts an existing one short.
        Bitten b = BITTEN.computeIfAbsent(e.getId(), k -> new Bitten());
        b.watchedUntil = Math.max(b.watchedUntil, until);
        VoxelDamage.sandTouch(e);
    }

    static void posedNow(List<Posed> out) {
        long frame = RenderState.frame;
        double now = RenderState.now();
        // Only bodies posed in this or the previous frame and still watched are reported.
        for (Bitten b : BITTEN.values())
            if (b.posed.entity != null && frame - b.posed.frame <= 1
                    && b.watchedUntil >= now)
                out.add(b.posed);
    }

    static void onPacket(dev.tomer.visceral.net.SandPowerPacket p) {
        switch (p.kind()) {
            case 5 ->
                    eaten(p.id(), p.other(), p.region(), p.cells());
            case 6 -> {
                Bitten b = BITTEN.computeIfAbsent(p.id(), k -> new Bitten());
                // Bits are only ever OR-ed in here, over the shorter of the two arrays, so a short
                // packet leaves the remaining longs untouched.
                for (int i = 0; i < b.holes.length && i < p.bits().length; i++) b.holes[i] |= p.bits()[i];
                b.pending = true;
                b.rimPending = true;
            }
            case 9 -> mended(p.id(), p.bits());
            default -> {
            }
        }
    }

    /// Cells of one region eaten by `sandman`. If the body was posed recently the
    /// cells are ashed and crumble out over time; otherwise they go straight into
    /// the holes.
    static void eaten(int id, int sandman, int region, int[] cells) {
        // An out-of-range region or an empty cell list is ignored, and cell indices outside the
        // region's voxel count are dropped below.
        if (region < 0 || region >= BodyRegion.values().length || cells.length == 0) return;
        BodyRegion r = BodyRegion.values()[region];
        Bitten b = BITTEN.computeIfAbsent(id, k -> new Bitten());
        BitSet set = new BitSet();
        for (int c : cells) if (c >= 0 && c < SandBody.voxels(r)) set.set(c);
        long[] add = new long[SandBody.ALL_LONGS];
        int at = 0;
        int base = 0;
        // at counts the longs of the regions before r, and base = at * 64 is r's first bit; for
        // example, if the first region had 100 voxels it takes 2 longs, so the next region starts
        // at bit 128.
        for (BodyRegion q : BodyRegion.values()) {
            int longs = (SandBody.voxels(q) + 63) / 64;
            // The copy is capped at the region's own long count so it never spills into the next
            // region.
            if (q == r) { long[] bits = set.toLongArray(); System.arraycopy(bits, 0, add, at, Math.min(bits.length, longs)); base = at * 64; }
            at += longs;
        }
        b.rimPending = true;

        Posed p = b.posed;
        // The cells are ashed on grids that may be up to 20 frames old; past that they are
        // recorded as plain holes instead.
        if (p.entity == null || RenderState.frame - p.frame > 20) {
            // Not posed recently: record the holes for the next full pass.
            for (int i = 0; i < add.length; i++) b.holes[i] |= add[i];
            b.pending = true;
            return;
        }

        double now = RenderState.now();
        BitSet crumbling = new BitSet();
        for (VoxelDamage.SandPart sp : p.parts) {
            if (sp.region() != r) continue;
            VoxelCarver.Grid g = SandLayout.main(sp.carver());
            // The grid's index feeds sandGrain so the ash and the later particle use the same
            // grain as the voxel.
            int gi = sp.carver().grids.indexOf(g);
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        int canon;
                        // Only solid cells in the eaten set crumble; canon is assigned inside the
                        // condition and reused for the crumb bit.
                        if (!g.isSolid(i, j, k) || !set.get(canon = SandLayout.canon(r, g, i, j, k, p.yUp))) continue;
                        sp.carver().ash(g, i, j, k, VoxelCarver.sandGrain(i, j, k, gi));
                        b.crumbs.add(new Crumb(sp.part(), sp.carver(), g, i, j, k, gi, sandman,
                                now + CRUMB_MIN + SandVoxels.RANDOM.nextDouble() * CRUMB_SPREAD,
                                base + canon));
                        crumbling.set(canon);
                    }
            VoxelDamage.dustChanged(p.entity, sp.part());
        }
        // Eaten cells not found solid on any posed grid go straight into the holes; + binds
        // tighter than >> and &, so with base 128 and c 5 this sets bit 5 of long 2.
        for (int c = set.nextSetBit(0); c >= 0; c = set.nextSetBit(c + 1))
            if (!crumbling.get(c)) b.holes[base + c >> 6] |= 1L << (base + c & 63);
    }

    /**
     * Handles every crumb whose time has passed: marks its voxel eaten, and if its carver is still
     * posed and the cell still solid, spawns a grain there and takes the voxel. Otherwise it only
     * sets pending, so the next full carve removes the voxel.
     */
    private static void crumble(Bitten b, Map<BodyRegion, VoxelDamage.SandPart> byRegion, Set<Object> changed) {
        if (b.crumbs.isEmpty()) return;
        double now = RenderState.now();
        Vector3d w = new Vector3d();
        Iterator<Crumb> it = b.crumbs.iterator();
        while (it.hasNext()) {
            Crumb c = it.next();
            if (c.at() > now) continue;
            it.remove();
            // The voxel stays eaten even if it is no longer solid; a grain
            // particle only spawns if it still was.
            b.holes[c.bit() >> 6] |= 1L << (c.bit() & 63);
            VoxelDamage.SandPart sp = null;
            for (VoxelDamage.SandPart q : byRegion.values()) if (q.carver() == c.carver()) { sp = q; break; }
            if (sp == null || !c.grid().isSolid(c.i(), c.j(), c.k())) { b.pending = true; continue; }
            Vector3f at = sp.world().transformPosition(c.grid().centerInPart(c.i(), c.j(), c.k(), new Vector3f()));
            // The cube root of the absolute 3x3 determinant is the transform's mean scale; a
            // determinant of 8 gives 2, so grain size is half the cell width times 2.
            float scale = (float) Math.cbrt(Math.abs(sp.world().determinant3x3()));
            w.set(b.posed.cam.x + at.x, b.posed.cam.y + at.y, b.posed.cam.z + at.z);
            // Velocity is within ±0.25 sideways and 0.15 to 0.45 upward.
            SandVoxels.eatenGrain(c.sandman(), w.x, w.y, w.z,
                    (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.5,
                    0.15 + SandVoxels.RANDOM.nextDouble() * 0.3,
                    (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.5,
                    c.grid().cell.x * scale * 0.5f,
                    VoxelCarver.sandGrain(c.i(), c.j(), c.k(), c.gi()));
            VoxelCarver.take(c.grid(), c.i(), c.j(), c.k());
            changed.add(sp.part());
        }
    }

    /// Every 40 frames, drop state for entities that are gone or dead, have no
    /// corpse and are no longer watched.
    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // The sweep runs only on frames divisible by 40, and only while some state exists.
        if (level == null || BITTEN.isEmpty() || RenderState.frame % 40 != 0) return;
        BITTEN.entrySet().removeIf(entry -> {
            Bitten b = entry.getValue();
            Entity e = level.getEntity(entry.getKey());
            boolean corpse = BodyStream.deadBody(entry.getKey()) != null;
            // State is kept while the entity is alive, a corpse for it exists, or a watch has not
            // ended.
            return (e == null || !e.isAlive()) && !corpse && b.watchedUntil < RenderState.now();
        });
    }

    /// The pose hook: erode to the latest received bite and heal to the latest mend.
    static Set<Object> posed(LivingEntity e, boolean yUp, List<VoxelDamage.SandPart> parts, @Nullable Corpse corpse) {
        // An identity set, so parts are compared by reference and not by equals.
        Set<Object> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        Bitten b = BITTEN.get(e.getId());
        if (b == null) return changed;

        b.posed.entity = e;
        // Counted as dead only with a corpse that is not a knockdown.
        b.posed.dead = corpse != null && !corpse.knockdown;
        b.posed.parts = parts;
        b.posed.cam.set(RenderState.cam);
        b.posed.frame = RenderState.frame;
        b.posed.yUp = yUp;

        Map<BodyRegion, VoxelDamage.SandPart> byRegion = new EnumMap<>(BodyRegion.class);
        // When a region has several parts, the one whose main grid has the most cells wins; on a
        // tie the first one stays.
        for (VoxelDamage.SandPart sp : parts) {
            if (sp.region() == null) continue;
            VoxelDamage.SandPart had = byRegion.get(sp.region());
            VoxelCarver.Grid m = SandLayout.main(sp.carver());
            if (had != null && size(m) <= size(SandLayout.main(had.carver()))) continue;
            byRegion.put(sp.region(), sp);
        }

        // Regrowth and due crumbs go before the carve, and the rim is painted last, after the
        // holes are taken.
        growBack(e, b, yUp, byRegion, changed);
        crumble(b, byRegion, changed);

        // Besides pending, every 30th frame carves again, so a grid that lost its holes is
        // recarved without news.
        boolean full = b.pending || RenderState.frame % 30 == 0;
        for (var entry : byRegion.entrySet()) {
            // A new carver for a region has none of the holes yet, so it needs both a full carve
            // and a fresh rim.
            if (b.appliedTo[entry.getKey().ordinal()] == entry.getValue().carver()) continue;
            b.appliedTo[entry.getKey().ordinal()] = entry.getValue().carver();
            full = true;
            b.rimPending = true;
        }
        if (full) {
            holes(b, yUp, byRegion, changed);
            b.pending = false;
        }
        if (b.rimPending) {
            rim(e, b, yUp, byRegion, changed);
            b.rimPending = false;
        }
        // Dropped in case a null part was added.
        changed.remove(null);
        return changed;
    }

    /// The mend just arrived: replace the holes with the mended set and keep
    /// what was given back, plus the old rims, for the regrowth.
    static void mended(int id, long[] bits) {
        Bitten b = BITTEN.get(id);
        // A mend for a body with no state is ignored.
        if (b == null) return;
        long[] was = b.holes;
        b.holes = new long[SandBody.ALL_LONGS];
        for (int i = 0; i < b.holes.length && i < bits.length; i++) b.holes[i] = bits[i];
        long[] back = new long[SandBody.ALL_LONGS];
        boolean any = false;
        for (int i = 0; i < back.length; i++) {
            // Given-back cells are those that were holes and are not any more: old 1110 and new
            // 0100 give back 1010.
            back[i] = was[i] & ~b.holes[i];
            any |= back[i] != 0;
        }
        long[] rims = new long[SandBody.ALL_LONGS];
        int at = 0;
        for (BodyRegion q : BodyRegion.values()) {
            int longs = (SandBody.voxels(q) + 63) / 64;
            BitSet holes = SandBody.partBits(was, q);
            if (!holes.isEmpty()) {
                // Same seed as [#rim], so these are the cells that were painted.
                BitSet present = new BitSet(SandBody.voxels(q));
                present.set(0, SandBody.voxels(q));
                present.andNot(holes);
                BitSet rim = new BitSet();
                // The seed is entity id * 31 + region ordinal, the same one rim uses.
                for (dev.tomer.visceral.chem.SandRim.Cell c : dev.tomer.visceral.chem.SandRim.rim(q, holes, present, id * 31 + q.ordinal()))
                    rim.set(c.idx());
                long[] bits2 = rim.toLongArray();
                System.arraycopy(bits2, 0, rims, at, Math.min(bits2.length, longs));
                // any also turns true when only rim cells exist, so regrowth runs even when
                // nothing was given back.
                any |= !rim.isEmpty();
            }
            at += longs;
        }
        b.mendedAt = RenderState.now();
        b.back = any ? back : null;
        b.rims = any ? rims : null;
        b.grown.clear();
        b.pending = true;
        b.rimPending = true;
        // Clearing every entry makes the next pose redo the carve and the rim on all regions.
        for (int r = 0; r < b.appliedTo.length; r++) b.appliedTo[r] = null;
    }

    private static void growBack(LivingEntity e, Bitten b, boolean yUp,
                                 Map<BodyRegion, VoxelDamage.SandPart> byRegion, Set<Object> changed) {
        // mendedAt is negative when no regrowth is running.
        if (b.mendedAt < 0) return;
        double now = RenderState.now();
        double t = now - b.mendedAt;
        for (var entry : byRegion.entrySet()) {
            BodyRegion r = entry.getKey();
            VoxelDamage.SandPart sp = entry.getValue();
            VoxelCarver.Grid g = SandLayout.main(sp.carver());
            int gi = sp.carver().grids.indexOf(g);
            BitSet back = b.back == null ? new BitSet() : SandBody.partBits(b.back, r);
            BitSet rims = b.rims == null ? new BitSet() : SandBody.partBits(b.rims, r);
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        int canon = SandLayout.canon(r, g, i, j, k, yUp);
                        // The key packs the region ordinal into the high 32 bits and the canonical
                        // index into the low 32.
                        long key = (long) r.ordinal() << 32 | canon & 0xFFFFFFFFL;
                        Double at = b.grown.get(key);
                        if (at == null) {
                            // After MEND_WATCH seconds no new cell is scheduled; cells already
                            // scheduled still un-ash.
                            if (t > MEND_WATCH) continue;
                            boolean eaten = back.get(canon);
                            // A given-back cell that is missing from the grid is put back first,
                            // so the checks below see it solid.
                            if (eaten && !g.isSolid(i, j, k)) VoxelCarver.putBack(g, i, j, k);
                            if (rims.get(canon) && g.isSolid(i, j, k) && g.ashAt(i, j, k) >= 0) {
                                // An already ashed rim cell un-ashes after its own
                                // staggered delay.
                                b.grown.put(key, now + MEND_SAND
                                        + (canon * 2654435761L >>> 8 & 1023) / 1023.0 * MEND_TO_OWN);
                            } else if ((eaten || VoxelDamage.regrowing(e)) && g.isSolid(i, j, k) && g.ashAt(i, j, k) < 0) {
                                // Ash the cell with its own grain, then un-ash it
                                // after a staggered delay.
                                sp.carver().ash(g, i, j, k, VoxelCarver.sandGrain(i, j, k, gi));
                                b.grown.put(key, now + MEND_SAND
                                        + (canon * 2654435761L >>> 8 & 1023) / 1023.0 * MEND_TO_OWN);
                                changed.add(sp.part());
                            }
                        } else if (at <= now) {
                            // Marking the cell infinite keeps it from being scheduled or ashed
                            // again for this mend.
                            VoxelCarver.unash(g, i, j, k);
                            b.grown.put(key, Double.POSITIVE_INFINITY);
                            changed.add(sp.part());
                        }
                    }
        }
        // Cleanup waits until 8 seconds after the mend; the longest delay is 2 seconds, so
        // anything scheduled before MEND_WATCH is due by then.
        if (t > MEND_WATCH + 2) {
            // Every cell has un-ashed: drop the mend state.
            boolean left = false;
            for (Double d : b.grown.values()) { double v = d;
                left |= v != Double.POSITIVE_INFINITY; }
            if (!left) {
                b.mendedAt = -1;
                b.back = null;
                b.rims = null;
                b.grown.clear();
            }
        }
    }

    /**
     * Number of cells in the grid, used to pick the largest part per region.
     */
    private static int size(VoxelCarver.Grid g) {
        return g.nx * g.ny * g.nz;
    }

    /**
     * Takes every solid cell whose canonical bit is a hole; cells already gone are skipped, so
     * running it again changes nothing.
     */
    private static void holes(Bitten b, boolean yUp,
                              Map<BodyRegion, VoxelDamage.SandPart> byRegion, Set<Object> changed) {
        for (var entry : byRegion.entrySet()) {
            BodyRegion r = entry.getKey();
            BitSet bits = SandBody.partBits(b.holes, r);
            if (bits.isEmpty()) continue;
            VoxelDamage.SandPart sp = entry.getValue();
            VoxelCarver.Grid g = SandLayout.main(sp.carver());
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++)
                        if (g.isSolid(i, j, k) && bits.get(SandLayout.canon(r, g, i, j, k, yUp))) {
                            VoxelCarver.take(g, i, j, k);
                            changed.add(sp.part());
                        }
        }
    }

    /**
     * Recomputes the rim cells around each region's holes with the same seed as mended, and paints
     * a fleck on each rim cell that is solid and not yet ashed.
     */
    private static void rim(LivingEntity e, Bitten b, boolean yUp,
                            Map<BodyRegion, VoxelDamage.SandPart> byRegion, Set<Object> changed) {
        for (var entry : byRegion.entrySet()) {
            BodyRegion r = entry.getKey();
            BitSet holes = SandBody.partBits(b.holes, r);
            if (holes.isEmpty()) continue;
            BitSet present = new BitSet(SandBody.voxels(r));
            present.set(0, SandBody.voxels(r));
            present.andNot(holes);
            Map<Integer, dev.tomer.visceral.chem.SandRim.Cell> rim = new HashMap<>();
            for (dev.tomer.visceral.chem.SandRim.Cell c : dev.tomer.visceral.chem.SandRim.rim(r, holes, present, e.getId() * 31 + r.ordinal()))
                rim.put(c.idx(), c);
            if (rim.isEmpty()) continue;

            VoxelDamage.SandPart sp = entry.getValue();
            VoxelCarver.Grid g = SandLayout.main(sp.carver());
            int gi = sp.carver().grids.indexOf(g);
            for (int i = 0; i < g.nx; i++)
                for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        // Cells that are already ashed are skipped, so a crumb's or regrowth's ash
                        // is not painted over.
                        if (!g.isSolid(i, j, k) || g.ashAt(i, j, k) >= 0) continue;
                        var c = rim.get(SandLayout.canon(r, g, i, j, k, yUp));
                        if (c == null) continue;
                        // The rim fleck mixes this voxel's toned grain with the
                        // entity's own colour at that spot.
                        int grain = dev.tomer.visceral.chem.SandRim.toned(VoxelCarver.sandGrain(i, j, k, gi), c.tone());
                        int own = SandWoundsClient.ownColour(e, g, i, j, k, grain);
                        // The part counts as changed only when ash reports that it changed the
                        // cell.
                        if (sp.carver().ash(g, i, j, k, dev.tomer.visceral.chem.SandRim.mix(own, grain, c.amount())))
                            changed.add(sp.part());
                    }
        }
    }
}
