/*
 * Holds the body panel's pure arithmetic, with no game state, so BodyPanel can call it each frame.
 * It holds the region rectangles and drop bands on a 21 by 20 grid, the corner choice, placement
 * and clamping, and the chat and hotbar rectangles with an overlap test. It also does the
 * exponential level ease, the linear fade and the three-stop colour gradients blended by mix.
 * Everything works in unscaled panel pixels except place, chatArea and hotbarArea, which take
 * screen sizes.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;

/** Pure maths of the body panel: the anatomy table, the corner anchoring, the fades and the colour
 *  mixing, in unscaled panel pixels. The Minecraft plumbing stays in BodyPanel. */
final class BodyPanelMath {

    // Panel grid (unscaled pixels).
    static final int WIDTH = 21;
    static final int HEIGHT = 20;
    // Left edge of the figure, the drop icons' column and each band's drop row.
    static final int FIGURE_X = 6;
    static final int DROP_X = 18;
    /**
     * The rows line up with the bands: 1 near the head, 8 by the torso, 15 by the legs. Each drop
     * is four rows tall, so the last ends at row 19.
     */
    static final int[] DROP_Y = {1, 8, 15};

    // How long the panel stays after the last trouble (ms), and the fade durations (seconds).
    static final long SHOW_MS = 5000;
    static final float FADE_IN_SECONDS = 0.15f;
    static final float FADE_OUT_SECONDS = 0.8f;
    // Time constant of the level ease.
    static final float EASE_SECONDS = 0.3f;

    // Fill gradient: green -> yellow -> red. Colour-blind: blue -> yellow -> vermillion.
    static final int GREEN = 0x3CB043;
    static final int YELLOW = 0xE8C547;
    static final int RED = 0xB3261E;
    static final int SAFE_WHOLE = 0x0072B2;
    static final int SAFE_HURT = 0xF0E442;
    static final int SAFE_RUINED = 0xD55E00;

    // At and past this eased worsening the colour-blind panel paints its stipple.
    static final float DOTS_AT = 0.5f;

    private BodyPanelMath() {
    }

    /** The fill rectangle of a region in panel pixels: x, y, width, height. */
    static int[] rect(BodyRegion region) {
        // The figure spans x 6 to 17 and y 0 to 20. The arms sit at 6 and 15, two wide; head and
        // torso are at 9, five wide, with a one-pixel gap at row 5; the legs are at 9 and 12 from
        // row 13. Together with the three-wide drop column at 18, the figure ends exactly at WIDTH
        // 21 and HEIGHT 20.
        return switch (region) {
            case HEAD -> new int[]{FIGURE_X + 3, 0, 5, 5};
            case TORSO -> new int[]{FIGURE_X + 3, 6, 5, 7};
            case RIGHT_ARM -> new int[]{FIGURE_X, 6, 2, 7};
            case LEFT_ARM -> new int[]{FIGURE_X + 9, 6, 2, 7};
            case RIGHT_LEG -> new int[]{FIGURE_X + 3, 13, 2, 7};
            case LEFT_LEG -> new int[]{FIGURE_X + 6, 13, 2, 7};
        };
    }

    /** Which drop-icon band a region's bleeding shows in: 0 head, 1 torso-or-arm, 2 leg. */
    static int band(BodyRegion region) {
        // Arms share the torso's band, so one drop can stand for an arm, the torso or both.
        return switch (region) {
            case HEAD -> 0;
            case TORSO, RIGHT_ARM, LEFT_ARM -> 1;
            case RIGHT_LEG, LEFT_LEG -> 2;
        };
    }

    /** Integer pixel scale for a GUI scale: doubled at GUI scale 1 or below. */
    static int pixelScale(int guiScale) {
        // Any GUI scale of 1 or less gives 2; every larger scale draws at 1.
        return guiScale <= 1 ? 2 : 1;
    }

    /** Where the panel actually sits: while the debug screen is shown, the top corners move to
     *  the bottom. */
    static VisceralConfig.PanelCorner corner(VisceralConfig.PanelCorner chosen, boolean debugScreen) {
        if (!debugScreen) {
            return chosen;
        }
        // Only top corners are remapped; bottom corners already stay clear of the debug text.
        return switch (chosen) {
            case TOP_LEFT -> VisceralConfig.PanelCorner.BOTTOM_LEFT;
            case TOP_RIGHT -> VisceralConfig.PanelCorner.BOTTOM_RIGHT;
            default -> chosen;
        };
    }

    /** Panel top-left in screen pixels: the chosen corner, nudged inward by the offsets and clamped
     *  so the whole panel stays onscreen. */
    static int[] place(VisceralConfig.PanelCorner corner, int screenW, int screenH, int w, int h, int dx, int dy) {
        boolean right = corner == VisceralConfig.PanelCorner.TOP_RIGHT || corner == VisceralConfig.PanelCorner.BOTTOM_RIGHT;
        boolean bottom = corner == VisceralConfig.PanelCorner.BOTTOM_LEFT || corner == VisceralConfig.PanelCorner.BOTTOM_RIGHT;
        // Offsets push inward from the chosen edge. For example, a 480-wide screen with a 21-wide
        // panel at a right corner and dx 4 gives x = 480 - 21 - 4 = 455.
        int x = right ? screenW - w - dx : dx;
        int y = bottom ? screenH - h - dy : dy;
        // Math.max(0, ...) keeps the upper bound at least 0, so a panel larger than the screen is
        // pinned at 0 and never goes negative.
        return new int[]{clamp(x, 0, Math.max(0, screenW - w)), clamp(y, 0, Math.max(0, screenH - h))};
    }

    /** Approximate screen rect {x, y, w, h} the chat window covers when open, for collision hiding. */
    static int[] chatArea(int screenW, int screenH, int chatW, int chatH) {
        // For example, screenH 270 and chatH 180 give top 50 and a height of 220; a chat taller
        // than the space pins top at 0.
        int top = Math.max(0, screenH - 40 - chatH);
        return new int[]{0, top, Math.min(screenW, chatW + 8), screenH - top};
    }

    /** Rough screen rect {x, y, w, h} of the vanilla hotbar. */
    static int[] hotbarArea(int screenW, int screenH) {
        // A rectangle 182 wide, centred horizontally and 59 tall at the bottom. For example, a
        // 480-wide screen puts it at x 149.
        return new int[]{screenW / 2 - 91, screenH - 59, 182, 59};
    }

    /** Axis-aligned rectangle overlap for the {x, y, w, h} rects above. */
    static boolean overlaps(int[] a, int[] b) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    // --- body-panel fade & colour -----------------------------------------------------------

    /** Move {@code current} toward {@code target} with a time constant of {@code seconds}. Snaps to
     *  the target inside a 0.001 dead band so the effect settles instead of asymptoting forever; a
     *  non-positive dt reports no movement. */
    static float ease(float current, float target, float dt, float seconds) {
        if (dt <= 0f) {
            return current;
        }
        // k is the fraction of the gap closed in dt. For example, dt 0.1 with seconds 0.3 gives
        // about 0.283, so an ease from 0 toward 1 lands near 0.283. The 1e-4 floor avoids dividing
        // by zero.
        float k = 1f - (float) Math.exp(-dt / Math.max(1e-4f, seconds));
        float next = current + (target - current) * k;
        return Math.abs(target - next) < 1f / 1000f ? target : next;
    }

    /** Fade factor 0..1 for the last-trouble clock: toward 1 over {@link #FADE_IN_SECONDS} while
     *  within {@link #SHOW_MS} of the last trouble, then toward 0 over {@link #FADE_OUT_SECONDS}. */
    static float fade(float current, long msSinceTrouble, float dt) {
        float target = msSinceTrouble < SHOW_MS ? 1f : 0f;
        // The fade is linear, not eased. At dt 0.016 a fade-in moves about 0.107 per frame and a
        // fade-out about 0.02, so they take roughly 0.15 s and 0.8 s.
        float step = dt / (target > current ? FADE_IN_SECONDS : FADE_OUT_SECONDS);
        return target > current ? Math.min(target, current + step) : Math.max(target, current - step);
    }

    /** Eased worsening 0..1 -> panel fill, green -> yellow -> red. */
    static int gradient(float hurt) {
        return gradient(hurt, false);
    }

    /** Panel fill for an eased worsening 0..1; the colour-blind variant ramps blue -> yellow ->
     *  vermillion instead of green -> yellow -> red. */
    static int gradient(float hurt, boolean colourBlind) {
        float t = Math.max(0f, Math.min(1f, hurt));
        int whole = colourBlind ? SAFE_WHOLE : GREEN;
        int mid = colourBlind ? SAFE_HURT : YELLOW;
        int ruined = colourBlind ? SAFE_RUINED : RED;
        // Each half of the range is stretched to 0..1. For example, 0.25 blends whole and mid
        // half-way, and 0.75 blends mid and ruined half-way.
        return t < 0.5f ? mix(whole, mid, t * 2f) : mix(mid, ruined, (t - 0.5f) * 2f);
    }

    /** Linear per-channel blend of two 0xRRGGBB colours, {@code t} clamped to 0..1. */
    static int mix(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Each channel is pulled out, blended and rounded separately; the result has no alpha
        // byte, and callers OR alpha in afterwards.
        int r = Math.round(((c1 >> 16) & 0xFF) * (1f - t) + ((c2 >> 16) & 0xFF) * t);
        int g = Math.round(((c1 >> 8) & 0xFF) * (1f - t) + ((c2 >> 8) & 0xFF) * t);
        int b = Math.round((c1 & 0xFF) * (1f - t) + (c2 & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
