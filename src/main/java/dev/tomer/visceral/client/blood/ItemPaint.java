/*
 * Builds a grip-to-tip axis from an item's opacity mask, then paints each still-visible blood mark
 * as a noisy oval over the nearby opaque texels. paint drives the work: it calls axis once, uses
 * edge to place kind 0 smears against the silhouette, and uses nearestPixel to snap round spots
 * onto solid texels. Each mark adds a weight and weighted colour into four per-texel arrays. A
 * final pass writes only the texels whose total weight clears a threshold, as weight-averaged,
 * slightly shaded colours.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.blood.CoatMath;
import dev.tomer.visceral.client.gore.BloodStyle;
import dev.tomer.visceral.combat.WeaponBloodMath;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Paints blood marks onto the opaque texels of an item's texture mask.
 */
public final class ItemPaint {
    /** How far inboard of the cutting edge an edge mark is centred, in model pixels. */
    static final float EDGE_IN = 0.6F;

    private ItemPaint() {}

    /**
     * The item's grip-to-tip axis in texel space: the opaque texel nearest the
     * bottom-left corner and the one nearest the top-right corner, as
     * {gripX, gripY, tipX, tipY} at texel centres. Ties prefer texels near the
     * diagonal. Null when the mask has no opaque texel.
     */
    @Nullable
    public static float[] axis(boolean[] o, int w, int h) {
        int base = -1, tip = -1;
        float bb = Float.MAX_VALUE, tb = Float.MAX_VALUE;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (!o[y * w + x]) continue;
            // Manhattan distance to the bottom-left corner, with a small penalty for straying off
            // the diagonal; on a 16x16 mask, texel (0,15) scores 0 and (1,15) scores 1.01.
            float b = x + (h - 1 - y) + 0.01f * Math.abs(x - (h - 1 - y));
            // The same score measured to the top-right corner, so texel (15,0) of a 16x16 mask
            // scores 0.
            float t = (w - 1 - x) + y + 0.01f * Math.abs(w - 1 - x - y);
            // Strict comparison keeps the first texel in row-major order when two scores are
            // exactly equal.
            if (b < bb) { bb = b; base = y * w + x; }
            if (t < tb) { tb = t; tip = y * w + x; }
        }
        // base stays -1 only when no texel is opaque; base equal to tip means one texel is nearest
        // to both corners.
        if (base < 0 || base == tip) {
            // A single texel serves as both ends.
            return base < 0 ? null : new float[] {
                    base % w + 0.5f, base / w + 0.5f, base % w + 0.5f, base / w + 0.5f };
        }
        int bx, by, tx, ty;
        bx = base % w; by = base / w;
        tx = tip % w; ty = tip / w;
        return new float[] { bx + 0.5f, by + 0.5f, tx + 0.5f, ty + 0.5f };
    }

    /**
     * The silhouette texel at {@code along} (0 = grip, 1 = tip) on the side of the axis
     * given by the sign of {@code side}: scans across the axis and keeps the farthest
     * opaque texel, nudging the position along the axis when a scan line misses.
     * Null when nothing is found.
     */
    @Nullable
    public static float[] edge(boolean[] o, int w, int h, float[] axis, float along, float side) {
        float dx = axis[2] - axis[0], dy = axis[3] - axis[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A degenerate axis has no direction to scan across, so the grip point itself is returned.
        if (len < 0.001f) return new float[] { axis[0], axis[1] }; // single-texel axis
        dx /= len; dy /= len;
        // The normal is the axis direction turned a quarter turn, and the sign of side picks which
        // of the two perpendiculars is used.
        float nx = -dy, ny = dx;
        if (side < 0) { nx = -nx; ny = -ny; }
        // w + h exceeds any distance inside the mask, so each scan line crosses the whole mask.
        float max = (float) (w + h);
        // Try along, then alternately a little before and after it.
        for (int tries = 0; tries < 9; tries++) {
            // Integer division yields the offsets 0, -0.04, +0.04, -0.08, +0.08 and so on, up to
            // ±0.16 at the ninth try.
            float shift = (tries + 1) / 2 * 0.04f * (tries % 2 == 0 ? 1 : -1);
            // Clamping keeps t on the segment, so near the ends several tries test the same line.
            float t = Math.max(0f, Math.min(1f, along + shift));
            float cx = axis[0] + (axis[2] - axis[0]) * t, cy = axis[1] + (axis[3] - axis[1]) * t;
            float[] found = null;
            // s rises in half-texel steps, and every hit overwrites found, so the last opaque
            // texel met, the farthest toward the normal, is kept.
            for (float s = -max; s <= max; s += 0.5f) {
                int x = (int) Math.floor(cx + nx * s), y = (int) Math.floor(cy + ny * s);
                if (x >= 0 && y >= 0 && x < w && y < h && o[y * w + x])
                    found = new float[] { x + 0.5f, y + 0.5f };
            }
            if (found != null) return found;
        }
        return null;
    }

    /** The centre of the opaque texel nearest ({@code lx}, {@code ly}) within {@code within}
     *  texels, or null. */
    @Nullable
    static float[] nearestPixel(boolean[] o, int w, int h, float lx, float ly, float within) {
        // The search square is clamped to the mask so the index below never leaves the array.
        int x0 = Math.max(0, (int) Math.floor(lx - within)), x1 = Math.min(w - 1, (int) Math.floor(lx + within));
        int y0 = Math.max(0, (int) Math.floor(ly - within)), y1 = Math.min(h - 1, (int) Math.floor(ly + within));
        // bd starts at within squared, so only texels inside the radius qualify; with <=, a later
        // texel at equal distance replaces an earlier one.
        float bd = within * within; float[] to = null;
        for (int py = y0; py <= y1; py++) for (int px = x0; px <= x1; px++) {
            if (!o[py * w + px]) continue;
            float qx = px + 0.5f - lx, qy = py + 0.5f - ly, q = qx * qx + qy * qy;
            if (q <= bd) { bd = q; to = new float[] { px + 0.5f, py + 0.5f }; }
        }
        return to;
    }

    /**
     * Paints {@code marks} onto the opaque texels of a {@code w x h} mask into {@code buf}
     * (cleared first). Kind 0 marks are edge smears stretched along the axis; the rest
     * are round spots snapped to the nearest opaque texel.
     *
     * @param forced a colour overriding every mark's own; null = each mark's colour
     * @return the number of texels painted
     */
    public static int paint(boolean[] o, int w, int h,
                            List<WeaponBloodMath.Mark> marks,
                            long now, @Nullable Integer forced, int[] buf) {
        int n = w * h;
        // Clearing comes before the early returns, so callers always see zeros in the unpainted
        // part of buf.
        Arrays.fill(buf, 0, n, 0);
        float[] ax = axis(o, w, h);
        if (ax == null || marks.isEmpty()) return 0;
        // For example, a 32-wide texture gives k = 2, so every size in model pixels doubles in
        // texels.
        float k = w / 16f; // texels per model pixel
        // Unit direction of the axis, grip to tip.
        float ux = ax[2] - ax[0], uy = ax[3] - ax[1], ul = (float) Math.sqrt(ux * ux + uy * uy);
        // A zero-length axis falls back to a fixed diagonal pointing right and up in texel space,
        // where y grows downward.
        if (ul > 0.001f) { ux /= ul; uy /= ul; } else { ux = 0.7071f; uy = -0.7071f; }
        float[] wsum = new float[n], rs = new float[n], gs = new float[n], bs = new float[n];
        // seq counts every mark, including those skipped below, so each mark's noise seed depends
        // only on its place in the list.
        float[] t = new float[3]; int seq = 0;
        for (var m : marks) {
            seq++;
            float vis = WeaponBloodMath.visible(m, now);
            if (vis <= 0) continue;
            CoatMath.tone(BloodStyle.colour(forced != null ? forced : m.colour),
                    WeaponBloodMath.dryness(m, now), t);
            // Fading marks shrink, sub-linearly.
            float a0 = 0.55f + 0.45f * (float) Math.sqrt(vis);
            float cx0, cy0, across, along, ex, ey, nx, ny;
            if (m.kind == 0) {
                float[] e = edge(o, w, h, ax, m.a, m.b);
                if (e == null) continue;
                // The normal here is opposite to the one edge() scanned along for the same side,
                // so it points back into the item from the silhouette.
                ex = ux; ey = uy; nx = m.b < 0 ? -uy : uy; ny = m.b < 0 ? ux : -ux; // points inboard
                // The smear is centred EDGE_IN model pixels inside the edge, converted to texels
                // by k.
                cx0 = e[0] + nx * EDGE_IN * k; cy0 = e[1] + ny * EDGE_IN * k;
                // The 0.6-texel floor keeps tiny or faded smears covering at least part of a
                // texel.
                along = Math.max(0.6f, m.length * k * a0);
                across = Math.max(0.6f, m.size * k * a0);
            } else {
                float px = m.a, py = m.b; // position as fractions of the mask
                // Snap to the nearest opaque texel; nothing solid nearby means no mark.
                float[] np = nearestPixel(o, w, h, px * w, py * h, 2.5f * k);
                if (np == null) continue;
                cx0 = np[0]; cy0 = np[1];
                // An axis-aligned frame is enough because both radii are equal.
                ex = 1f; ey = 0f; nx = 0f; ny = 1f;
                // Round blob.
                along = across = Math.max(0.55f, m.size * k * a0);
            }
            // The box uses the larger radius plus a one-texel margin, clamped to the mask.
            int minx = Math.max(0, (int) Math.floor(cx0 - Math.max(across, along) - 1));
            int maxx = Math.min(w - 1, (int) Math.ceil(cx0 + Math.max(across, along) + 1));
            int miny = Math.max(0, (int) Math.floor(cy0 - Math.max(across, along) - 1));
            int maxy = Math.min(h - 1, (int) Math.ceil(cy0 + Math.max(across, along) + 1));
            for (int py = miny; py <= maxy; py++) for (int px = minx; px <= maxx; px++) {
                int i = py * w + px;
                if (!o[i]) continue;
                float dx = px + 0.5f - cx0, dy = py + 0.5f - cy0;
                float da = dx * ex + dy * ey, dv = dx * nx + dy * ny;
                // e is the normalised elliptical distance from the centre: 1 on the nominal rim, 0
                // at the centre.
                float e = (float) Math.sqrt(sq(da / along) + sq(dv / across));
                // Noise roughens the oval's rim.
                float edge = 1.12f - e + 0.3f * (SkinPaint.noise(i, seq * 7919 + m.colour) * 2 - 1);
                if (edge <= 0) continue;
                // Weight ramps from 0 to full over the outer 0.4 of edge, then is scaled from 0.45
                // at vis 0 up to 1 at full visibility.
                float wt = (0.45f + 0.55f * vis) * Math.min(1f, edge * 2.5f);
                wsum[i] += wt;
                rs[i] += wt * t[0]; gs[i] += wt * t[1]; bs[i] += wt * t[2];
            }
        }
        int painted = 0;
        for (int i = 0; i < n; i++) {
            float ws = wsum[i];
            // A texel needs combined weight of at least 0.42; a lone faint rim contribution falls
            // short and stays unpainted.
            if (ws >= 0.42f) {
                // Weight-averaged colour; heavily overlapped texels are darker, with slight noise.
                float shade = (ws > 1.4f ? 0.86f : 1f) * (0.93f + 0.07f * dev.tomer.visceral.client.blood.SkinPaint.noise(i, 31));
                // Dividing each colour sum by the weight sum gives the weight-averaged colour of
                // all marks that reached the texel.
                buf[i] = dev.tomer.visceral.client.blood.SkinPaint.texel(
                        new float[] { rs[i] / ws, gs[i] / ws, bs[i] / ws }, shade);
                painted++;
            }
        }
        return painted;
    }

    private static float sq(float v) { return v * v; }
}
