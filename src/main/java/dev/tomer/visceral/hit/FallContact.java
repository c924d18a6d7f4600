/*
 * Maps a fall's height, pose and body box to the part that took the landing, the ground point it
 * struck and the size of each effect. All methods are pure. The height effects share one pattern:
 * zero below their threshold constant, then a linear ramp clamped at a cap. NaN and infinite
 * heights fall into the zero branch.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.combat.BodyRegion;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure reads of one fall: which part takes the landing, where it strikes, and how strong each
 * effect of the landing is for a given height.
 */
public final class FallContact {
    /** Below this drop a landing has no effect; from here on it thuds. */
    public static final double MIN_HEIGHT = 4.0;

    /** From here on a fall marks the skin, spreads a pool and bursts. */
    public static final double MARK_HEIGHT = 6.0;

    /** From here on a fall opens a bleeding wound on the impacted part. */
    public static final double WOUND_HEIGHT = 10.0;

    /** From here on a landing cracks bone. */
    public static final double CRACK_HEIGHT = 9.0;

    /** From here on a landing throws chips. */
    public static final double GIB_HEIGHT = 15.0;

    private FallContact() { }

    /** How the body met the ground. */
    public enum Landing { UPRIGHT, LYING, HEAD_FIRST }

    /** A dive lands head first; otherwise a lying body lands lying, else upright. */
    public static Landing landing(boolean lying, boolean diving) {
        // Diving is checked first, so a body that is both lying and diving lands head first.
        return diving ? Landing.HEAD_FIRST : lying ? Landing.LYING : Landing.UPRIGHT;
    }

    /**
     * Which part took the landing: the reported part when there is one, otherwise a leg for an
     * upright landing (left or right by {@code left}), the torso for a lying one and the head for
     * a head-first one.
     */
    public static BodyRegion region(@Nullable BodyRegion reported, Landing landing, boolean left) {
        // A reported part always wins; the pose and side only decide when nothing was reported.
        if (reported != null) {
            return reported;
        }
        return switch (landing) {
            case UPRIGHT -> left ? BodyRegion.LEFT_LEG : BodyRegion.RIGHT_LEG;
            case LYING -> BodyRegion.TORSO;
            case HEAD_FIRST -> BodyRegion.HEAD;
        };
    }

    /**
     * Where on the ground under the box the part struck: the box's bottom centre, shifted
     * sideways for a left or right part and forward for the head, scaled by the box's narrower
     * horizontal width and turned by the body's yaw.
     */
    public static Vec3 point(AABB box, BodyRegion region, double yawDegrees) {
        // The centre is taken from the box's horizontal bounds, while the height comes from minY,
        // so the point sits at the box's bottom face.
        double cx = (box.minX + box.maxX) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        // Offsets scale with the narrower side. With a box 0.6 wide, a left leg at yaw 0 moves
        // 0.25 × 0.6 = 0.15 along +x, and a head moves 0.35 × 0.6 = 0.21 along +z.
        double w = Math.min(box.getXsize(), box.getZsize());
        // A NaN or infinite yaw counts as 0, so the trig below never returns NaN.
        double yaw = Math.toRadians(Double.isFinite(yawDegrees) ? yawDegrees : 0.0);
        double rx = Math.cos(yaw), rz = Math.sin(yaw); // sideways axis
        double fx = -Math.sin(yaw), fz = Math.cos(yaw); // forward axis
        // Torso and any other part without a side get 0, so they land at the centre unless they
        // are the head.
        double side = region == BodyRegion.LEFT_LEG || region == BodyRegion.LEFT_ARM ? 0.25
                : region == BodyRegion.RIGHT_LEG || region == BodyRegion.RIGHT_ARM ? -0.25 : 0.0;
        double fwd = region == BodyRegion.HEAD ? 0.35 : 0.0;
        return new Vec3(cx + (rx * side + fx * fwd) * w, box.minY, cz + (rz * side + fz * fwd) * w);
    }

    /** The skin mark's severity for a fall of this height, 0 below {@link #MARK_HEIGHT}; ramps and caps at 12. */
    public static float severity(double height) {
        // The negated comparison rejects NaN, and isFinite rejects infinity, so neither reaches
        // the ramp. Example: height 10 gives 2 + 4 × 0.5 = 4, and the cap of 12 is reached at
        // height 26.
        if (!(height >= MARK_HEIGHT) || !Double.isFinite(height)) {
            return 0.0F;
        }
        return (float) Math.min(12.0, 2.0 + (height - MARK_HEIGHT) * 0.5);
    }

    /** The carve depth for a fall of this height, 0 below {@link #MARK_HEIGHT}; ramps and caps at 40. */
    public static float carve(double height) {
        if (!(height >= MARK_HEIGHT) || !Double.isFinite(height)) {
            return 0.0F;
        }
        // Height 10 gives 4 + 4 × 1.5 = 10; the cap of 40 is reached at height 30.
        return (float) Math.min(40.0, 4.0 + (height - MARK_HEIGHT) * 1.5);
    }

    /** The chip count for a fall this high, 0 below {@link #GIB_HEIGHT}; from 3 up to 10. */
    public static int chips(double height) {
        if (!(height >= GIB_HEIGHT) || !Double.isFinite(height)) {
            return 0;
        }
        // The cast truncates. Height 20 gives 3 + 5 / 2.5 = 5 chips, and 10 chips are reached at
        // height 32.5.
        return (int) Math.min(10.0, 3.0 + (height - GIB_HEIGHT) / 2.5);
    }

    /** The burst count for a fall this high, 0 below {@link #MARK_HEIGHT}; from 6 up to 60. */
    public static int burst(double height) {
        if (!(height >= MARK_HEIGHT) || !Double.isFinite(height)) {
            return 0;
        }
        // Height 10 gives 6 + 4 × 2 = 14; 60 is reached at height 33.
        return (int) Math.min(60.0, 6.0 + (height - MARK_HEIGHT) * 2.0);
    }

    /** The blood pool's size for a fall this high, 0 below {@link #MARK_HEIGHT}; caps at 0.8. */
    public static float pool(double height) {
        if (!(height >= MARK_HEIGHT) || !Double.isFinite(height)) {
            return 0.0F;
        }
        // Height 10 gives 0.15 + 4 × 0.03 = 0.27; the cap of 0.8 is reached near height 27.7.
        return (float) Math.min(0.8, 0.15 + (height - MARK_HEIGHT) * 0.03);
    }

    /** The wound's bleed for a fall this high, 0 below {@link #WOUND_HEIGHT}; caps at 20. */
    public static float bleed(double height) {
        if (!(height >= WOUND_HEIGHT) || !Double.isFinite(height)) {
            return 0.0F;
        }
        // Height 14 gives 2 + 4 × 0.5 = 4; the cap of 20 is reached at height 46.
        return (float) Math.min(20.0, 2.0 + (height - WOUND_HEIGHT) * 0.5);
    }

    /** The thud's volume, 0 below {@link #MIN_HEIGHT}; caps at 1.5. */
    public static float thud(double height) {
        if (!(height >= MIN_HEIGHT) || !Double.isFinite(height)) {
            return 0.0F;
        }
        // Exactly MIN_HEIGHT gives 0.45, so the thud starts audible, not silent; the cap of 1.5 is
        // reached at height 34.
        return (float) Math.min(1.5, 0.45 + (height - MIN_HEIGHT) * 0.035);
    }

    /** The bone-crack's volume, 0 below {@link #CRACK_HEIGHT}; caps at 1.0. */
    public static float crack(double height) {
        if (!(height >= CRACK_HEIGHT) || !Double.isFinite(height)) {
            return 0.0F;
        }
        // A crack starts at 0.45 at height 9 and reaches full volume at 22.75.
        return (float) Math.min(1.0, 0.45 + (height - CRACK_HEIGHT) * 0.04);
    }
}
