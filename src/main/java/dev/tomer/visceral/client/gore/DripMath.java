/*
 * Holds the timing rules for drips from wet spots. A bead starts with a volume of up to five units
 * and gathers progress at a rate that rises with volume and falls as it dries. Each time the
 * gathered amount reaches its threshold, one drop is due, one unit of volume is spent, and a new
 * threshold is taken. The bead stops when it runs out of volume or becomes too dry.
 */
package dev.tomer.visceral.client.gore;

/**
 * Pure rules for wetness drips: a bead gathers while wet and releases one unit
 * of volume per drop until it runs out or dries.
 */
public final class DripMath {

    public static final double FIRST_DROP_SECONDS = 5.0;
    public static final double DRYING_SECONDS = 30.0;
    public static final double STOP_WETNESS = 0.12;
    public static final double MAX_VOLUME = 5.0;
    public static final double MERGE_DISTANCE = 0.45;
    static final double REWET_AGE = 8.0;
    static final double MAX_STEP = 0.5;

    private DripMath() {}

    /** Exponential drying curve; 1.0 at or before age zero. */
    public static double wetness(double age) {
        // For example, age 30 gives exp(-1), about 0.37. Wetness falls below STOP_WETNESS at about
        // 63.6 seconds.
        return age <= 0.0 ? 1.0 : Math.exp(-age / DRYING_SECONDS);
    }

    /** Converts a radius in pixels into one to five drip units. */
    public static double volumeOf(double radiusPixels) {
        // For example, radius 2 gives 2.2 units; any radius above about 6.67 hits the cap of 5.
        return Math.max(1.0, Math.min(MAX_VOLUME, 1.0 + radiusPixels * 0.6));
    }

    /**
     * Gathering speed: more volume makes a bigger bead that gathers faster,
     * and drying slows it down.
     */
    public static double gatherRate(double volume, double age) {
        // The size factor is 0.75 for one unit and 1.2 for four or more units. A fresh one-unit
        // bead gathers 0.15 per second, so ignoring drying it reaches a threshold of 0.85 to 1.25
        // in about 5.7 to 8.3 seconds.
        double size = Math.max(0.6, Math.min(1.2, 0.6 + 0.15 * volume));
        return wetness(age) * size / FIRST_DROP_SECONDS;
    }

    /** Amount a drop must gather before it falls, from a random value in [0, 1]. */
    public static double threshold(double r01) {
        return 0.85 + 0.40 * Math.max(0.0, Math.min(1.0, r01));
    }

    /** Mutable drip state of one bead. */
    public static final class Bead {
        double volume;
        double gathered;
        double threshold;
        double wetSince;
        double last;

        public Bead(double volume, double threshold, double now) {
            // The volume is clamped to [0, MAX_VOLUME]; the threshold is taken as given.
            this.volume = Math.max(0.0, Math.min(MAX_VOLUME, volume));
            this.threshold = threshold;
            this.wetSince = now;
            this.last = now;
        }

        /** Adds half of a new source's volume and re-wets the bead, at most back to REWET_AGE. */
        public void feed(double volume, double now) {
            this.volume = Math.min(MAX_VOLUME, this.volume + volume * 0.5);
            // Moves the wet start later so the bead's age is at most REWET_AGE. A bead younger
            // than that keeps its age.
            this.wetSince = Math.max(this.wetSince, now - REWET_AGE);
        }

        /**
         * Advance bounded real time. Returns {@code true} only when exactly one
         * unit has completed and the caller should spawn one droplet.
         */
        public boolean step(double now, double nextThreshold) {
            // A long gap between calls adds at most MAX_STEP seconds of gathering, and a clock
            // that goes backwards adds none.
            double dt = Math.max(0.0, Math.min(MAX_STEP, now - last));
            // last never moves backwards, even on an early return.
            last = Math.max(last, now);
            if (done(now)) return false;

            gathered += DripMath.gatherRate(volume, now - wetSince) * dt;
            if (gathered < threshold) return false;
            // Any excess over the threshold is dropped, not carried into the next drop.
            gathered = 0.0;
            volume -= 1.0;
            threshold = nextThreshold;
            return true;
        }

        public boolean done(double now) {
            // The tolerance absorbs rounding from repeated subtraction. A 2.2-unit bead gives two
            // drops and stops at 0.2.
            return volume < 0.999_999_999 || wetness(now - wetSince) < STOP_WETNESS;
        }

        public double progress() {
            // A non-positive threshold counts as fully gathered.
            return threshold <= 0.0 ? 1.0 : Math.min(1.0, gathered / threshold);
        }

        public double volume() { return volume; }
    }
}
