/*
 * Models blood on a held weapon as a Stain: a list of blade Marks plus a splat coat handled by
 * SplatMath. edge and face build marks from a hit. add merges or appends a mark and onWorn lands a
 * splat, both working on a copy of the Stain passed in. visible, total and mixed read how strong
 * the blood looks and what colour it is at a given world time; fade combines an exponential decay
 * with BloodAge's end share. pruned drops faded entries, and pack, unpack and visiblyDifferent
 * carry marks over the wire as three ints each.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.blood.BloodAge;
import dev.tomer.visceral.blood.CoatMath;
import dev.tomer.visceral.blood.SplatMath;

import java.util.ArrayList;
import java.util.List;

/**
 * A weapon's own stains: marks along the blade and a splat coat on its body.
 *
 * <p>Two kinds of mark. An {@link #EDGE} stain runs along one edge: a
 * position along the blade, a side, a lengthwise spread, and a width. A
 * {@link #FACE} stain is a spot on a side face: two coordinates and a size.
 * Marks fade with time and their visible share is computed from the clock.</p>
 */
public final class WeaponBloodMath {

    private WeaponBloodMath() {
    }

    /** The most marks a stain keeps, and the most read off the wire. */
    public static final int MAX_MARKS = 12;

    /** The most splats kept on a weapon's body coat. */
    public static final int MAX_WORN = 16;

    /** The time constant, in ticks, of a mark's exponential fade. */
    public static final double FADE_TICKS = 6000;

    /** The time constant, in ticks, of a mark's dry-down. */
    public static final double DRY_TICKS = 2400;

    /** Below this share a stain is off. */
    public static final float GONE = 0.05f;

    /** How far in the future a stamp may be before it is ignored. */
    public static final long FUTURE_SLACK = 200L;

    /**
     * pack stores the kind in two bits, and unpack drops any kind other than these two.
     */
    public static final int EDGE = 0;
    public static final int FACE = 1;

    /** Ints a mark takes on the wire. */
    public static final int INTS = 3;

    /** One blood mark on a blade. */
    public static final class Mark {
        /** {@link #EDGE} or {@link #FACE}. */
        public int kind;
        /** Where along the blade, 0..1. */
        public float a;
        /** An edge stain's side (-1 or +1); a face stain's second coordinate, 0..1. */
        public float b;
        /** Width of the mark. */
        public float size;
        /** Lengthwise spread. */
        public float length;
        /**
         * An RGB colour kept in the low 24 bits; the factories and unpack mask off the top byte.
         */
        public int colour;
        /**
         * Strength from 0 to 1; fade scales it down to the visible share.
         */
        public float amount;
        /** The world time the mark was laid. */
        public long stamp;
        /** The world time it last went wet: the dry-down's clock, reset when
         *  fresh blood lands on it. */
        public long wet;

        /**
         * A field-by-field copy, so a copied Stain can merge into its marks without touching the
         * original's.
         */
        public Mark copy() {
            Mark m = new Mark();
            m.kind = kind;
            m.a = a;
            m.b = b;
            m.size = size;
            m.length = length;
            m.colour = colour;
            m.amount = amount;
            m.stamp = stamp;
            m.wet = wet;
            return m;
        }
    }

    /**
     * A blade's stains: when it was last changed, the marks in it, and the
     * splat coat on its body ({@link SplatMath.Coat}).
     */
    public record Stain(long time, List<Mark> marks, SplatMath.Coat body) {
        /**
         * NONE holds an immutable List.of, so add builds a new ArrayList rather than appending to
         * it.
         */
        public static final Stain NONE = new Stain(0, List.of(), new SplatMath.Coat());

        public boolean isEmpty() {
            return marks.isEmpty() && body.splats.isEmpty();
        }

        public Stain copy() {
            List<Mark> m = new ArrayList<>(marks.size());
            for (Mark x : marks) {
                m.add(x.copy());
            }
            return new Stain(time, m, body.copy());
        }
    }

    // -- a mark's own arithmetic ---------------------------------------

    /** An edge stain at a blow's place, sized by the damage dealt. */
    public static Mark edge(float along, float side, float damage, int colour, long now) {
        Mark m = new Mark();
        m.kind = EDGE;
        m.a = clamp(along, 0, 1);
        // Any side of 0 or above maps to +1. Edge b is therefore exactly -1 or +1, which lets add
        // compare it with ==.
        m.b = side < 0 ? -1 : 1;
        // Example: damage 8 gives length 3.2, size 1.44 and amount 0.87. Negative or non-finite
        // damage gives the minimums of 1.2, 0.8 and 0.55.
        float d = Float.isFinite(damage) ? Math.max(0, damage) : 0;
        m.length = clamp(1.2f + d * 0.25f, 1.2f, 5f);
        m.size = clamp(0.8f + d * 0.08f, 0.8f, 2.2f);
        m.colour = colour & 0xFFFFFF;
        m.amount = clamp(0.55f + d * 0.04f, 0.55f, 1f);
        m.stamp = now;
        m.wet = now;
        return m;
    }

    /** A face stain at (u, v) on the blade's side. */
    public static Mark face(float u, float v, float size, int colour, float amount, long now) {
        Mark m = new Mark();
        m.kind = FACE;
        m.a = clamp(u, 0, 1);
        m.b = clamp(v, 0, 1);
        m.size = clamp(size, 0.4f, 3f);
        // A face spot is round: its length mirrors its size, and total uses the two as its area.
        m.length = m.size;
        m.colour = colour & 0xFFFFFF;
        m.amount = clamp(amount, 0, 1);
        m.stamp = now;
        m.wet = now;
        return m;
    }

    // -- time ------------------------------------------------------------

    public static float fade(double ticks) {
        return fade(ticks, BloodAge.limitTicks());
    }

    public static float fade(double ticks, long limit) {
        // The negated test returns full strength for zero, negative and NaN ages. A mark stamped
        // after now therefore never fades above 1.
        if (!(ticks > 0)) {
            return 1;
        }
        // Example: at 6000 ticks the exponential part is about 0.37, before BloodAge's share is
        // applied.
        return (float) Math.exp(-ticks / FADE_TICKS)
            * BloodAge.endShare(ticks, limit);
    }

    public static float visible(Mark m, long now) {
        // A mark stamped more than FUTURE_SLACK ahead of now shows nothing.
        if (!(m.amount > 0) || m.stamp > now + FUTURE_SLACK) {
            return 0;
        }
        float v = m.amount * fade(now - m.stamp);
        // Shares below GONE snap to 0, which is what pruned, pack and add treat as faded.
        return v < GONE ? 0 : Math.min(1, v);
    }

    /** 0 fresh and wet-looking, towards 1 long dry. */
    public static float dryness(Mark m, long now) {
        // Example: 2400 ticks after last going wet, a mark is about 0.63 dry.
        double age = Math.max(0, now - m.wet);
        return (float) (1 - Math.exp(-age / DRY_TICKS));
    }

    // -- the stain's own ------------------------------------------------

    /** How bloody the weapon looks, 0..1: the strongest mark or splat. */
    public static float visible(Stain s, long now) {
        // The same future slack applies to the whole stain's time.
        if (s.time() > now + FUTURE_SLACK) {
            return 0;
        }
        float most = 0;
        for (Mark m : s.marks()) {
            most = Math.max(most, visible(m, now));
        }
        return Math.max(most, SplatMath.most(s.body(), now));
    }

    /** The visible load: each mark's and splat's visible share times its area. */
    public static float total(Stain s, long now) {
        if (s.time() > now + FUTURE_SLACK) {
            return 0;
        }
        float sum = 0;
        for (Mark m : s.marks()) {
            // Marks are weighted by size times length; splats below are weighted by size squared.
            sum += visible(m, now) * m.size * m.length;
        }
        for (SplatMath.Splat x : s.body().splats) {
            sum += SplatMath.visible(x, now) * x.size * x.size;
        }
        return sum;
    }

    /** The marks' colour mixed by visibility; the body coat's when no mark shows. */
    public static int mixed(Stain s, long now) {
        int colour = 0;
        float total = 0;
        for (Mark m : s.marks()) {
            float a = visible(m, now);
            if (a > 0) {
                // Each visible mark is blended in with weight a/(total + a), its share of the
                // visibility summed so far. The first visible mark sets the colour outright.
                colour = total <= 0 ? m.colour : CoatMath.mix(colour, m.colour, a / (total + a));
                total += a;
            }
        }
        if (total <= 0) {
            return SplatMath.mixed(s.body(), now);
        }
        return colour;
    }

    /**
     * A copy of the stain with this mark added: merged into a visible mark
     * of the same kind close by, otherwise appended, dropping the faintest
     * marks past {@link #MAX_MARKS}.
     */
    public static Stain add(Stain s, Mark m, long now) {
        Stain out = s.copy();
        List<Mark> marks = new ArrayList<>(out.marks());
        Mark near = null;
        for (Mark o : marks) {
            // Only a visible mark of the same kind can absorb the new one.
            if (o.kind != m.kind || visible(o, now) <= 0) {
                continue;
            }
            // Edges match on the same side within 0.07 along the blade, and faces within 0.07 on
            // both coordinates. The first match wins.
            boolean same = m.kind == EDGE
                ? o.b == m.b && Math.abs(o.a - m.a) < 0.07f
                : Math.abs(o.a - m.a) < 0.07f && Math.abs(o.b - m.b) < 0.07f;
            if (same) {
                near = o;
                break;
            }
        }
        if (near != null) {
            float was = visible(near, now);
            // Example: was 0.6 and a new amount of 0.4 give a share of 0.4. The colour moves 0.4
            // of the way and the position 0.2 of the way.
            float share = Math.min(1, m.amount / Math.max(0.0001f, was + m.amount));
            near.colour = CoatMath.mix(near.colour, m.colour, share);
            // Fresh blood re-wets the mark in proportion to its share.
            near.wet = now - (long) (Math.max(0L, now - near.wet) * (1 - share));
            near.a += (m.a - near.a) * share * 0.5f;
            if (m.kind == FACE) {
                near.b += (m.b - near.b) * share * 0.5f;
            }
            // Merges only grow the mark, up to 7 long for an edge, 3 for a face, and 3 in size.
            near.length = Math.min(m.kind == EDGE ? 7f : 3f, Math.max(near.length, m.length) + m.length * 0.3f);
            near.size = Math.min(3f, Math.max(near.size, m.size) + m.size * 0.15f);
            // The amount is rebuilt from the current visible share, and the new stamp restarts the
            // fade.
            near.amount = Math.min(1, was + m.amount);
            near.stamp = now;
        } else {
            marks.add(m.copy());
            // Appending can go one past MAX_MARKS. The faintest mark is removed, the earliest one
            // on ties, and that may be the new mark itself.
            while (marks.size() > MAX_MARKS) {
                int faint = 0;
                for (int i = 1; i < marks.size(); i++) {
                    if (visible(marks.get(i), now) < visible(marks.get(faint), now)) {
                        faint = i;
                    }
                }
                marks.remove(faint);
            }
        }
        // The stain's time becomes now, which the FUTURE_SLACK checks compare against.
        return new Stain(now, marks, out.body());
    }

    /** A copy of the stain with this splat landed on its body coat. */
    public static Stain onWorn(Stain s, SplatMath.Splat splat, long now) {
        Stain out = s.copy();
        // MAX_WORN is handed to SplatMath.land as the cap on the body coat's splats.
        SplatMath.land(out.body(), splat, now, MAX_WORN);
        return new Stain(now, out.marks(), out.body());
    }

    /** The stain without its faded marks and splats, or null when none faded. */
    public static Stain pruned(Stain s, long now) {
        // A first pass checks whether anything has faded, so an unchanged stain returns null
        // without being copied.
        boolean any = false;
        for (Mark m : s.marks()) {
            any |= visible(m, now) <= 0;
        }
        boolean body = false;
        for (SplatMath.Splat x : s.body().splats) {
            body |= SplatMath.visible(x, now) <= 0;
        }
        if (!any && !body) {
            return null;
        }
        Stain out = s.copy();
        List<Mark> marks = new ArrayList<>();
        for (Mark m : out.marks()) {
            if (visible(m, now) > 0) {
                marks.add(m);
            }
        }
        SplatMath.prune(out.body(), now);
        // Unlike add and onWorn, pruning keeps the stain's old time.
        return new Stain(out.time(), marks, out.body());
    }

    /**
     * A stain from the older colour and weight lists: their weighted colour,
     * laid as two edge marks, one on each side.
     */
    public static Stain fromOld(long time, int[] colours, float[] weights) {
        float sum = 0;
        int colour = 0;
        for (int i = 0; i < Math.min(colours.length, weights.length); i++) {
            float w = Math.max(0, weights[i]);
            if (w > 0) {
                // Same running weighted blend as mixed, with the weights taken as given and
                // negative ones skipped.
                colour = sum <= 0 ? colours[i] : CoatMath.mix(colour, colours[i], w / (sum + w));
                sum += w;
            }
        }
        if (!(sum > 0)) {
            return Stain.NONE;
        }
        List<Mark> marks = new ArrayList<>();
        // Example: an amount of 0.5 passes damage 2 + 6 × 0.5 = 5 to edge for the mark's shape.
        // The amount edge derives is then overwritten.
        float amount = Math.min(1, sum);
        for (int i = 0; i < 2; i++) {
            // The two marks sit at 0.78 and 0.90 along the blade, the first on side +1 and the
            // second on side -1.
            Mark m = edge(0.78f + i * 0.12f, i == 0 ? 1 : -1, 2 + amount * 6, colour, time);
            m.amount = amount;
            marks.add(m);
        }
        return new Stain(time, marks, new SplatMath.Coat());
    }

    // -- the wire ---------------------------------------------------------

    /** Visible marks to ints: {@link #INTS} per mark. */
    public static int[] pack(List<Mark> marks, long now) {
        List<Mark> shown = new ArrayList<>();
        for (Mark m : marks) {
            if (visible(m, now) > 0) {
                shown.add(m);
            }
        }
        int[] out = new int[shown.size() * INTS];
        for (int i = 0; i < shown.size(); i++) {
            Mark m = shown.get(i);
            // b is signed for edges and 0..1 for spots: one byte carries
            // both (edges as 0 or 255, spots as 0..255).
            int b = m.kind == EDGE ? (m.b < 0 ? 0 : 255) : Math.round(clamp(m.b, 0, 1) * 255);
            // Layout of the first int: kind in bits 0-1, a × 255 in bits 2-9, b in bits 10-17,
            // size × 4 in bits 18-24, length × 4 in bits 25-31. Example: size 1.44 packs as 6 and
            // unpacks as 1.5.
            out[i * INTS] = (m.kind & 3)
                | (Math.round(clamp(m.a, 0, 1) * 255) << 2)
                | ((b & 0xFF) << 10)
                | (sevenSigned(m.size * 4) << 18)
                | (sevenSigned(m.length * 4) << 25);
            // The top byte carries the current visible share, which unpack reads back as the
            // amount.
            out[i * INTS + 1] = (m.colour & 0xFFFFFF) | (Math.round(visible(m, now) * 255) << 24);
            // Ticks since the mark last went wet.
            out[i * INTS + 2] =
                (int) Math.max(0, Math.min(Integer.MAX_VALUE, now - m.wet));
        }
        return out;
    }

    public static List<Mark> unpack(int[] packed, long time) {
        List<Mark> out = new ArrayList<>();
        if (packed == null) {
            return out;
        }
        // Ints left over short of a full mark are ignored, and at most MAX_MARKS are read.
        int n = Math.min(MAX_MARKS, packed.length / INTS);
        for (int i = 0; i < n; i++) {
            int p = packed[i * INTS];
            int c = packed[i * INTS + 1];
            Mark m = new Mark();
            m.kind = p & 3;
            m.a = ((p >>> 2) & 0xFF) / 255f;
            int b = (p >>> 10) & 0xFF;
            // Edges split the byte at 128 back into -1 or +1.
            m.b = m.kind == EDGE ? (b < 128 ? -1 : 1) : b / 255f;
            // The 0.25 floor keeps decoded marks from having zero size or length.
            m.size = Math.max(0.25f, ((p >>> 18) & 0x7F) / 4f);
            m.length = Math.max(0.25f, ((p >>> 25) & 0x7F) / 4f);
            m.colour = c & 0xFFFFFF;
            m.amount = ((c >>> 24) & 0xFF) / 255f;
            // Stamped in the receiver's time; the wet age is capped.
            m.stamp = time;
            // Negative wet ages read as 0.
            m.wet = time - Math.max(0, Math.min(240000L, packed[i * INTS + 2]));
            // Marks with a zero share, or with kind code 2 or 3, are dropped.
            if (m.amount > 0 && (m.kind == EDGE || m.kind == FACE)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Whether two packed mark lists look different. */
    public static boolean visiblyDifferent(int[] a, int[] b) {
        // A null or different-length list always counts as changed.
        if (a == null || b == null || a.length != b.length) {
            return true;
        }
        for (int i = 0; i + INTS - 1 < a.length; i += INTS) {
            // Shape and colour must match exactly; the visible share may
            // drift by less than 24 steps. The wet time is not compared.
            if (a[i] != b[i]
                || (a[i + 1] & 0xFFFFFF) != (b[i + 1] & 0xFFFFFF)
                || Math.abs((a[i + 1] >>> 24) - (b[i + 1] >>> 24)) >= 24) {
                return true;
            }
        }
        return false;
    }

    private static int sevenSigned(float v) {
        // Rounded and clamped to seven bits; NaN becomes 0.
        return Float.isNaN(v) ? 0 : Math.max(0, Math.min(127, Math.round(v)));
    }

    static float clamp(float v, float lo, float hi) {
        // NaN clamps to the low bound, so a NaN position, size or amount falls to its minimum.
        return Float.isNaN(v) ? lo : v < lo ? lo : v > hi ? hi : v;
    }
}
