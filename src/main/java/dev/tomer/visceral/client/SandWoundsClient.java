/*
 * Keeps client-side sand-wound state per entity id and applies it to the voxel body each posed
 * frame. Server packets overwrite the entity's lost bits and mark the entry pending. Frames in the
 * shape phase then carve new holes, throw sand from fresh ones, refill healed cells from dry sand
 * nearby or in place, and repaint the wound rims. Surface cells that refill, or that get a grain
 * back, are painted as sand and stepped back to the skin colour by the fades. All of this lives in
 * the static WOUNDS map: lost, arrived and sandSkin create entries, while lost, tick and clear
 * remove them.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.SandBody;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.chem.SandRim;
import dev.tomer.visceral.client.gore.SandLayout;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.net.SandPowerPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class SandWoundsClient {
    /**
     * SAND_HOLD is the number of seconds a fade stays pure sand, and TO_OWN the number of seconds
     * it then takes to blend over four steps. With these defaults a cell returns to its own colour
     * 2.2 s after it starts.
     */
    static final double SAND_HOLD = 0.6, TO_OWN = 1.6;
    /**
     * Seconds after a hit that trickleUntil is set to.
     */
    static final double TRICKLE = 1.2;
    private SandWoundsClient() {}

    /**
     * A single cell being stepped from its sand grain colour to its own colour. It is identified
     * by grid identity plus i, j, k, and its carver is kept so a rebuilt carver ends the fade.
     */
    static final class Fade {
        Object part;
        dev.tomer.visceral.client.gore.VoxelCarver carver;
        VoxelCarver.Grid grid;
        int i, j, k, sand;
        /**
         * Start time; the hold is measured from here.
         */
        double at;
        /**
         * Negative until the first painted step looks up the skin colour, which is then cached.
         */
        int own = -1;
        int step = -1; // last fade step painted, so each step lands once
        // Per-fade timing; negative takes SAND_HOLD and TO_OWN.
        double hold = -1, toOwn = -1;
    }
    /**
     * Wound state for one entity, in two index spaces: lost, fresh and the rim seeds use the
     * region's canonical bits, while applied and rimmed use grid cell indices.
     */
    static final class Wounds {
        long[] lost = new long[SandBody.ALL_LONGS];
        /**
         * Bits that rose since the last full pass. They accumulate across packets and are cleared
         * only after apply.
         */
        long[] fresh = new long[SandBody.ALL_LONGS];
        /**
         * Starts true so the first posed frame in shape makes a full pass.
         */
        boolean pending = true;
        /**
         * Whether the previous posed frame was in shape. It becomes apply's loud flag, so holes
         * throw sand only on a body that was already in shape.
         */
        boolean wasShape;
        // Per region, the cells holed so far and the carver they were holed in.
        final java.util.BitSet[] applied = new java.util.BitSet[6];
        /**
         * Compared by identity against each region's current carver; a mismatch forces a full pass
         * and new hole and rim records.
         */
        final VoxelCarver[] appliedTo = new VoxelCarver[6];
        // Per region, the cells currently painted as rim.
        final java.util.BitSet[] rimmed = new java.util.BitSet[6];
        final List<Fade> fades = new ArrayList<>();
        // Where the last hit landed.
        Vec3 hit = Vec3.ZERO;
        double trickleUntil = -1;
        // That hit in the body's own frame.
        double tx, ty, tz;
        /**
         * One rate limiter shared by the hit sound (0.3 s gap) and the refill sound (0.8 s gap).
         */
        double lastSound = -1;
        /**
         * Set by a blast packet and consumed by the next full pass, which throws the blast's cells
         * together using strength, floored at 0.6.
         */
        boolean blast;
        float strength;
        // Dry blocks in reach, refreshed at most once a second.
        List<BlockPos> sand = List.of();
        /**
         * Far in the past so the first fromDrySand call always scans.
         */
        double sandLookedAt = -100;
    }
    /**
     * Keyed by entity id.
     */
    private static final Map<Integer, Wounds> WOUNDS = new HashMap<>();
    static final int DRY_REACH = 4;
    static final double DRY_LOOK = 1.0;

    /**
     * Drops every entry, with no repainting of cells.
     */
    static void clear() { WOUNDS.clear(); }

    /**
     * False when the entity has no entry. The isEmpty check skips the map lookup when nothing is
     * wounded.
     */
    static boolean missing(int id, BodyRegion r, int canon) {
        Wounds w = WOUNDS.isEmpty() ? null : WOUNDS.get(id);
        return w != null && SandBody.bit(w.lost, r, canon);
    }

    /** Forget which carvers the holes were applied to, so the next pass applies them all again. */
    static void reapply(int id) {
        Wounds w = WOUNDS.get(id);
        if (w == null) return;
        // With every appliedTo null, posed sees a carver mismatch for each region present, and
        // apply starts new hole and rim sets.
        java.util.Arrays.fill(w.appliedTo, null);
        w.pending = true;
        // The next pass is not loud, so re-holing throws no sand.
        w.wasShape = false;
    }

    static void onLost(SandPowerPacket p) { lost(p, false); }
    static void onBlast(SandPowerPacket p) { lost(p, true); }

    /**
     * A positive value marks a packet with a hit (and the blast strength); the bits always replace
     * the stored lost set.
     */
    private static void lost(SandPowerPacket p, boolean blast) {
        Wounds w = WOUNDS.get(p.id());
        // A new entry counts as already in shape only if this packet carries a hit, so that the
        // first hit's holes throw sand.
        if (w == null) { w = new Wounds(); w.wasShape = p.value() > 0; WOUNDS.put(p.id(), w); }
        long[] before = w.lost;
        // Cloned so the stored set does not share its array with the packet.
        w.lost = p.bits().clone();
        w.pending = true;
        // A blast forces wasShape so the next pass is loud and collects the blown cells.
        if (blast) { w.blast = true; w.strength = p.value(); w.wasShape = true; }
        if (p.value() > 0) {
            // Bits that just went up are fresh: only they throw sand.
            for (int i = 0; i < w.lost.length; i++)
                w.fresh[i] |= w.lost[i] & ~(i < before.length ? before[i] : 0L);
            w.hit = new Vec3(p.x(), p.y(), p.z());
            net.minecraft.client.multiplayer.ClientLevel level =
                    net.minecraft.client.Minecraft.getInstance().level;
            net.minecraft.world.entity.Entity e =
                    level == null ? null : level.getEntity(p.id());
            if (e != null) {
                double now = RenderState.now();
                w.trickleUntil = now + TRICKLE;
                // Living entities use body yaw, which the body frame follows, rather than head
                // yaw.
                double yaw = Math.toRadians(e instanceof LivingEntity l
                        ? l.yBodyRot : e.getYRot());
                double dx = p.x() - e.getX(), dz = p.z() - e.getZ();
                // To the body's frame.
                w.tx = dx * -Math.cos(yaw) + dz * -Math.sin(yaw);
                w.tz = dx * -Math.sin(yaw) + dz *  Math.cos(yaw);
                w.ty = p.y() - e.getY();
                // Rate-limited; blasts play no sound here.
                if (!blast && now - w.lastSound > 0.3) {
                    w.lastSound = now;
                    level.playLocalSound(p.x(), p.y(), p.z(),
                            net.minecraft.sounds.SoundEvents.SAND_FALL,
                            net.minecraft.sounds.SoundSource.PLAYERS,
                            0.45F, 1.25F, false);
                }
            }
        }
        boolean none = true;
        // True only when every word is zero.
        for (long l : w.lost) none &= l == 0;
        // Nothing left to undo and nothing in flight: the body is whole again.
        if (none && w.fades.isEmpty() && allClear(w)) WOUNDS.remove(p.id());
    }

    /** True when no region has holed or rim cells left. */
    private static boolean allClear(Wounds w) {
        for (java.util.BitSet b : w.applied) if (b != null && !b.isEmpty()) return false;
        for (java.util.BitSet b : w.rimmed) if (b != null && !b.isEmpty()) return false;
        return true;
    }

    /**
     * When there is no level, or no entries, nothing is pruned.
     */
    static void tick() {
        // Drop entries whose entity is gone.
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.getInstance().level;
        if (level == null || WOUNDS.isEmpty()) return;
        java.util.Iterator<Map.Entry<Integer, Wounds>> it = WOUNDS.entrySet().iterator();
        while (it.hasNext()) if (level.getEntity(it.next().getKey()) == null) it.remove();
    }

    static boolean pending(int id) {
        Wounds w = WOUNDS.isEmpty() ? null : WOUNDS.get(id);
        return w != null && w.pending;
    }

    /** A grain came home to a surface cell: show it as sand and fade it back to the skin. */
    static void arrived(SandVoxels.Body b, SandVoxels.Part p, VoxelCarver.Grid g,
                        int i, int j, int k, double now) {
        // Depth 0 marks a surface cell; inner cells get no fade.
        if (g.depth(i, j, k) != 0) return; // surface cells only
        Wounds w = WOUNDS.get(b.id);
        // A new entry here is not pending and counts as in shape, since grains return to a formed
        // body.
        if (w == null) { w = new Wounds(); w.pending = false; w.wasShape = true; WOUNDS.put(b.id, w); }
        for (Fade f : w.fades)
            if (f.grid == g && f.i == i && f.j == j && f.k == k) { f.at = now; f.step = -1; return; } // already fading: restart it
        Fade f = new Fade();
        f.part = p.part; f.carver = p.carver; f.grid = g; f.i = i; f.j = j; f.k = k; f.at = now;
        f.sand = VoxelCarver.sandGrain(i, j, k, p.carver.grids.indexOf(g));
        // Painted at once so the cell shows sand before the first fades pass.
        p.carver.ash(g, i, j, k, f.sand);
        w.fades.add(f);
    }

    /** Cover the body's surface in sand: one fade per surface cell. Each cell
     *  starts {@code rise} seconds later per fraction of {@code height} above
     *  {@code feet}, so the fade runs upward. */
    static void sandSkin(SandVoxels.Body b, double at, double rise, double feet, double height) {
        // The -1 timings take SAND_HOLD and TO_OWN.
        sandSkin(b, at, rise, feet, height, -1, -1);
    }
    static void sandSkin(SandVoxels.Body b, double at, double rise, double feet,
                         double height, double hold, double toOwn) {
        Wounds w = WOUNDS.get(b.id);
        if (w == null) { w = new Wounds(); w.pending = false; w.wasShape = true; WOUNDS.put(b.id, w); }
        // Fades already running on this body's grids are replaced by the new cast.
        java.util.Set<VoxelCarver.Grid> mine =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (SandVoxels.Part p : b.parts.values()) mine.addAll(p.carver.grids);
        // Old fades are dropped without unashing. Their solid surface cells are repainted by the
        // loop below.
        w.fades.removeIf(fade -> mine.contains(fade.grid));
        Vector3d where = new Vector3d();
        for (SandVoxels.Part p : b.parts.values())
            for (VoxelCarver.Grid g : p.carver.grids) {
                int gi = p.carver.grids.indexOf(g);
                for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++)
                    for (int k = 0; k < g.nz; k++) {
                        // Only solid surface cells get a fade.
                        if (!g.isSolid(i, j, k) || g.depth(i, j, k) != 0) continue;
                        Fade f = new Fade();
                        f.part = p.part; f.carver = p.carver; f.grid = g; f.i = i; f.j = j; f.k = k;
                        // Roll up from the feet.
                        double up = Math.max(0, Math.min(1,
                                (p.at(g, i, j, k, where).y - feet) / Math.max(0.3, height)));
                        f.at = at + up * rise;
                        f.sand = VoxelCarver.sandGrain(i, j, k, gi);
                        // In fades a hold of 0 is honoured, but a toOwn of 0 falls back to TO_OWN.
                        f.hold = hold; f.toOwn = toOwn;
                        p.carver.ash(g, i, j, k, f.sand);
                        w.fades.add(f);
                    }
            }
    }

    /** Per posed frame: re-apply the holes when needed and advance the fades. */
    static void posed(SandVoxels.Body b, LivingEntity e, java.util.Set<Object> changed, double now) {
        Wounds w = WOUNDS.isEmpty() ? null : WOUNDS.get(b.id);
        if (w == null) return;
        // Leaving shape clears wasShape, so the next entry into shape forces a full, quiet pass.
        if (b.phase != SandVoxels.Phase.SHAPE) {
            // Outside the shape phase no holes are applied; fades only run while reforming.
            w.wasShape = false;
            if (b.phase == SandVoxels.Phase.REFORMING) fades(b, w, changed, now);
            return;
        }
        // Full pass when pending, on entering shape, every 20 frames, or when
        // any part's carver was rebuilt.
        boolean full = w.pending || !w.wasShape
                || dev.tomer.visceral.client.RenderState.frame % 20 == 0;
        for (BodyRegion r : BodyRegion.values()) {
            SandVoxels.Part p = b.partOf(r.ordinal());
            // The carver is compared by identity, so a rebuilt carver forces a full pass.
            if (p != null && w.appliedTo[r.ordinal()] != p.carver) full = true;
        }
        // Read before it is set, so the first frame back in shape is quiet.
        boolean loud = w.wasShape; w.wasShape = true;
        if (full) {
            apply(b, e, w, changed, now, loud);
            // Blast and fresh bits are consumed only by a full pass; until then fresh keeps
            // accumulating.
            w.pending = false; w.blast = false; java.util.Arrays.fill(w.fresh, 0L);
        }
        // Fades run after apply, so fades created this pass paint on this frame (their step starts
        // at -1).
        fades(b, w, changed, now);
    }

    private static void apply(SandVoxels.Body b, LivingEntity e, Wounds w,
                              java.util.Set<Object> changed, double now, boolean loud) {
        // Counts cells put back, for the refill sound.
        int back = 0;
        for (BodyRegion r : BodyRegion.values()) {
            int ri = r.ordinal();
            SandVoxels.Part p = b.partOf(ri);
            if (p == null) continue;
            if (w.appliedTo[ri] != p.carver) {
                // A new carver for this region: start its hole and rim records over.
                w.applied[ri] = new java.util.BitSet();
                w.rimmed[ri] = new java.util.BitSet();
                w.appliedTo[ri] = p.carver;
            }
            java.util.BitSet applied = w.applied[ri]; // cells holed in this carver
            // Holes are indexed by canonical bit, while the applied set is indexed by grid cell.
            java.util.BitSet lost = SandBody.partBits(w.lost, r);
            java.util.BitSet fresh = SandBody.partBits(w.fresh, r);
            // Cells the body itself keeps open on this carver; never refilled here.
            java.util.BitSet glass = b.appliedTo[ri] == p.carver && b.applied[ri] != null
                    ? b.applied[ri] : new java.util.BitSet();
            // Only the main grid is carved.
            for (VoxelCarver.Grid g : List.of(p.main)) {
                int gi = p.carver.grids.indexOf(g);
                List<VoxelCarver.Removed> blown = new ArrayList<>();
                for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
                    int cell = SandLayout.cell(g, i, j, k);
                    // The cell's index in the region's hole set.
                    int canon = SandLayout.canon(r, g, i, j, k, b.yUp);
                    if (lost.get(canon)) {
                        // Cells already holed on this carver are skipped, so repeated passes do
                        // not take them again or throw sand twice.
                        boolean first = !applied.get(cell);
                        applied.set(cell);
                        if (first && g.isSolid(i, j, k)) {
                            // Only fresh holes on a body already in shape throw sand;
                            // a blast collects its cells and throws them together.
                            if (loud && fresh.get(canon)) {
                                if (w.blast)
                                    blown.add(new VoxelCarver.Removed(g, i, j, k));
                                else drop(b, e, p, g, i, j, k, gi, w.hit);
                            }
                            VoxelCarver.take(g, i, j, k);
                            changed.add(p.part);
                        }
                    } else if (applied.get(cell)) {
                        applied.clear(cell);
                        VoxelCarver.Removed at = new VoxelCarver.Removed(g, i, j, k);
                        // A healed cell that is free to refill first tries a grain
                        // from dry sand nearby.
                        if (!(glass.get(cell) || p.cutOff(at)
                                || SandVoxels.awaited(b, p, g, i, j, k))
                                && !g.isSolid(i, j, k) && fromDrySand(b, e, w, p, g, i, j, k, gi, now))
                            continue; // refilled from dry sand
                        // Otherwise the cell is put back at once if the same three conditions
                        // hold.
                        if (!glass.get(cell) && !p.cutOff(at)
                                && !SandVoxels.awaited(b, p, g, i, j, k)
                                && VoxelCarver.putBack(g, i, j, k)) {
                            changed.add(p.part); back++;
                            if (g.depth(i, j, k) == 0) {
                                // A refilled surface cell shows as sand, then fades to skin.
                                Fade f = new Fade();
                                f.part = p.part; f.carver = p.carver; f.grid = g; f.i = i; f.j = j; f.k = k; f.at = now;
                                f.sand = VoxelCarver.sandGrain(i, j, k, gi);
                                p.carver.ash(g, i, j, k, f.sand);
                                w.fades.add(f);
                            }
                        }
                    }
                }
                // One blasted call per grid, carrying every collected cell.
                if (!blown.isEmpty())
                    SandVoxels.blasted(b.id, e, p.part, blown, w.hit,
                            java.lang.Math.max(0.6f, w.strength), changed);
            }
        }
        // Repaint the rim of every region whose holes are current.
        for (BodyRegion r : BodyRegion.values()) {
            SandVoxels.Part p = b.partOf(r.ordinal());
            // Only regions whose hole set belongs to the current carver are repainted.
            if (p != null && w.appliedTo[r.ordinal()] == p.carver) rim(b, e, w, r, p, changed);
        }
        // A quiet, rate-limited sound when cells were put back.
        if (back > 0 && now - w.lastSound > 0.8) {
            w.lastSound = now;
            e.level().playLocalSound(e.getX(), e.getY() + 1, e.getZ(),
                    net.minecraft.sounds.SoundEvents.SAND_STEP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.12F, 1.4F, false);
        }
    }

    /** Paint this region's wound rims with toned sand and restore cells that
     *  are no longer on a rim. */
    private static void rim(SandVoxels.Body b, LivingEntity e, Wounds w, BodyRegion r,
                            SandVoxels.Part p, java.util.Set<Object> changed) {
        int ri = r.ordinal();
        // The set of cells rimmed on the last pass.
        if (w.rimmed[ri] == null) w.rimmed[ri] = new java.util.BitSet();
        java.util.BitSet was = w.rimmed[ri];
        java.util.BitSet holes = SandBody.partBits(w.lost, r);
        // Cells still present: neither holed nor glass.
        java.util.BitSet glass = SandBody.partBits(b.glass, r);
        java.util.BitSet present = new java.util.BitSet(SandBody.voxels(r));
        // Present is every canonical voxel of the region, minus holes and glass.
        present.set(0, SandBody.voxels(r)); present.andNot(holes); present.andNot(glass);
        java.util.Map<Integer, SandRim.Cell> rim = new java.util.HashMap<>();
        // Seeded per body and region, so the pattern holds still between passes.
        for (SandRim.Cell c : SandRim.rim(r, holes, present, b.id * 31 + ri)) rim.put(c.idx(), c);

        VoxelCarver.Grid g = p.main;
        int gi = p.carver.grids.indexOf(g);
        java.util.BitSet fading = new java.util.BitSet();
        // Cells under a running fade are left to it, so the rim never overwrites a fade.
        for (Fade f : w.fades) if (f.grid == g) fading.set(SandLayout.cell(g, f.i, f.j, f.k));
        java.util.BitSet now = new java.util.BitSet();
        for (int i = 0; i < g.nx; i++) for (int j = 0; j < g.ny; j++) for (int k = 0; k < g.nz; k++) {
            int cell = SandLayout.cell(g, i, j, k);
            if (!g.isSolid(i, j, k) || fading.get(cell)) continue;
            // Rim cells are keyed by canonical index.
            SandRim.Cell c = rim.isEmpty() ? null : rim.get(SandLayout.canon(r, g, i, j, k, b.yUp));
            if (c != null) { // a rim voxel: toned sand
                now.set(cell);
                int grain = SandRim.toned(VoxelCarver.sandGrain(i, j, k, gi), c.tone());
                // Surface cells blend from the skin texel, inner cells from plain sand.
                int own = g.depth(i, j, k) == 0 ? ownColour(e, g, i, j, k, grain)
                        : VoxelCarver.sandGrain(i, j, k, gi);
                // Mixes from the base colour towards the toned grain by the cell's amount.
                p.carver.ash(g, i, j, k, SandRim.mix(own, grain, c.amount()));
                changed.add(p.part);
            }
        }
        // Was a rim cell, is no longer, and is not fading: restore its colour.
        for (int cell = was.nextSetBit(0); cell >= 0; cell = was.nextSetBit(cell + 1)) {
            if (!now.get(cell) && !fading.get(cell)) {
                // Decodes the cell index as (i*ny + j)*nz + k. Example: ny 4, nz 3, cell 17 gives
                // i 1, j 1, k 2.
                int i = cell / (g.ny * g.nz), j = (cell / g.nz) % g.ny, k = cell % g.nz;
                VoxelCarver.unash(g, i, j, k);
                changed.add(p.part);
            }
        }
        // Becomes the previous set for the next pass.
        w.rimmed[ri] = now;
    }

    /** Throw a removed cell out as a grain, away from the hit and upward. */
    private static void drop(SandVoxels.Body b, LivingEntity e, SandVoxels.Part p, VoxelCarver.Grid g,
                             int i, int j, int k, int gi, Vec3 hit) {
        Vector3d pos = p.at(g, i, j, k, new Vector3d());
        // Away from the hit, horizontally.
        Vector3d out = new Vector3d(pos.x - hit.x, 0, pos.z - hit.z);
        // Normalize is skipped when the cell sits straight above or below the hit, since a zero
        // vector cannot be normalized.
        if (out.lengthSquared() > 1e-6) out.normalize();
        // Outward speed 0.8 with Gaussian spread 0.4 sideways; the upward speed ranges from 0.4 to
        // 1.2.
        double vx = out.x * 0.8 + SandVoxels.RANDOM.nextGaussian() * 0.4;
        double vy = 0.4 + SandVoxels.RANDOM.nextDouble() * 0.8;
        double vz = out.z * 0.8 + SandVoxels.RANDOM.nextGaussian() * 0.4;
        int rgb = VoxelCarver.sandGrain(i, j, k, gi);
        // A free grain is spawned only when knocked declines the grain. Its size is half the cell
        // scaled by the part.
        if (!SandVoxels.knocked(b, p, g, i, j, k, vx, vy, vz, rgb))
            SandVoxels.freeGrain(pos.x, pos.y, pos.z, vx, vy, vz,
                    g.cell.x * p.scale * 0.5f, rgb, lieSeconds());
    }

    // Corpse lifetime from the client config, clamped to 4-30 s; 10 s if it cannot be read.
    static double lieSeconds() {
        try {
            return Math.max(4, Math.min(30, dev.tomer.visceral.config.VisceralConfig.CLIENT.corpseLifetimeSeconds.get()));
        } catch (RuntimeException ignored) {
            return 10;
        }
    }

    /** Refill a cell with a grain from a dry block nearby; false if there is
     *  none. The block list is refreshed at most once a second. */
    private static boolean fromDrySand(SandVoxels.Body b, LivingEntity e, Wounds w,
                                       SandVoxels.Part p, VoxelCarver.Grid g,
                                       int i, int j, int k, int gi, double now) {
        // The scan runs at most once a second, and its list is reused in between.
        if (now - w.sandLookedAt >= 1.0) {
            w.sandLookedAt = now;
            w.sand = drySand(e);
        }
        if (w.sand.isEmpty()) return false;
        // Prefer a block the body is not standing on.
        List<BlockPos> off = new ArrayList<>();
        for (BlockPos q : w.sand)
            if (q.distToCenterSqr(e.getX(), q.getY() + 0.5, e.getZ()) >= 2.25) off.add(q);
        List<BlockPos> pool = off.isEmpty() ? w.sand : off;
        BlockPos from = pool.get(SandVoxels.RANDOM.nextInt(pool.size()));
        // A random point in the inner 0.7 of the block's top face, just above it.
        double x = from.getX() + 0.15 + SandVoxels.RANDOM.nextDouble() * 0.7;
        double z = from.getZ() + 0.15 + SandVoxels.RANDOM.nextDouble() * 0.7;
        double y = from.getY() + 1.02;
        return SandVoxels.fromSand(b, p, g, i, j, k, x, y, z,
                VoxelCarver.sandGrain(i, j, k, gi));
    }

    /** Dry blocks around the entity, nearest first, at most 40. */
    static List<BlockPos> drySand(LivingEntity e) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos base = e.blockPosition();
        // A 9 by 4 by 9 box, from two blocks below to one above.
        for (BlockPos q : BlockPos.betweenClosed(
                base.offset(-4, -2, -4), base.offset(4, 1, 4)))
            if (SandPower.dryBlock(e.level(), q)) out.add(q.immutable());
        out.sort(java.util.Comparator.comparingDouble(
                q -> q.distToCenterSqr(e.getX(), e.getY(), e.getZ())));
        // Copied so the result does not share storage with the full list.
        return out.size() > 40 ? new ArrayList<>(out.subList(0, 40)) : out;
    }

    /** Advance the fades from sand towards the entity's own colour in four
     *  steps, then drop them. */
    private static void fades(SandVoxels.Body b, Wounds w, java.util.Set<Object> changed, double now) {
        // The entity lookup is skipped entirely when nothing is fading.
        if (w.fades.isEmpty()) return;
        // Looked up lazily, only when a fade needs its own colour.
        LivingEntity e = null;
        java.util.Iterator<Fade> it = w.fades.iterator();
        while (it.hasNext()) {
            Fade f = it.next();
            SandVoxels.Part p = b.parts.get(f.part);
            // Any of these ends the fade without unashing.
            if (p == null || p.carver != f.carver || !f.grid.isSolid(f.i, f.j, f.k)) {
                it.remove(); // part, carver or cell gone
                continue;
            }
            double hold = f.hold >= 0 ? f.hold : SAND_HOLD;
            double toOwn = f.toOwn > 0 ? f.toOwn : TO_OWN;
            // Steps from 0 to 4 across toOwn, after the hold. Example with defaults at 1.0 s: (1.0
            // - 0.6) / 1.6 * 4 = 1, which is step 1.
            int step = (int) Math.max(0, Math.min(4, Math.floor(((now - f.at) - hold) / toOwn * 4)));
            if (now - f.at < hold) step = 0;
            // An unchanged step is not repainted.
            if (step == f.step) continue;
            f.step = step;
            // Step 4 unashes the cell back to its own colour and ends the fade.
            if (step >= 4) { VoxelCarver.unash(f.grid, f.i, f.j, f.k); it.remove(); }
            else {
                if (f.own < 0) {
                    if (e == null && net.minecraft.client.Minecraft.getInstance().level != null
                            && net.minecraft.client.Minecraft.getInstance().level
                                    .getEntity(b.id) instanceof LivingEntity living)
                        e = living;
                    // When the entity cannot be found the target is the sand colour itself, so the
                    // cell stays sand until step 4.
                    f.own = e == null ? f.sand : ownColour(e, f.grid, f.i, f.j, f.k, f.sand);
                }
                // Each step is painted once.
                f.carver.ash(f.grid, f.i, f.j, f.k,
                        mix(f.sand, f.own, step / 4f));
            }
            // Reached on every repaint and on the final unash.
            changed.add(f.part);
        }
    }

    /** The entity's skin texel at a body cell, or {@code fallback} if there is none. */
    static int ownColour(LivingEntity e, VoxelCarver.Grid grid, int i, int j, int k, int fallback) {
        net.minecraft.resources.ResourceLocation tex = MobTextures.of(e);
        com.mojang.blaze3d.platform.NativeImage img = tex == null
                ? null : ArmourVoxels.image(tex);
        // A negative texel means there is none.
        int c = DustFade.texel(img, grid, i, j, k);
        return c < 0 ? fallback : c;
    }

    /**
     * Linear blend per channel, truncated, with alpha dropped. Example: 0xFF0000 to 0x0000FF at t
     * 0.25 gives red 191 and blue 63.
     */
    static int mix(int from, int to, float t) {
        int r = (int) ((from >> 16 & 255) * (1 - t) + (to >> 16 & 255) * t);
        int g = (int) ((from >> 8 & 255) * (1 - t) + (to >> 8 & 255) * t);
        int bl = (int) ((from & 255) * (1 - t) + (to & 255) * t);
        return r << 16 | g << 8 | bl;
    }
}
