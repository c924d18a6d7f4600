/*
 * Maps a hard fall's height, and for ground effects the body's size and width, to breaks, bruises,
 * wounds, blood, ground cracks, dust, sound, kept motion and crater depth. height and gameHeight
 * turn a landing speed into a drop. groundHeight rescales the drop by body size for the
 * ground-facing reads. Every read is pure and shares the constants here. Every threshold check is
 * written as a negated comparison, so a NaN height always takes the below-threshold branch.
 */
package dev.tomer.visceral.hit;

/**
 * Pure reads of a hard fall's crash: how many limbs break, how much of the body bruises and
 * bleeds, and how the ground cracks and craters under it.
 */
public final class FallCrash {

    /** Below this drop a crash has no effect. */
    public static final double MIN_HEIGHT = 4.0;
    /** From here on a crash leaves blood and cracks the ground. */
    public static final double MARK_HEIGHT = 6.0;

    private FallCrash() { }

    /**
     * The drop that reaches {@code speed} under {@code gravity}, v²/2g; 0 for a non-falling body
     * or a non-positive gravity.
     */
    public static double height(double speed, double gravity) {
        // Infinite gravity passes the check and yields speed² / ∞ = 0. Example: speed 2 at gravity
        // 0.08 gives 4 / 0.16 = 25.
        if (!(speed > 0) || !(gravity > 0) || !Double.isFinite(speed)) {
            return 0;
        }
        return speed * speed / (2.0 * gravity);
    }

    /**
     * The in-game drop that reaches {@code speed} (blocks per second): steps the game's fall
     * per tick (add 0.08, keep 0.98) until the speed is reached, for at most 2000 ticks.
     */
    public static double gameHeight(double speed) {
        if (!(speed > 0) || !Double.isFinite(speed)) {
            return 0;
        }
        // Each tick's velocity converges on 0.08 × 0.98 / 0.02 = 3.92 blocks per tick, which is
        // 78.4 blocks per second. A faster target speed is never reached, so the loop runs all
        // 2000 ticks and returns the whole distance covered.
        final int MAX_TICKS = 2000;
        double v = 0, fallen = 0;
        for (int tick = 0; tick < MAX_TICKS; tick++) {
            // The velocity grows first and the distance is summed after, so the first tick already
            // falls 0.0784 blocks.
            v = (v + 0.08) * 0.98;
            fallen += v;
            // The speed per tick is multiplied by 20 to compare it in blocks per second. The break
            // comes after the distance is added, so the tick that reaches the speed is counted.
            if (v * 20.0 >= speed) {
                break;
            }
        }
        return fallen;
    }

    /**
     * The height as the ground feels it: scaled by the cube root of the body's size, clamped to
     * 0.5–2.5; a non-positive size counts as 1.
     */
    static double groundHeight(double height, double size) {
        // A NaN or non-positive size counts as 1. Size 8 has cube root 2, so a 10-block drop feels
        // like 20. Size 0.001 has cube root 0.1, which is raised to the 0.5 floor.
        return height * Math.max(0.5, Math.min(2.5, Math.cbrt(size > 0.0 ? size : 1.0)));
    }

    /** The drop where bones start breaking. */
    public static final double BREAK_HEIGHT = 9.0;
    /** Blocks of fall that buy another broken limb before the cap. */
    public static final double BREAK_EVERY = 5.0;
    /** The most broken limbs. */
    public static final int MOST_BREAKS = 4;
    /** The drop from which the neck breaks. */
    public static final double NECK_HEIGHT = 18.0;

    /**
     * How many limbs a fall of {@code height} breaks: 0 below {@link #BREAK_HEIGHT}, then one more
     * every {@link #BREAK_EVERY} blocks up to {@link #MOST_BREAKS}; a crushing fall breaks the most.
     */
    public static int breaks(double height) {
        if (!(height >= BREAK_HEIGHT)) {
            return 0; // also rejects NaN
        }
        // From CRUSH_HEIGHT on the count is the cap outright, though the ramp has already reached
        // 4 at height 24.
        if (crushed(height)) {
            return MOST_BREAKS;
        }
        // Height 9 gives 1, height 14 gives 2 and height 19 gives 3; from 24 the count stays at
        // MOST_BREAKS.
        return Math.min(MOST_BREAKS, 1 + (int) ((height - BREAK_HEIGHT) / BREAK_EVERY));
    }

    /** Whether the drop breaks the neck: from {@link #NECK_HEIGHT} on. */
    public static boolean neckBreaks(double height) {
        return height >= NECK_HEIGHT; // NaN folds false
    }

    /** The drop from which the whole body bruises. */
    public static final double DEEP_HEIGHT = 12.0;

    /** The drop from which a crash wounds. */
    public static final double WOUND_HEIGHT = 10.0;

    /** The drop from which the body is crushed. */
    public static final double CRUSH_HEIGHT = 25.0;

    /** The most bruised body parts. */
    public static final int MOST_BRUISED = 6;

    /** The bruise's strength, 0 below {@link #MIN_HEIGHT}; caps at 1.5. */
    public static float bruise(double height) {
        if (!(height >= MIN_HEIGHT)) {
            return 0;
        }
        // Height 4 gives 0.3; the cap of 1.5 is reached at height 12.4.
        return (float) Math.min(1.5, 0.3 + (height - MIN_HEIGHT) / 7.0);
    }

    /**
     * How many body parts bruise: 3 below {@link #DEEP_HEIGHT}, then one more every 6 blocks up
     * to {@link #MOST_BRUISED}.
     */
    public static int bruisedParts(double height) {
        // Any drop below DEEP_HEIGHT, including 0 and NaN, gives 3 parts rather than 0. Callers
        // gate on their own height check.
        if (!(height >= DEEP_HEIGHT)) {
            return 3;
        }
        // Height 18 gives 4 and height 24 gives 5; from height 30 the count is MOST_BRUISED.
        return Math.min(MOST_BRUISED, 3 + (int) ((height - DEEP_HEIGHT) / 6.0));
    }

    /** The wound's depth, 0 below {@link #WOUND_HEIGHT}; caps at 1.5. */
    public static float wound(double height) {
        if (!(height >= WOUND_HEIGHT)) {
            return 0;
        }
        // Height 10 gives 0.5; the cap of 1.5 is reached at height 22.
        return (float) Math.min(1.5, 0.5 + (height - WOUND_HEIGHT) / 12.0);
    }

    /** Whether the fall crushes the body: from {@link #CRUSH_HEIGHT} on. */
    public static boolean crushed(double height) {
        return height >= CRUSH_HEIGHT;
    }

    /**
     * How many parts carry blood after landing: 0 below {@link FallContact#MARK_HEIGHT}, then one
     * more every 3 blocks up to 8.
     */
    public static int bloodOnParts(double height) {
        if (!(height >= FallContact.MARK_HEIGHT)) {
            return 0;
        }
        // Gated on FallContact's MARK_HEIGHT rather than this class's, though both are 6. Height 6
        // gives 1 part, and 8 parts are reached at height 27.
        return Math.min(8, 1 + (int) ((height - FallContact.MARK_HEIGHT) / 3.0));
    }

    /** Whether the whole body bruises: from {@link #DEEP_HEIGHT} on. */
    public static boolean deepBruise(double height) {
        return height >= DEEP_HEIGHT;
    }

    /** The ground crack's stage, -1 below {@link #MARK_HEIGHT} (ground height); from 2 up to 9. */
    public static int crackStage(double height, double size) {
        // Gated on the ground height, so big bodies crack the ground from a shorter drop. Size 8
        // doubles a 3-block fall to 6, which gives stage 2. Size 1 reaches stage 9 at height 20.
        double h = groundHeight(height, size);
        if (!(h >= MARK_HEIGHT)) {
            return -1;
        }
        return Math.min(9, 2 + (int) ((h - MARK_HEIGHT) / 2.0));
    }

    /**
     * How far the ground crack reaches, 0 below {@link #MARK_HEIGHT} (ground height); one more for
     * a ground height of 12, one for 22 and one for a body wider than 1.5, up to 3.
     */
    public static int crackReach(double height, double size, double width) {
        // The width bonus is added only once the ground height passes MARK_HEIGHT, so a wide body
        // on a short drop still reaches 0.
        double h = groundHeight(height, size);
        if (!(h >= MARK_HEIGHT)) {
            return 0;
        }
        // Example: ground height 12 with width 2 gives 1 + 0 + 1 = 2.
        int reach = (h >= DEEP_HEIGHT ? 1 : 0) + (h >= 22.0 ? 1 : 0) + (width > 1.5 ? 1 : 0);
        return Math.min(3, reach);
    }

    /** The blood pool's size, 0 below {@link #MARK_HEIGHT}; caps at 2.4. */
    public static float pool(double height) {
        if (!(height >= MARK_HEIGHT)) {
            return 0;
        }
        // Height 6 gives 0.5; the cap of 2.4 is reached at height 29.75.
        return (float) Math.min(2.4, 0.5 + (height - MARK_HEIGHT) * 0.08);
    }

    /** The splash count, 0 below {@link #MARK_HEIGHT}; from 2 up to 14. */
    public static int splashes(double height) {
        if (!(height >= MARK_HEIGHT)) {
            return 0;
        }
        // Height 6 gives 2 splashes; 14 are reached at height 24.
        return Math.min(14, 2 + (int) ((height - MARK_HEIGHT) / 1.5));
    }

    /** The dust count, 0 below {@link #MIN_HEIGHT}; grows with the ground height up to 120. */
    public static int dust(double height, double size) {
        // The gate uses the raw height, but the count grows with the ground height. A 4-block drop
        // at size 1 gives 10 + 16 = 26; the cap of 120 is reached at a ground height of 27.5.
        if (!(height >= MIN_HEIGHT)) {
            return 0;
        }
        return (int) Math.min(120.0, 10.0 + 4.0 * groundHeight(height, size));
    }

    /** The crash sound's volume, 0 below {@link #MIN_HEIGHT}; grows with the ground height up to 1.5. */
    public static float volume(double height, double size) {
        if (!(height >= MIN_HEIGHT)) {
            return 0;
        }
        // A 4-block drop at size 1 gives 0.35 + 0.2 = 0.55; the cap of 1.5 is reached at a ground
        // height of 23.
        return (float) Math.min(1.5, 0.35 + groundHeight(height, size) * 0.05);
    }

    /** The share of motion kept after the crash: 1 below {@link #MIN_HEIGHT}, falling to 0.15. */
    public static double keep(double height) {
        if (!(height >= MIN_HEIGHT)) {
            return 1.0;
        }
        // The +2 makes the kept share drop from 1 to 1 − 2/12 ≈ 0.83 at MIN_HEIGHT itself. The
        // floor of 0.15 is reached at height 12.2.
        return Math.max(0.15, 1.0 - (height - MIN_HEIGHT + 2.0) / 12.0);
    }

    /** The ground height from which a crash leaves a crater. */
    public static final double CRATER_HEIGHT = 16.0;

    /** The crater's depth, 0 below {@link #CRATER_HEIGHT} (ground height); caps at 0.4. */
    public static double crater(double height, double size) {
        double h = groundHeight(height, size);
        if (!(h >= CRATER_HEIGHT)) {
            return 0.0;
        }
        // A ground height of 16 gives 0.08; the cap of 0.4 is reached at a ground height of 28.8.
        return Math.min(0.4, 0.08 + (h - CRATER_HEIGHT) / 40.0);
    }
}
