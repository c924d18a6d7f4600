/*
 * Turns the kind of blow and the weapon type into the carving tool, the impact sound and whether
 * flesh pulps. It also computes how deep one swept cut may bite and whether a thrust passes
 * through. Every power figure uses one formula, damage times 0.6 plus force clamped to 0..2 times
 * 6, so damage 10 with force 1 gives 12. The tiered sweepDepth builds on the plain one and caps it
 * with maxDepth, and sweepTouches tests swept triangles against a box.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;

import java.util.List;

import org.joml.Vector3f;

/**
 * Which geometry to cut, and how deep, for a way of hitting someone.
 */
public final class WeaponWounds {

    /**
     * Hit power (damage × 0.6 plus clamped force × 6) at which a keen point stabs through, or an edge that severs takes the limb clean off.
     */
    static final float CLEAN_SEVER_POWER = 9.5f;

    /**
     * The sound a blow makes.
     */
    public enum Sound {
        NONE,
        SLICE,
        CHOP,
        CRUNCH
    }

    private WeaponWounds() {
    }

    /**
     * A crush, or a melee hit with a {@link WeaponType#BLUNT} weapon.
     */
    public static boolean blunt(HitKind kind, WeaponType weapon) {
        // A crush counts as blunt whatever the weapon. Other kinds count only for a melee hit with
        // a blunt weapon.
        return kind == HitKind.CRUSH || (kind == HitKind.MELEE && weapon == WeaponType.BLUNT);
    }

    /**
     * The tool a kind of blow bites the flesh with.
     *
     * <p>{@code old} is kept for non-melee hits and for melee weapons without a tool of their own.</p>
     */
    public static VoxelCarver.Tool tool(HitKind kind, WeaponType weapon, VoxelCarver.Tool old) {
        // Blunt is checked first, so a crush bruises even when the weapon is a blade.
        if (blunt(kind, weapon)) {
            return VoxelCarver.Tool.BRUISE;
        }
        if (kind != HitKind.MELEE) {
            return old;
        }
        return switch (weapon) {
            case BLADE -> VoxelCarver.Tool.SLICE;
            case CHOP -> VoxelCarver.Tool.HACK;
            default -> old;
        };
    }

    /**
     * The sound the struck flesh makes: a crunch for blunt blows, a slice or chop for edged melee weapons, nothing otherwise.
     */
    public static Sound sound(HitKind kind, WeaponType weapon) {
        // Same order as tool, so blunt blows crunch even for edged weapons.
        if (blunt(kind, weapon)) {
            return Sound.CRUNCH;
        }
        if (kind != HitKind.MELEE) {
            return Sound.NONE;
        }
        return switch (weapon) {
            case BLADE -> Sound.SLICE;
            case CHOP -> Sound.CHOP;
            default -> Sound.NONE;
        };
    }

    /**
     * A blunt blow pulps.
     */
    public static boolean pulps(HitKind kind, WeaponType weapon) {
        return blunt(kind, weapon);
    }

    /**
     * How many chips a tool knocks loose: none for slicing, bruising and stabbing, at most four for hacking, {@code usual} otherwise.
     */
    public static int chips(VoxelCarver.Tool tool, int usual) {
        return switch (tool) {
            case SLICE, BRUISE, STAB -> 0;
            // Hacking keeps the usual count but never more than four. For example, usual 6 gives 4
            // and usual 2 gives 2.
            case HACK -> Math.min(usual, 4);
            default -> usual;
        };
    }

    /**
     * Which tool a {@link dev.tomer.visceral.hit.BladeCut} bites with.
     */
    public static VoxelCarver.Tool cutTool(BladeCut.Kind kind) {
        return switch (kind) {
            case STAB -> VoxelCarver.Tool.STAB;
            case SLASH -> VoxelCarver.Tool.SLICE;
            case HACK -> VoxelCarver.Tool.HACK;
            case BRUISE -> VoxelCarver.Tool.BRUISE;
        };
    }

    // ------------------------------------------------------------- sweep depth

    /**
     * How far a single arm-swung cut is allowed to bite into one limb; {@link Float#MAX_VALUE} means all the way through.
     */
    public static float sweepDepth(float damage, float force, boolean bigSwing,
                                   boolean lethal, boolean ragged) {
        // Force only counts between 0 and 2.
        force = Math.max(0f, Math.min(force, 2f));
        // Force 5 clamps to 2, so damage 10 gives power 18 and a big swing passes the 16 threshold
        // below.
        float power = damage * 0.6f + force * 6f;
        if (lethal || (bigSwing && power >= 16f)) {
            return Float.MAX_VALUE;
        }
        // Depth grows with power; ragged cuts start deeper and grow faster.
        float depth = (ragged ? 1.5f : 1.2f) + power * (ragged ? 0.45f : 0.4f);
        // For example, power 12 with no ragging gives 1.2 + 4.8 = 6.0, and a big swing makes it
        // 6.0 * 1.7 + 1 = 11.2.
        if (bigSwing) {
            depth = depth * 1.7f + 1.0f;
        }
        return depth;
    }

    /**
     * Whether a thrust goes through the part.
     *
     * @param bigMove    a thrust with weight behind it; goes through at three quarters of {@link #CLEAN_SEVER_POWER}.
     * @param keenPoint  a keen point; goes through at {@link #CLEAN_SEVER_POWER}.
     */
    public static boolean stabThrough(float damage, float force, boolean bigMove, boolean keenPoint) {
        float power = damage * 0.6f + Math.max(0f, Math.min(force, 2f)) * 6f;
        // A bigMove goes through at 7.125 instead of 9.5, and either flag alone is enough.
        return (keenPoint && power >= CLEAN_SEVER_POWER) || (bigMove && power >= CLEAN_SEVER_POWER * 0.75f);
    }

    /**
     * Like the tiered {@link #sweepDepth} at full tier power.
     */
    public static float sweepDepth(float damage, float force, boolean bigSwing,
                                   boolean lethal, boolean ragged, EdgeQuality.Cut edge) {
        return sweepDepth(damage, force, bigSwing, lethal, ragged, edge, 1f);
    }

    /**
     * Depth per unit of tier power before the 0.8 offset in maxDepth.
     */
    private static final float ANCHOR_DEPTH = 6f;

    /**
     * Sweep depth scaled by the edge and the tier's power, and capped at {@link #maxDepth}.
     *
     * <p>Only at full tier power can a cut go all the way through: a lethal or heavy big swing, or a severing edge at {@link #CLEAN_SEVER_POWER}.</p>
     */
    public static float sweepDepth(float damage, float force, boolean bigSwing,
                                   boolean lethal, boolean ragged, EdgeQuality.Cut edge,
                                   float tierPower) {
        // Tier power below 0.1 is raised to 0.1, so the scaled depth stays above zero before the
        // cap.
        float p = Math.max(0.1f, tierPower);
        // Below full tier power nothing cuts through.
        boolean through = p >= 1f;
        // lethal is forwarded only at full power, so below it only a heavy big swing can still
        // come back as MAX_VALUE.
        float base = sweepDepth(damage, force, bigSwing, through && lethal, ragged);
        if (base == Float.MAX_VALUE) {
            // A would-be sever without full power becomes the deepest big-swing cut instead.
            if (through) {
                return base;
            }
            // Recomputes with the same big-swing formula, without lethal, giving a finite depth
            // that the scaling below can shrink.
            base = sweepDepth(damage, force, false, false, ragged) * 1.7f + 1f;
        }
        float power = damage * 0.6f + Math.max(0f, Math.min(force, 2f)) * 6f;
        // At full power a severing edge goes through at 9.5, even without a lethal blow or a big
        // swing.
        if (through && edge.severs() && power >= CLEAN_SEVER_POWER) {
            return Float.MAX_VALUE;
        }
        // The depth is scaled by the edge and the tier, then capped. At full power the cap is 5.2,
        // so a base of 11.2 with a depth scale of 1 ends at 5.2; at tier 0.5 the cap is 2.2.
        return Math.min(maxDepth(p), base * edge.depthScale() * p);
    }

    /**
     * The deepest a single arm-swung cut bites at a tier's power, never less than 1.
     */
    public static float maxDepth(float tierPower) {
        // Tier 1 gives 5.2 and tier 0.5 gives 2.2. Tier 0.1 would give -0.2, so the floor of 1
        // applies.
        return Math.max(1f, ANCHOR_DEPTH * tierPower - 0.8f);
    }

    /**
     * Whether any of the swept triangles touches the box {@code {minX, minY, minZ, maxX, maxY, maxZ}}, within {@code slack}.
     */
    public static boolean sweepTouches(List<Vector3f[]> tris, float[] box, float slack) {
        for (Vector3f[] t : tris) {
            // The triangle's bounding box, widened by slack, is compared first as a cheap
            // rejection.
            float minX = Math.min(t[0].x, Math.min(t[1].x, t[2].x));
            float maxX = Math.max(t[0].x, Math.max(t[1].x, t[2].x));
            float minY = Math.min(t[0].y, Math.min(t[1].y, t[2].y));
            float maxY = Math.max(t[0].y, Math.max(t[1].y, t[2].y));
            float minZ = Math.min(t[0].z, Math.min(t[1].z, t[2].z));
            float maxZ = Math.max(t[0].z, Math.max(t[1].z, t[2].z));
            if (maxX < box[0] - slack || minX > box[3] + slack
                    || maxY < box[1] - slack || minY > box[4] + slack
                    || maxZ < box[2] - slack || minZ > box[5] + slack) {
                continue;
            }
            // Signed distances of the box corners to the triangle's plane; the box touches the plane when they span zero, within slack.
            Vector3f n = new Vector3f(t[1]).sub(t[0]).cross(new Vector3f(t[2]).sub(t[0]));
            // A triangle with near-zero area has no usable plane and is passed over.
            if (n.lengthSquared() < 1.0e-12f) {
                continue;
            }
            n.normalize();
            float lo = Float.MAX_VALUE;
            float hi = -Float.MAX_VALUE;
            // The three low bits of c pick min or max on x, y and z, visiting all eight corners.
            for (int c = 0; c < 8; c++) {
                float x = (c & 1) == 0 ? box[0] : box[3];
                float y = (c & 2) == 0 ? box[1] : box[4];
                float z = (c & 4) == 0 ? box[2] : box[5];
                float dist = (x - t[0].x) * n.x + (y - t[0].y) * n.y + (z - t[0].z) * n.z;
                lo = Math.min(lo, dist);
                hi = Math.max(hi, dist);
            }
            // A hit needs bounding-box overlap plus this plane crossing. The triangle's own edges
            // are not tested against the box.
            if (lo <= slack && hi >= -slack) {
                return true;
            }
        }
        return false;
    }
}
