/*
 * Holds the pure arithmetic behind limb cuts, with no world state. It quantises a remaining-length
 * fraction to a 0..16 level, names the stage a level falls in, and packs four levels into one int
 * at 5 bits each. It projects hit points onto limb segments or segment chains to get a remaining
 * fraction, and maps a fraction back to a segment. It also decides whether a client-reported cut
 * is near and plausible enough to accept, and whether a new level differs enough from the known
 * one to send.
 */
package dev.tomer.visceral.combat;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The limb-cutting maths. A cut is stored as a level: the remaining length of the
 * limb on a 0..16 scale, {@link #WHOLE} being the whole limb.
 */
public final class LimbCut {

    /** The whole limb remaining. */
    public static final int WHOLE = 16;
    /** At or below this level the limb is lost. */
    public static final int LOST_AT = 4;
    /** At or below this level the lower part of the limb is gone. */
    public static final int LOWER_AT = 7;
    /** At or below this level the hand (or foot) is gone. */
    public static final int HAND_AT = 12;

    /** The stages a level falls in, for callers that want names rather than levels. */
    public enum Stage { WHOLE, TIP, HAND, LOWER, LOST }

    /** Four whole limbs, packed 5 bits apart. */
    public static final int PACKED_WHOLE =
            WHOLE | (WHOLE << 5) | (WHOLE << 10) | (WHOLE << 15);

    private LimbCut() {
    }

    /** Quantises a remaining-length fraction onto the wire's 0..16 band. */
    public static int quantise(double remaining) {
        // NaN, infinity and anything not above 0 give 0. Only 0.999 or more gives WHOLE.
        // Everything else rounds and is capped at 15, so a real cut never reads as whole: 0.98
        // rounds to 16 but is capped to 15, and 0.5 gives 8.
        if (!Double.isFinite(remaining) || remaining <= 0) return 0;
        if (remaining >= 0.999) return WHOLE;
        return Math.max(0, Math.min(WHOLE - 1, (int) Math.round(remaining * WHOLE)));
    }

    /** The fraction of the limb still attached at {@code level}. */
    public static double remaining(int level) {
        // The level is clamped first, so 20 reads as 1.0 and -3 as 0.0.
        return Math.max(0, Math.min(WHOLE, level)) / (double) WHOLE;
    }

    /** Names the stage a level lands in. */
    public static Stage stage(int level) {
        // Bands: 0 to 4 LOST, 5 to 7 LOWER, 8 to 12 HAND, 13 to 15 TIP, 16 WHOLE.
        if (level <= LOST_AT) return Stage.LOST;
        if (level <= LOWER_AT) return Stage.LOWER;
        if (level <= HAND_AT) return Stage.HAND;
        return level < WHOLE ? Stage.TIP : Stage.WHOLE;
    }

    /** Hand or everything distal below is gone. */
    public static boolean handGone(int level) {
        return level <= HAND_AT;
    }

    /** The lower part of the limb is gone. */
    public static boolean lowerGone(int level) {
        return level <= LOWER_AT;
    }

    // ---- packing ----

    public static int pack(int[] levels) {
        // Limb i takes bits 5i to 5i+4. Each level is clamped to 0..16, which fits in 5 bits. Only
        // the first four entries are read, so the array needs at least four. Example: {16,12,7,0}
        // packs to 16 + 12·32 + 7·1024 = 7568.
        int out = 0;
        for (int i = 0; i < 4; i++) {
            out |= (Math.max(0, Math.min(WHOLE, levels[i])) & 31) << (i * 5);
        }
        return out;
    }

    public static int level(int packed, int limbIndex) {
        // Reads the 5-bit field back and caps it at WHOLE, so a stray 17 to 31 reads as 16.
        // level(7568, 1) is 236 & 31, which gives 12.
        return Math.min(WHOLE, (packed >> (limbIndex * 5)) & 31);
    }

    // ---- geometry ----

    /**
     * Where {@code point} projects onto the segment from {@code joint} to
     * {@code tip}, as a fraction clamped into {@code [0,1]}. A degenerate segment
     * counts as 1.
     */
    public static double along(Vector3dc joint, Vector3dc tip, Vector3dc point) {
        // t is the dot product over the squared length. Example: joint at the origin, tip (0,2,0)
        // and point (1,1,0) give 2 / 4 = 0.5. Points beyond either end clamp to 0 or 1.
        Vector3d axis = new Vector3d(tip).sub(joint);
        double len2 = axis.lengthSquared();
        if (len2 < 1e-9) return 1;
        double t = new Vector3d(point).sub(joint).dot(axis) / len2;
        return Math.max(0, Math.min(1, t));
    }

    /**
     * The two ends of a rotated box along its longest half-extent, the one nearer
     * {@code body} first.
     */
    public static Vector3d[] ends(Vector3dc center, Vector3dc half, Quaterniondc rot, Vector3dc body) {
        // The longest half-extent is chosen, with ties going to x, then y. That half-extent is
        // rotated, and the two ends lie at center plus and minus it. They are ordered by squared
        // distance to body, and a tie puts the plus end first.
        int a = half.x() >= half.y() && half.x() >= half.z() ? 0 : half.y() >= half.z() ? 1 : 2;
        Vector3d axis = new Vector3d(a == 0 ? half.x() : 0, a == 1 ? half.y() : 0, a == 2 ? half.z() : 0);
        axis = rot.transform(axis, new Vector3d());
        Vector3d e1 = new Vector3d(center).add(axis);
        Vector3d e2 = new Vector3d(center).sub(axis);
        return e1.distanceSquared(body) <= e2.distanceSquared(body) ? new Vector3d[] { e1, e2 } : new Vector3d[] { e2, e1 };
    }

    // ---- reported cuts ----

    /** A reported cut is believed when near and seen, and either struck by the sender or the body moves on its own. */
    public static boolean believed(boolean near, boolean seen, boolean struckBySender, boolean movesItsBody) {
        return near && seen && (struckBySender || movesItsBody);
    }

    /** Within {@code range}, or within {@code struckRange} when the sender struck the body. */
    public static boolean nearEnough(double distanceSq, boolean struckBySender, double range, double struckRange) {
        // Squared distances are compared, so no square root is taken. Example: range 8,
        // struckRange 12 and distanceSq 100 fail on range, since 100 > 64, and pass only when the
        // sender struck, since 100 ≤ 144.
        return distanceSq <= range * range || struckBySender && distanceSq <= struckRange * struckRange;
    }

    /** Clamps a level read off the wire into 0..16. */
    public static int fromWire(int unsignedByte) {
        return Math.max(0, Math.min(WHOLE, unsignedByte));
    }

    /** The level a torn-off limb is left at: nothing when torn at the top, otherwise the lower level. */
    public static int tornOffLevel(boolean topOfLimb) {
        return topOfLimb ? 0 : LOWER_AT;
    }

    /**
     * The remaining fraction of a chain of segments when cut at {@code share} of
     * segment {@code index}: the segments above it plus that share, over the total.
     * Falls back to {@code share} alone when the chain has no length or the index is
     * out of range.
     */
    public static double chainRemaining(double[] lengths, int index, double share) {
        // Negative lengths count as 0. Example: lengths {2,3,5}, index 1 and share 0.4 give (2 +
        // 0.4·3) / 10 = 0.32.
        double total = 0;
        double above = 0;
        for (int i = 0; i < lengths.length; i++) {
            double l = Math.max(0, lengths[i]);
            total += l;
            if (i < index) {
                above += l;
            }
        }
        double s = Math.max(0, Math.min(1, share));
        if (total <= 1e-9 || index < 0 || index >= lengths.length) return s;
        return Math.max(0, Math.min(1, (above + s * Math.max(0, lengths[index])) / total));
    }

    /**
     * The segment a remaining fraction of a chain lands in, and the fraction along
     * that segment: {@code [index, fraction]}.
     */
    public static double[] locate(double[] lengths, double remaining) {
        double total = 0;
        for (double l : lengths) total += Math.max(0, l);
        double r = Math.max(0, Math.min(1, remaining));
        if (lengths.length == 0 || total <= 1e-9) return new double[] { 0, r };
        // This is the inverse of chainRemaining. Example: {2,3,5} and 0.32 give at = 3.2. This
        // passes segment 0, which ends at 2, then lands in segment 1 at (3.2 − 2) / 3 = 0.4,
        // giving {1, 0.4}. The 1e-9 margin sends a point exactly on a boundary to the next
        // segment.
        double at = r * total, start = 0;
        for (int i = 0; i < lengths.length; i++) {
            double l = Math.max(0, lengths[i]);
            // Zero-length segments are skipped; the last one takes whatever is left.
            if (l > 1e-9 && (at < start + l - 1e-9 || i == lengths.length - 1)) {
                return new double[] { i, Math.max(0, Math.min(1, (at - start) / l)) };
            }
            start += l;
        }
        // Reached only when the last segment has zero length and no earlier one took the point.
        return new double[] { lengths.length - 1, 1 };
    }

    /** Whether a new level is worth sending: lower than known, and either lost or more than one step down. */
    public static boolean worthTelling(int level, int known) {
        // Single-step drops are held back unless they reach LOST_AT. With known 10, level 9 is not
        // sent and level 8 is. With known 5, level 4 is sent because it counts as lost.
        return level < known && (level <= LOST_AT || level < known - 1);
    }

    /** The distance of {@code point} from {@code joint} as a fraction of {@code length}, clamped into {@code [0,1]}. */
    public static double byDistance(Vector3dc joint, Vector3dc point, double length) {
        // A zero or near-zero length counts as the whole limb remaining.
        if (length <= 1e-6) return 1;
        return Math.max(0, Math.min(1, new Vector3d(point).distance(joint) / length));
    }
}
