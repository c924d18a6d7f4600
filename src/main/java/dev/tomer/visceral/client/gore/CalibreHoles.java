/*
 * Holds the hole geometry for each calibre as fixed profile constants, selected by of(), and
 * derives per-weapon variants with scaled(). The other instance methods compute sizes from a
 * profile. exitCrater() widens the exit crater for deep tunnels or big parts, and exitEdge() falls
 * back to half the exit side when there is no crater. reach() combines the rim, the bruise and the
 * exit edge with the entry size into the farthest extent. paintScale() is a separate per-calibre
 * size factor that needs no profile.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.hit.Calibre;

import javax.annotation.Nullable;

/**
 * A {@link Calibre}'s hole geometry: entry size and crater, the tunnel depth and whether the shot
 * goes through, shallow scuffs, the entry rim and its mark, the bruise around it, the exit hole
 * (side, radius, roughness, rim and its mark), chip counts and the exit burst.
 */
public record CalibreHoles(
        int entry, float crater, int tunnel, boolean through,
        float shallow, float rim, byte rimMark,
        float bruise,
        int exitSide, float exitRadius, float exitRough, float exitRim, byte exitRimMark,
        int chips,
        int boneChips,
        double exitBurst) {

    /**
     * The same Float.MAX_VALUE sentinel that the anti-materiel crater uses and that scaled() keeps
     * unscaled.
     */
    public static final float THROUGH = Float.MAX_VALUE;

    private static final CalibreHoles PISTOL = new CalibreHoles(1, 0.0f, 1, false,
            0.0f, 1.20f, (byte) 2, 0.0f, 1, 0.0f, 0.0f, 0.7f, (byte) 1, 0, 0, 0.0);
    private static final CalibreHoles INTERMEDIATE = new CalibreHoles(1, 0.0f, 1, true,
            0.0f, 1.20f, (byte) 2, 2.3f, 2, 0.0f, 0.3f, 1.1f, (byte) 2, 1, 0, 0.0);
    private static final CalibreHoles FULL_POWER = new CalibreHoles(2, 1.0f, 1, true,
            0.0f, 1.75f, (byte) 2, 2.7f, 3, 1.6f, 0.4f, 1.1f, (byte) 2, 3, 0, 6.0);
    private static final CalibreHoles ANTI_MATERIEL = new CalibreHoles(3, Float.MAX_VALUE, 3, true,
            0.0f, 2.40f, (byte) 2, 3.6f, 3, 2.4f, 0.5f, 1.4f, (byte) 2, 7, 8, 12.0);
    private static final CalibreHoles BUCKSHOT = new CalibreHoles(1, 0.0f, 1, false,
            3.0f, 1.05f, (byte) 1, 0.0f, 1, 0.0f, 0.0f, 0.0f, (byte) 0, 0, 0, 0.0);

    /** From this size on a scaled hole always goes through, with an exit rim and burst. */
    public static final float THROUGH_FROM = 1.25F;

    /**
     * NONE and a null calibre both give null, meaning there is no hole profile.
     */
    @Nullable
    public static CalibreHoles of(@Nullable final Calibre c) {
        return c == null ? null : switch (c) {
            case PISTOL -> PISTOL;
            case INTERMEDIATE -> INTERMEDIATE;
            case FULL_POWER -> FULL_POWER;
            case ANTI_MATERIEL -> ANTI_MATERIEL;
            case BUCKSHOT -> BUCKSHOT;
            case NONE -> null;
        };
    }

    /**
     * This calibre's holes at a per-weapon size: extents scale by {@code size}, clamped to
     * {@code [0.4, 2.5]}; a size that is not finite or within 0.01 of 1 returns this profile.
     * From {@link #THROUGH_FROM} on the hole goes through, and gains an exit rim and a burst
     * where the profile had none.
     */
    public CalibreHoles scaled(final float size) {
        // Thanks to the 0.01 tolerance, a size near 1 returns the shared constant itself rather
        // than a copy.
        if (!Float.isFinite(size) || Math.abs(size - 1.0f) < 0.01f) return this;
        final float s = Math.max(0.4f, Math.min(2.5f, size));
        final boolean close = s >= THROUGH_FROM;
        // Example: the pistol at size 1.5 gets entry round(1.5) = 2, rim 1.8, exit side 2 and exit
        // rim 1.05. Being at least THROUGH_FROM with no burst, it gets a burst of 1 + 4 × 0.5 = 3,
        // and through becomes true.
        final int newEntry = pixels(entry * s, 1, 3);
        // The sentinel is kept as it is: a size above 1 would overflow it to infinity, and a size
        // below 1 would lose it.
        final float newCrater = crater == Float.MAX_VALUE ? Float.MAX_VALUE : crater * s;
        // The entry rim never drops below 1: full-power at size 0.5 gives 0.875, which is raised
        // to 1.
        final float newRim = Math.max(1.0f, rim * s);
        final float newBruise = bruise * s;
        final int newExitSide = pixels(exitSide * s, 1, 3);
        float newExitRadius = exitRadius * s;
        float newExitRim = exitRim * s;
        byte newExitRimMark = exitRimMark;
        double newBurst = exitBurst * s;
        // Only a profile without an exit rim gains one: buckshot at size 1.5 gets an exit rim of
        // 0.9 and a mark of 1.
        if (close && exitRim <= 0.0f) {
            newExitRim = 0.6f * s;
            newExitRimMark = (byte) Math.max(1, exitRimMark);
        }
        if (close && exitBurst <= 0.0) newBurst = 1.0 + 4.0 * (s - 1.0f);
        // tunnel, rimMark and exitRough are left unscaled, and the chip counts are rounded to
        // whole chips.
        return new CalibreHoles(newEntry, newCrater,
                tunnel, through || close, shallow * s, newRim, rimMark,
                newBruise, newExitSide, newExitRadius, exitRough, newExitRim,
                newExitRimMark, Math.round(chips * s), Math.round(boneChips * s), newBurst);
    }

    /** {@code v} rounded to whole pixels, clamped to {@code [min, max]}. */
    private static int pixels(final float v, final int min, final int max) {
        // Math.round on a float rounds halves up, so 1.5 becomes 2 and 0.4 is raised to min.
        return Math.max(min, Math.min(max, Math.round(v)));
    }

    /** The paint size factor for a calibre; {@code 1} when there is none. */
    public static float paintScale(@Nullable final Calibre c) {
        return c == null ? 1.0f : switch (c) {
            case PISTOL -> 0.75f;
            case INTERMEDIATE -> 0.90f;
            case FULL_POWER -> 1.20f;
            case ANTI_MATERIEL -> 1.70f;
            case BUCKSHOT -> 0.60f;
            case NONE -> 1.0f;
        };
    }

    /**
     * The exit crater's radius on a part {@code thin} thick, {@code 0} when this calibre has no
     * exit crater. Deep tunnels widen it with the part's thickness, and on a big part up to
     * {@code halfVox}.
     */
    public float exitCrater(final float thin, final boolean big, final float halfVox) {
        if (exitRadius <= 0) return 0.0f;
        float r = exitRadius;
        // Example: anti-materiel (tunnel 3, radius 2.4) on a part 10 thick gives min(4.5, 5.5) =
        // 4.5. On a big part with halfVox 8 it rises to min(8, 6) = 6.
        if (tunnel >= 3) {
            r = Math.max(r, Math.min(4.5f, thin * 0.55f));
            if (big) r = Math.max(r, Math.min(halfVox, 6.0f));
        } else if (big) {
            // Shallower tunnels only add a fixed 0.6 on big parts, so full-power gives 1.6 + 0.6 =
            // 2.2.
            r += 0.6f;
        }
        return r;
    }

    /** The exit hole's edge: the crater's radius, or half the exit side when there is no crater. */
    public float exitEdge(final float thin, final boolean big, final float halfVox) {
        return exitRadius > 0 ? exitCrater(thin, big, halfVox) : exitSide * 0.5f;
    }

    /**
     * The farthest the holes reach: the larger of the rim, the bruise and the exit edge plus its
     * rim, plus the entry size.
     */
    public float reach(final float thin, final boolean big, final float halfVox) {
        // Example: full-power on a small part gives max(max(1.75, 2.7), 1.6 + 1.1) + 2 = 4.7. The
        // pistol has no crater, so it gives max(1.2, 0.5 + 0.7) + 1 = 2.2.
        return Math.max(Math.max(rim, bruise), exitEdge(thin, big, halfVox) + exitRim) + entry;
    }
}
