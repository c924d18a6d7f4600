/*
 * Holds the yes/no rules and sizes for damaging gel bodies: whether a hit cuts or an impact or
 * crush bursts, how many chunks and cells a body gets, the blade's cut plane, and whether a biter
 * can swallow a piece. Every method is static and depends only on its arguments. swordCut is the
 * only one that changes data, through GelVoxels.cut on the owner array. layerOn gates every cut
 * and burst rule; with it false, none of them fire.
 */
package dev.tomer.visceral.physics;

import dev.tomer.visceral.size.CrushMath;

import java.util.List;

import org.joml.Vector3d;

/**
 * Cutting, bursting and swallowing decisions for gel bodies — pure data-in/data-out.
 */
public final class GelCuts {

    /** Least damage with which an edged hit cuts through. */
    public static final double CUT_DAMAGE = 3.0;

    /** Range of the chunk count a body is diced into. */
    static final int MIN_CHUNKS = 4;
    static final int MAX_CHUNKS = 14;

    /** Largest volume, per cubed biter scale, that can be swallowed. */
    public static final double GULP = 0.30;
    /** Share that must be inside when the middle is not. */
    public static final double GULP_SHARE = 0.40;

    private GelCuts() {}

    /** Whether a melee hit cuts through: the layer is on, the weapon is edged and the damage is enough. */
    public static boolean cutsThrough(boolean edged, double appliedDamage, boolean layerOn) {
        return layerOn && edged && appliedDamage >= CUT_DAMAGE;
    }

    /** Whether an impact bursts the body. */
    public static boolean bursts(double impactN, double dropBurstImpulse, boolean layerOn) {
        // A threshold of zero or below turns drop bursting off whatever the impact.
        return layerOn && dropBurstImpulse > 0.0 && impactN >= dropBurstImpulse;
    }

    /** Whether a crush bursts the body: its {@link #crushStress} reaches 3500. */
    public static boolean crushBursts(double mass, double speed, double g, double top, boolean layerOn) {
        // Checked first so the stress is not computed when the layer is off.
        if (!layerOn) return false;
        return crushStress(mass, speed, g, top) >= 3500.0;
    }

    /** Peak stress of a crush: {@link CrushMath#stress} with the drop for that speed. */
    public static double crushStress(double mass, double speed, double g, double top) {
        // A negative speed counts as zero, and top is kept at least 0.001.
        return CrushMath.stress(
                mass, CrushMath.drop(Math.max(0, speed)),
                g, Math.max(0.001, top), Double.POSITIVE_INFINITY, 1.0);
    }

    /**
     * Chunk count scaled to the body's size, clamped to {@link #MIN_CHUNKS}..{@link #MAX_CHUNKS};
     * without {@code fine} it is halved, but never below 3.
     */
    public static int chunks(double targetSize, boolean fine) {
        // Example: size 1 gives round(4 + 5) = 9; size 3 gives 19, clamped to 14; a negative size
        // counts as 0 and gives 4.
        int c = (int) Math.round(MIN_CHUNKS + 5.0 * Math.max(0, targetSize));
        c = Math.max(MIN_CHUNKS, Math.min(MAX_CHUNKS, c));
        // Integer halving: 9 becomes 4, 14 becomes 7, and 4 becomes 2, which is raised to 3.
        return fine ? c : Math.max(3, c / 2);
    }

    /**
     * A sword cut: if the hit cuts through, cut the voxels of body {@code id} along the plane
     * through {@code point} with {@code normal}; otherwise nothing.
     */
    public static List<Integer> swordCut(int[] owner, int sx, int sy, int sz, int id,
                                         double[] point, double[] normal,
                                         double damage, boolean layerOn, int nextId) {
        // A sword is always edged, so only the damage and the layer decide the cut.
        if (!cutsThrough(true, damage, layerOn)) return List.of();
        return GelVoxels.cut(owner, sx, sy, sz, id, point, normal, nextId);
    }

    /**
     * The blade's cut-plane normal: horizontal and across the swing direction, turned about that
     * direction by {@code spin}.
     */
    public static Vector3d bladeNormal(double lx, double ly, double lz, double spin) {
        Vector3d v = new Vector3d(lx, ly, lz);
        // A zero swing direction falls back to +Z.
        if (v.lengthSquared() < 1e-12) v.set(0, 0, 1);
        v.normalize();
        // v × up is horizontal and perpendicular to the swing. It vanishes for a vertical swing,
        // which then falls back to +X, still perpendicular to v.
        Vector3d horiz = new Vector3d(v).cross(0, 1, 0);
        if (horiz.lengthSquared() < 1e-6) horiz.set(1, 0, 0);
        // Turning by spin radians about v keeps the normal perpendicular to the swing.
        return horiz.normalize().rotateAxis(spin, v.x, v.y, v.z);
    }

    /**
     * Whether a biter of {@code bodyScale} swallows a gel piece of {@code volume}, of which
     * {@code share} is inside it.
     */
    public static boolean swallowsGel(double volume, double share, boolean middleInside, double bodyScale) {
        // Written as a negated conjunction so a NaN volume or share is also rejected.
        if (!(volume > 0 && share > 0)) return false;
        // Example: scale 1 allows up to 0.30, scale 2 allows 0.30 × 8 = 2.4. The scale is floored
        // at 0.05.
        double s = Math.max(0.05, bodyScale);
        return volume <= GULP * s * s * s
                && (middleInside || share >= GULP_SHARE);
    }


    /** Cell-grid resolution for a body of {@code size}: 2 up to 5 cells across. */
    public static int cellsAcross(double size) {
        // Example: size 0.5 gives 2 cells, 1.0 gives 3, 2.0 gives 4, and 3.0 or more gives 5.
        return size < 0.7 ? 2 : size < 1.4 ? 3 : size < 2.6 ? 4 : 5;
    }

    /** {@linkplain #cellsAcross Resolution} of a living body: one cell finer. */
    public static int livingCellsAcross(double size) {
        return cellsAcross(size) + 1;
    }

}
