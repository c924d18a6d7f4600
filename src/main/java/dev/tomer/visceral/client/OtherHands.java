/*
 * Decides whether another mod draws the first-person arms. takenOver looks once, lazily, for a mod
 * id in KNOWN and caches the answer in named. It is also true once seen is set. drawing and
 * armDrawn record the frame of each item and foreign arm draw; when both land in the same frame,
 * foreign counts that frame once, and FRAMES such frames set seen for good. ownArm wraps our own
 * arm drawing so that it is never counted.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.ModList;

/**
 * Whether another mod draws the first-person arms, so Visceral's own grab and crawl arms stand
 * down. Known mods are named; an unnamed one is noticed when an arm is drawn in the same frame as
 * an item for {@link #FRAMES} frames.
 */
final class OtherHands {
    private static final String[] KNOWN = {"punchy"};

    private static Boolean named;
    /** Which known mod is present. */
    private static String namedId;
    private static boolean seen;
    private static int foreignFrames;
    private static long drewFrame = -1L;
    private static long countedFrame = -1L;
    /** The frame an arm was last drawn by something other than us. */
    private static long armFrame = -1L;
    /** We are drawing our own arms. */
    private static boolean own;

    private OtherHands() {}

    /** Some mod owns the hands: Visceral's grab and crawl arms stand down. */
    static boolean takenOver() {
        // Checked once only: if the mod list is missing then, named stays false for the session.
        if (named == null) {
            named = false;
            ModList mods = ModList.get();
            if (mods != null) {
                for (String id : KNOWN) {
                    if (mods.isLoaded(id)) {
                        named = true;
                        namedId = id;
                        Visceral.LOGGER.info("Visceral: {} draws the first-person arms; "
                                + "Visceral's own grab and crawl arms are off unless it stands down for them", id);
                        break;
                    }
                }
            }
        }
        // Punchy counts only while it does not yield to us.
        return (named && !("punchy".equals(namedId) && PunchyHands.yields())) || seen;
    }

    /** An item is being drawn in this frame. */
    static void drawing(long frame) {
        drewFrame = frame;
        // Either call may come first in a frame; the second one to arrive triggers the count.
        if (armFrame == frame) foreign(frame);
    }

    /** An arm was drawn in this frame by something other than {@link #ownArm}. */
    static void armDrawn(long frame) {
        if (own) return;
        armFrame = frame;
        if (drewFrame == frame) foreign(frame);
    }

    /** Runs the drawing of our own arms, which are not counted as another mod's. */
    static void ownArm(Runnable draw) {
        own = true;
        try {
            draw.run();
        } finally {
            // own is reset even when the draw throws, so later foreign arms are still counted.
            own = false;
        }
    }

    private static void foreign(long frame) {
        // Counts each frame once, and stops counting once seen is set.
        if (countedFrame == frame || seen) return;
        countedFrame = frame;
        // The count is never reset and frames need not be consecutive: matches in frames 10, 12
        // and 40 set seen on the third.
        if (countsAsTakenOver(++foreignFrames)) {
            seen = true;
            Visceral.LOGGER.info("Visceral: another mod draws the first-person arms; "
                    + "Visceral's own grab and crawl arms are off");
        }
    }

    /** The frames with both an item and a foreign arm drawn before an unnamed mod counts. */
    static final int FRAMES = 3;

    /** Whether this many such frames mean another mod draws the arms. */
    static boolean countsAsTakenOver(int frames) {
        return frames >= FRAMES;
    }
}
