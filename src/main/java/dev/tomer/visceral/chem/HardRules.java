/*
 * Turns a blow, fall, slam or blast on an iron or stone body into marks on per-region texture
 * boxes, each with a share of the blow's energy. A world hit point and direction go through
 * toModel and dirToModel into model units, then uvw and faceOf give the grid bytes and face that
 * spot packs into a Spot. The landing, stone-landing and blast helpers build lists of Spots
 * directly, and the energy helpers turn speed or fall height into capped energy. Every method is
 * static and keeps no state, so call order does not matter.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.hit.FallWeight;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * How a blow on an iron or stone body lands: where it marks the body's texture
 * cubes and how much energy it brings.
 *
 * <p>Everything here is pure arithmetic over model-local vectors and grid
 * bytes.</p>
 */
public final class HardRules {

    private HardRules() {
    }

    /** The humanoid body as boxes in model units: {@code x0, y0, z0, x1, y1, z1}
     * per {@link BodyRegion#ordinal()}, y growing downward from the top of the
     * head at -8 to the feet at 24. */
    static final float[][] BOXES = {
            {-4, -8, -4, 4, 0, 4},
            {-4, 0, -2, 4, 12, 2},
            {4, 0, -2, 8, 12, 2},
            {-8, 0, -2, -4, 12, 2},
            {0, 12, -2, 4, 24, 2},
            {-4, 12, -2, 0, 24, 2}};

    /** Multiplier a chopping blow gets against stone. */
    public static final float STONE_CHOP = 1.25f;

    /** The fall distance (blocks) a stone body takes for free. */
    public static final double FALL_FREE = 1.25;

    /** Energy per block fallen past the free drop. */
    public static final double FALL_PER_BLOCK = 2.5;

    /** Share of a shattering landing the torso takes. */
    public static final float BODY_SHARE = 0.50f;

    /** Share of a shattering landing each arm takes. */
    public static final float ARM_SHARE = 0.35f;

    /** Share of a shattering landing the head takes. */
    public static final float HEAD_SHARE = 0.25f;

    /** Share every other part takes when a blast rings through the body. */
    public static final float BLAST_REST = 0.80f;

    /** The spot a blow marks on a region. In: {@code m} the model-local hit
     * point, {@code d} the model-local strike direction, from {@link #toModel}
     * and {@link #dirToModel}. Out: the face from {@link #faceOf}, the grid
     * bytes from {@link #uvw}, and the full share. */
    public static Spot spot(BodyRegion region, double[] m, double[] d) {
        // uvw clamps a point that lies outside the box to the nearest edge byte, so a slightly
        // missed hit still marks the box's rim.
        int[] b = uvw(region, m[0], m[1], m[2]);
        return new Spot(region, faceOf(d), b[0], b[1], b[2], 1.0f);
    }

    /** Where a landing's energy goes. Upright: the legs present, or the torso
     * when there are none. Flat: the torso, the head and the arms present, on
     * the face the body lies on. */
    public static List<Spot> landing(boolean flat, boolean prone, boolean lLeg, boolean rLeg, boolean lArm,
            boolean rArm) {
        List<Spot> out = new ArrayList<>();
        // Face 3 with v 255 marks the bottom of each box, because y grows downward.
        if (!flat) {
            if (lLeg) {
                out.add(new Spot(BodyRegion.LEFT_LEG, 3, 128, 255, 128, 1.0f));
            }
            if (rLeg) {
                out.add(new Spot(BodyRegion.RIGHT_LEG, 3, 128, 255, 128, 1.0f));
            }
            // This fallback guarantees an upright landing always has at least one Spot, which
            // stoneLanding relies on when it reads out.get(0).
            if (out.isEmpty()) {
                out.add(new Spot(BodyRegion.TORSO, 3, 128, 255, 128, 1.0f));
            }
            return out;
        }
        // A prone body is marked on its w 0 side with face 4, and any other flat body on its w 255
        // side with face 5.
        int facing = prone ? 4 : 5;
        int w = prone ? 0 : 255;
        out.add(new Spot(BodyRegion.TORSO, facing, 128, 128, w, 1.0f));
        // The head's share works out to 0.25 × 2.4 = 0.6.
        out.add(new Spot(BodyRegion.HEAD, facing, 128, 128, w, HEAD_SHARE * 2.4f));
        if (lArm) {
            out.add(new Spot(BodyRegion.LEFT_ARM, facing, 128, 160, w, 0.5f));
        }
        if (rArm) {
            out.add(new Spot(BodyRegion.RIGHT_ARM, facing, 128, 160, w, 0.5f));
        }
        return out;
    }

    /** Energy of a slam at this speed: the drop height it matches
     * (speed squared over 40), past three blocks at 1.5 per block, capped at 60;
     * zero for no speed. Out: energy. */
    public static float slamEnergy(double speed) {
        // Negative speed, zero speed and NaN all give zero here, which keeps NaN out of the
        // arithmetic below.
        if (!Double.isFinite(speed) || speed <= 0) {
            return 0.0f;
        }
        double height = speed * speed / 40.0;
        // For example, speed 20 gives a height of 400 / 40 = 10 and energy (10 − 3) × 1.5 = 10.5.
        // Any speed whose height is 3 or less is clamped up to 0.
        return (float) Math.max(0, Math.min(60, (height - 3.0) * 1.5));
    }

    /** The mark kind for a blow: 2 for a landing, 1 for a piercing blow, 3 for a
     * blast, otherwise 0. */
    public static int blowKind(@Nullable DamageKind kind, boolean falling) {
        // A landing is checked first, so it beats whatever kind the blow carries.
        if (falling) {
            return 2;
        }
        if (kind == null) {
            return 0;
        }
        return switch (kind) {
            case PIERCE -> 1;
            case BLAST -> 3;
            default -> 0;
        };
    }

    /** Multiplier on a blow's energy against stone: chopping counts more,
     * everything else counts whole. */
    public static float stoneFactor(@Nullable DamageKind kind) {
        return kind == DamageKind.CHOP ? STONE_CHOP : 1.0f;
    }

    /** Energy a fall of this many blocks delivers, scaled by the body's mass.
     * Nothing up to the free drop; capped at 60. Out: energy. */
    public static float fallEnergy(double fall, double strength) {
        if (!Double.isFinite(fall) || fall <= FALL_FREE) {
            return 0.0f;
        }
        // Strength is floored at 0.1 before FallWeight scales it. For example, a fall of 5.25
        // blocks gives (5.25 − 1.25) × 2.5 = 10, times that scale.
        double e = (fall - FALL_FREE) * FALL_PER_BLOCK * FallWeight.selfScale(Math.max(0.1, strength));
        return (float) Math.min(60, e);
    }

    /** Energy a slam at this speed delivers to a stone body: a fall of the
     * matching height. Out: energy. */
    public static float stoneSlam(double speed, double strength) {
        if (!Double.isFinite(speed) || speed <= 0) {
            return 0.0f;
        }
        // This uses the same height as slamEnergy, but runs it through the stone fall rule. Speed
        // 20 is a fall of 10, giving (10 − 1.25) × 2.5 = 21.875 before the mass scale and the cap
        // of 60.
        return fallEnergy(speed * speed / 40.0, strength);
    }

    /** The spots a blast marks: the part met, then every other part the body
     * has at the rest share. Limbs count only when {@code present} holds them. */
    public static List<Spot> blastSpots(Spot met, boolean[] present) {
        List<Spot> out = new ArrayList<>();
        out.add(met);
        for (BodyRegion r : BodyRegion.values()) {
            // Non-limb regions are always added. A limb is added only when present has an entry at
            // its ordinal and that entry is true, so a short array counts the missing limbs as
            // absent.
            if (r == met.region() || r.isLimb() && !(r.ordinal() < present.length && present[r.ordinal()])) {
                continue;
            }
            // Every ringing part takes the met face and the box centre, 128 on each axis.
            out.add(new Spot(r, met.face(), 128, 128, 128, BLAST_REST));
        }
        return out;
    }

    /** Where a stone body's landing goes: as {@link #landing}, and when an
     * upright body lands on its legs with at least the shatter energy, the torso,
     * the arms present and the head take their shares too. */
    public static List<Spot> stoneLanding(boolean flat, boolean prone, boolean lLeg, boolean rLeg, boolean lArm,
            boolean rArm, float charge, float shatter) {
        List<Spot> out = landing(flat, prone, lLeg, rLeg, lArm, rArm);
        // Written as !(charge >= shatter), so a NaN charge also skips the shatter. The leg check
        // leaves out a legless upright landing, whose only Spot is the torso.
        if (flat || !(charge >= shatter) || !out.get(0).region().isLeg()) {
            return out;
        }
        out.add(new Spot(BodyRegion.TORSO, 3, 128, 255, 128, BODY_SHARE));
        if (lArm) {
            out.add(new Spot(BodyRegion.LEFT_ARM, 3, 128, 255, 128, ARM_SHARE));
        }
        if (rArm) {
            out.add(new Spot(BodyRegion.RIGHT_ARM, 3, 128, 255, 128, ARM_SHARE));
        }
        out.add(new Spot(BodyRegion.HEAD, 3, 128, 255, 128, HEAD_SHARE));
        return out;
    }

    /** One mark on a region's texture cube.
     *
     * @param face the face, as {@link #faceOf} reads it
     * @param u grid byte along the box's x
     * @param v grid byte along the box's y
     * @param w grid byte along the box's z
     * @param share how much of the energy this region takes */
    public record Spot(BodyRegion region, int face, int u, int v, int w, float share) {
    }

    /** A world offset from the body's feet to model units: x along the body's
     * side, y downward from 24 at the feet, z against its facing. The body's
     * height spans 32 units. */
    public static double[] toModel(double vx, double vy, double vz, double yawDeg, double scale) {
        // At yaw 0, forward is +z and the body's side is +x. A point one block ahead at scale 1
        // maps to z −32, and a point one block up maps to y 24 − 32 = −8, the top of the head.
        double a = Math.toRadians(yawDeg);
        double fx = -Math.sin(a);
        double fz = Math.cos(a);
        double lx = Math.cos(a);
        double lz = Math.sin(a);
        // Scale is floored at 0.1, so a zero or negative scale cannot divide by zero or flip the
        // axes.
        double s = 32.0 / Math.max(0.1, scale);
        double right = vx * lx + vz * lz;
        double fwd = vx * fx + vz * fz;
        return new double[]{right * s, 24.0 - vy * s, -fwd * s};
    }

    /** A world direction in model axes (no scale). */
    public static double[] dirToModel(double vx, double vy, double vz, double yawDeg) {
        double a = Math.toRadians(yawDeg);
        double fx = -Math.sin(a);
        double fz = Math.cos(a);
        double lx = Math.cos(a);
        double lz = Math.sin(a);
        // This uses the same rotation and axis flips as toModel but without the 32 / scale factor,
        // so faceOf reads it in the same frame.
        return new double[]{vx * lx + vz * lz, -vy, -(vx * fx + vz * fz)};
    }

    /** Where a model point sits in a region's box. Out: {u, v, w} in 0-255
     * along the box's x, y and z. */
    public static int[] uvw(BodyRegion region, double mx, double my, double mz) {
        float[] box = BOXES[region.ordinal()];
        // For example, on a box spanning x −4 to 4, mx 0 gives 0.5 and so byte 128, while mx 4
        // gives 1.0, which becomes 256 and clamps to 255.
        int u = byteOf((mx - box[0]) / (box[3] - box[0]));
        int v = byteOf((my - box[1]) / (box[4] - box[1]));
        int w = byteOf((mz - box[2]) / (box[5] - box[2]));
        return new int[]{u, v, w};
    }

    /** A share as a grid byte, clamped to 0-255; a non-finite share gives the
     * middle. */
    private static int byteOf(double share) {
        if (!Double.isFinite(share)) {
            return 128;
        }
        return (int) Math.max(0, Math.min(255, Math.floor(share * 256.0)));
    }

    /** The dominant axis of a model direction as a face: 0 +x, 1 -x, 2 +y,
     * 3 -y, 4 +z, 5 -z. Ties go to x, then y; a zero or unreadable direction
     * gives 4. */
    public static int faceOf(double[] dir) {
        double ax = Math.abs(dir[0]);
        double ay = Math.abs(dir[1]);
        double az = Math.abs(dir[2]);
        // Written in this negated form, so a NaN component also falls into the default face.
        if (!(ax + ay + az > 1.0e-9)) {
            return 4;
        }
        // For example, (0.2, −0.9, 0.1) has y dominant and negative, so the face is 3.
        if (ax >= ay && ax >= az) {
            return dir[0] > 0 ? 0 : 1;
        }
        if (ay >= az) {
            return dir[1] > 0 ? 2 : 3;
        }
        return dir[2] > 0 ? 4 : 5;
    }

    /** Mixes an id's two halves and a count into one seed. */
    public static int seed(long most, long least, int count) {
        // Each half is multiplied, and then the value is run through xor-shifts and one more
        // multiply. The count gets +1, so a count of 0 still adds its term. The final step folds
        // the high 32 bits into the low 32 before narrowing to int.
        long h = most * -7046029254386353131L ^ least ^ (count + 1L) * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -7723592293110705685L;
        h ^= h >>> 29;
        return (int) (h ^ h >>> 32);
    }
}
