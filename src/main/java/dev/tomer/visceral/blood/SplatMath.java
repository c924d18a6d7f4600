/*
 * Keeps a player's blood coat as a free list of splats and supplies every operation on it as
 * static methods over plain mutable objects. splat builds a clamped droplet, land adds it to a
 * Coat or merges it into a nearby splat, and visible, fade and dryness turn each splat's stamps
 * into what it shows at a given tick. washBelow and prune thin or remove splats, while mixed,
 * inPatch and colourInPatch read the coat back in patch terms, and fromPatches converts a CoatMath
 * patch coat. pack and unpack carry the visible splats as five ints each, and visiblyDifferent
 * decides whether a new packing differs enough from the last to matter. Every time argument must
 * come from the same tick clock as the stored stamps.
 */
package dev.tomer.visceral.blood;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure bookkeeping for the freeform blood model. Instead of a fixed 4x4 patch grid a coat
 * holds a dynamic set of splats, each carrying its own <b>colour</b> and <b>direction</b>
 * and able to land in <b>any</b> position on the surface.
 *
 * <p>A {@link Splat} records everything needed to draw a droplet on the body model. The
 * logic lives here: where a new splat lands and whether it merges into one already there,
 * how the set fades, how much each splat is worth, and the echo payload.
 */
public final class SplatMath {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private SplatMath() {}

    // --- how a splat came to be ---

    /** A droplet that fell and lay there. */
    public static final int DROP = 0;
    /** Blood that left through a wound. */
    public static final int WOUND = 1;
    /** A smear left by contact. */
    public static final int CONTACT = 2;
    /** A puddle. */
    public static final int POOL = 3;

    /** Hard ceiling on splats per coat. */
    public static final int MAX = 40;
    // --- fading ---

    /** Ticks for a splat to fully fade. */
    public static final double FADE_TICKS = 9000.0;

    /** Time scale, in ticks, over which a splat stops reading as wet. */
    public static final double DRY_TICKS = 2400.0;

    /** Below this a splat reads as gone and is dropped rather than drawn invisibly. */
    public static final float GONE = 0.05f;

    /**
     * How far ahead of the local clock a splat's stamp may be and still show. Anything
     * stamped further ahead reads as nothing.
     */
    public static final long FUTURE_SLACK = 200L;

    // --- merging: a drop landing near an existing splat joins it ---

    /**
     * Base normalised distance below which a new splat merges into the nearest existing
     * one of the same kind; it grows with the splats' size.
     */
    static final float MERGE = 0.07f;

    // --- size ---

    /** Biggest splat half-size, in 1/16 units. */
    public static final float MAX_SIZE = 6f;

    /** Hard ceiling on a wound run's length. */
    public static final float MAX_RUN = 24f;

    /** A splat half-width past this reads as a wide streak rather than a droplet. */
    public static final float WIDE = 2f;

    /** Flag bit on the first packed word for a splat whose side and depth were halved to fit. */
    static final int WIDE_BIT = 1 << 28;

    // ====================================================================
    // splat
    // ====================================================================

    /**
     * One droplet. {@code h} is the normalised height, {@code side} and {@code depth}
     * its offset from the vertical centre line; the direction is the unit vector it
     * travelled. Amount and wet are the per-splat fading state.
     */
    public static final class Splat {
        /** Normalised body height, 0 to 1. */
        public float h;
        /** Offset from the centre line along the body's side axis, -2 to 2. */
        public float side;
        /** Offset from the centre line along the body's depth axis, -2 to 2. */
        public float depth;
        /** Unit travel direction. */
        public float dx, dy, dz;
        /** Half-size, in 1/16 units. */
        public float size;
        /** How fast it landed, 0 to 1. */
        public float speed;
        /** How far a wound-kind splat has run, in 1/16 units, 0 to {@link #MAX_RUN}. */
        public float run;
        /** The liquid's flat 0xRRGGBB. */
        public int colour;
        /** How much blood is here to fade. 0 to 1. */
        public float amount;
        /** Time this splat landed or was last topped up, for fading. */
        public long stamp;
        /** Time it went wet, for drying. */
        public long wet;
        /** One of {@link #DROP}, {@link #WOUND}, {@link #CONTACT} or {@link #POOL}. */
        public int kind;

        /** A detached copy. */
        public Splat copy() {
            // Every field is copied by value, so changing the copy never touches the original; a
            // field added to Splat must also be copied here or copies will reset it.
            Splat c = new Splat();
            c.h = h; c.side = side; c.depth = depth;
            c.dx = dx; c.dy = dy; c.dz = dz;
            c.size = size; c.speed = speed; c.run = run; c.colour = colour;
            c.amount = amount; c.stamp = stamp; c.wet = wet;
            c.kind = kind;
            return c;
        }
    }

    /**
     * Build a splat, clamping every field to its domain.
     *
     * <p>A direction that is zero-length or not finite is re-derived from the position
     * instead, so every splat always has a usable direction.
     */
    public static Splat splat(int kind, double h, double side, double depth,
                              double dx, double dy, double dz,
                              float size, float speed, float run, int colour,
                              float amount, long now) {
        Splat s = new Splat();
        s.kind = kind;
        // clamp sends NaN to the low bound, so a NaN height lands at 0 and a NaN side or depth at
        // -2.
        s.h = clamp((float) h, 0f, 1f);
        s.side = clamp((float) side, -2f, 2f);
        s.depth = clamp((float) depth, -2f, 2f);

        // The direction is normalised rather than trusted; (0, 3, 4) becomes (0, 0.6, 0.8).
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated comparison also catches a NaN length, which fails every comparison.
        if (!(len > 1e-6) || !Double.isFinite(len)) {
            // fall back to pointing back toward the centre line, flat to the surface
            dx = -side; dy = 0; dz = -depth;
            // The fallback uses the unclamped side and depth arguments; side 1 and depth 0 give
            // (-1, 0, 0), pointing back toward the centre line.
            len = Math.max(1e-6, Math.sqrt(dx * dx + dz * dz));
            // On the centre line itself, with side and depth both 0, len stays at 1e-6, so the
            // direction becomes (0, 0, 1) instead of dividing by near zero.
            if (len <= 1e-5) { dz = 1; len = 1; }
        }
        s.dx = (float) (dx / len);
        s.dy = (float) (dy / len);
        s.dz = (float) (dz / len);

        // Size is floored at 0.3 so no splat is a bare point, and the cap at MAX_SIZE keeps size
        // times 40 within its packed byte.
        s.size = clamp(size, 0.3f, MAX_SIZE);
        s.speed = clamp(speed, 0f, 1f);
        s.run = clamp(run, 0f, MAX_RUN);
        // Any bits above the 24 colour bits in the argument are dropped.
        s.colour = colour & 0xFFFFFF;
        s.amount = clamp(amount, 0f, 1f);
        // Both clocks start at now: fading counts from stamp and drying from wet.
        s.stamp = now;
        s.wet = now;
        return s;
    }

    // ====================================================================
    // coat (the freeform set)
    // ====================================================================

    /**
     * A player's freeform coat. The version counter rises on any change.
     */
    public static final class Coat {
        /**
         * Order carries no meaning to the lookups; land appends to the end and eviction removes by
         * index.
         */
        public final List<Splat> splats = new ArrayList<>();
        /**
         * land, washBelow and prune bump this when they change the coat; direct edits to the list
         * or to splat fields do not.
         */
        public int version;

        public Coat copy() {
            // Each splat is cloned, so the copy can change without affecting this coat.
            Coat c = new Coat();
            for (Splat s : splats) c.splats.add(s.copy());
            c.version = version;
            return c;
        }
    }

    // ====================================================================
    // fading
    // ====================================================================

    /**
     * Remaining ink for a splat of this age: the {@link CoatMath} fade curve scaled by the
     * {@link BloodAge} end share under the current limit.
     */
    public static float fade(double ticks) {
        // The limit is read from BloodAge on every call, so the same age can fade differently once
        // that limit changes.
        return fade(ticks, BloodAge.limitTicks());
    }

    /** Same, with the limit passed in. */
    public static float fade(double ticks, long limit) {
        // The two factors multiply, so a zero from either curve makes the splat read as nothing.
        return CoatMath.fade(ticks) * BloodAge.endShare(ticks, limit);
    }

    /** What a splat reads as right now: its stored amount scaled by age. */
    public static float visible(Splat s, long now) {
        // stamps further ahead than the slack read as nothing
        if (!(s.amount > 0f) || s.stamp > now + FUTURE_SLACK) return 0f;
        // The age is the tick gap from the stamp; amount 0.5 with a fade of 0.08 yields 0.04.
        float v = s.amount * fade(now - s.stamp);
        // Readings under GONE snap to 0, so visible above 0 means drawable; the 0.04 above reads
        // as 0, and the cap holds results to the alpha range.
        return v < GONE ? 0f : Math.min(1f, v);
    }

    /**
     * Drying factor 0..1: 0 wet, 1 dry, easing in over {@link #DRY_TICKS} since the splat
     * went wet.
     */
    public static float dryness(Splat s, long now) {
        // A wet time ahead of now counts as age 0, so the splat reads fully wet rather than
        // negative.
        double age = Math.max(0L, now - s.wet);
        // Exponential ease: dryness is about 0.63 after 2400 ticks and about 0.95 after 7200, and
        // only approaches 1.
        return (float) (1.0 - Math.exp(-age / DRY_TICKS));
    }

    /** True once every splat has faded to nothing. */
    public static boolean empty(Coat c, long now) {
        // Returns at the first splat that still shows; a coat with no splats reads as empty.
        for (Splat s : c.splats) if (visible(s, now) > 0f) return false;
        return true;
    }

    /** The most any one splat reads as right now. */
    public static float most(Coat c, long now) {
        float m = 0f;
        // Starts at 0, so an empty or fully faded coat reads as 0.
        for (Splat s : c.splats) m = Math.max(m, visible(s, now));
        return m;
    }

    // ====================================================================
    // landing and merging
    // ====================================================================

    /**
     * Land a splat on the coat, merging into the nearest visible same-kind splat within
     * reach so nearby blood clumps rather than scattering. Returns the splat it ended up on
     * (the existing one when merged, the new one when added), or null when the splat holds
     * no blood.
     */
    public static Splat land(Coat c, Splat s, long now) {
        // The cap is MAX.
        return land(c, s, now, MAX);
    }

    /**
     * Same, against an explicit cap. Past the cap the faintest splat gives way when it shows
     * less than half the arrival's amount; otherwise the arrival merges into the nearest
     * splat of any kind.
     */
    public static Splat land(Coat c, Splat s, long now, int max) {
        // The negated test also rejects a NaN amount; nothing is added and the version does not
        // change.
        if (!(s.amount > 0f)) return null;
        Splat near = null;
        float best = Float.MAX_VALUE;
        for (Splat o : c.splats) {
            // Only same-kind splats anchor the normal merge, so a wound never joins a drop here.
            if (o.kind != s.kind) continue;
            // a splat that no longer shows does not anchor a merge
            if (visible(o, now) <= 0f) continue;
            float d = distance(o, s);
            // merge radius grows with size
            float reach = MERGE * (1f + 0.15f * Math.min(o.size, s.size));
            // With both sizes at 2 or more the reach is 0.07 times 1.3, which is 0.091; among
            // splats inside their own reach the nearest wins.
            if (d < reach && d < best) { best = d; near = o; }
        }
        // Eviction or a forced merge is considered only when no partner was found and the list is
        // already at the cap.
        if (near == null && c.splats.size() >= max) {
            // evict the faintest splat if the arrival clearly outweighs it
            int faint = -1;
            float least = Float.MAX_VALUE;
            for (int i = 0; i < c.splats.size(); i++) {
                float v = visible(c.splats.get(i), now);
                // Faded splats read as 0, so a splat that no longer shows is the first to go for
                // any positive arrival; ties keep the lowest index.
                if (v < least) { least = v; faint = i; }
            }
            // An arrival of 0.8 evicts the faintest only if that splat shows under 0.4; near stays
            // null, so the arrival takes the freed slot and the count stays at the cap.
            if (least < s.amount * 0.5f && faint >= 0) {
                c.splats.remove(faint);
            } else {
                // still full: absorb into the nearest rather than drop the splat
                for (Splat o : c.splats) {
                    // This pass ignores kind and visibility, and best is still Float.MAX_VALUE, so
                    // whenever the list holds any splat one is always chosen.
                    float d = distance(o, s);
                    if (d < best) { best = d; near = o; }
                }
            }
        }
        // The version rises whether the arrival merges or is added.
        c.version++;
        if (near == null) {
            // The arrival object itself is stored, so the caller's reference becomes live coat
            // state.
            c.splats.add(s);
            return s;
        }
        merge(near, s, now);
        // On a merge the caller's splat is not stored; the returned splat is the existing one.
        return near;
    }

    /** Fold {@code add} into {@code into}. */
    static void merge(Splat into, Splat add, long now) {
        // The existing splat brings its faded reading, not its stored amount. For example, was 0.6
        // and an arrival of 0.3 give total 0.9 and share 0.3/0.9, which is one third: the colour
        // moves a third of the way toward the arrival's and the position a sixth. Sizes 3 and 2
        // grow to sqrt(9 + 2.4), about 3.38.
        float was = visible(into, now);
        float total = Math.min(1f, was + add.amount);
        // the new splat's share of the result, by how much blood it brings
        float share = total > 0f
                ? Math.min(1f, add.amount / Math.max(1e-4f, was + add.amount))
                : 1f;

        // colour: weighted mix by share
        into.colour = CoatMath.mix(into.colour, add.colour, share);

        // wetness blends by the same share
        long age = Math.max(0L, now - into.wet);
        // With share one third and an age of 300 ticks, 200 ticks of age are kept, so wet becomes
        // now minus 200; a share of 1 restarts drying completely.
        into.wet = now - (long) (age * (1f - share));

        // size grows from the combined area, capped
        into.size = Math.min(MAX_SIZE,
                (float) Math.sqrt(into.size * into.size + add.size * add.size * 0.6f));

        // run keeps the longer of the two and grows by a quarter of the arrival's
        into.run = Math.min(MAX_RUN, Math.max(into.run, add.run) + add.run * 0.25f);
        // Each speed is weighted by its share and the larger kept; speeds 0.9 and 0.6 at share one
        // third give max(0.6, 0.2), which is 0.6.
        into.speed = Math.max(into.speed * (1f - share), add.speed * share);

        // position walks halfway toward the new splat in proportion to its share
        into.h += (add.h - into.h) * share * 0.5f;
        // These moves stay within -2 to 2 without re-clamping, since both end points already lie
        // in that range.
        into.side += (add.side - into.side) * share * 0.5f;
        into.depth += (add.depth - into.depth) * share * 0.5f;

        // amount becomes the new total and the fade restarts from now
        into.amount = Math.max(total, was);
        // max(total, was) keeps the merged amount at or above what was showing, and the fade
        // restarts from now at that amount.
        into.stamp = now;
    }

    /** Distance between two splats on the body model; side and depth count half as much as height. */
    static float distance(Splat a, Splat b) {
        // Side and depth gaps count half, so a side gap of 0.4 weighs the same as a height gap of
        // 0.2.
        float dh = a.h - b.h;
        float ds = (a.side - b.side) * 0.5f;
        float dd = (a.depth - b.depth) * 0.5f;
        return (float) Math.sqrt(dh * dh + ds * ds + dd * dd);
    }

    // ====================================================================
    // water: rinse below a height
    // ====================================================================

    /**
     * Wash the splats at or below a height, keeping everything above. Each washed splat
     * keeps {@code keep} of what it shows and restarts its fade; one left below
     * {@link #GONE} is removed.
     *
     * @return how much ink was washed off
     */
    public static float washBelow(Coat c, double height, long now, float keep) {
        // Only what was still visible is summed, so ink already lost to fading is not counted as
        // washed off.
        float off = 0f;
        boolean changed = false;
        // The loop runs backwards so remove(i) does not shift the entries still to visit.
        for (int i = c.splats.size() - 1; i >= 0; i--) {
            Splat s = c.splats.get(i);
            // Splats exactly at the height are washed too.
            if (s.h > height) continue;
            float was = visible(s, now);
            // keep is clamped to 0 to 1; keep 0.3 on a splat showing 0.6 leaves 0.18 and adds 0.42
            // to the total.
            float left = was * Math.max(0f, Math.min(1f, keep));
            off += was - left;
            // Any splat at or below the height counts as a change, even one that already showed
            // nothing.
            changed = true;
            if (left < GONE) {
                c.splats.remove(i);
            } else {
                // The remainder becomes the stored amount with a fresh stamp, so it fades along a
                // new curve from that amount instead of continuing the old one.
                s.amount = left;
                s.stamp = now;
            }
        }
        // The version rises once per call, however many splats were touched.
        if (changed) c.version++;
        return off;
    }

    /**
     * Drop splats that have faded to nothing, bumping the version only when something
     * was actually removed. Returns whether anything changed.
     */
    public static boolean prune(Coat c, long now) {
        // The same visible test as drawing is used, so anything that would draw as nothing is
        // removed.
        boolean any = c.splats.removeIf(s -> visible(s, now) <= 0f);
        if (any) c.version++;
        return any;
    }

    /**
     * The one flat colour a coat reads as: the colours of its splats mixed weighted by what
     * each still shows, or 0 when nothing shows.
     */
    public static int mixed(Coat c, long now) {
        // Starts at 0, which is also the result when nothing shows.
        int colour = 0;
        float total = 0f;
        for (Splat s : c.splats) {
            float a = visible(s, now);
            if (!(a > 0f)) continue;
            // Each splat mixes in at weight a/(total + a): a first splat showing 0.6 and a second
            // showing 0.2 mix at weight 0.25, its quarter of the 0.8 total.
            colour = total <= 0f ? s.colour : CoatMath.mix(colour, s.colour, a / (total + a));
            total += a;
        }
        return colour;
    }

    /**
     * How much freeform blood sits in one patch, 0 to 1: the visible amounts summed and
     * clamped. Patch bands are {@link CoatMath#band}'s.
     */
    public static float inPatch(Coat c, int band, boolean front, boolean right, long now) {
        // A splat belongs to a patch by CoatMath.band of its height plus the signs of its depth
        // and side.
        float sum = 0f;
        for (Splat s : c.splats) {
            if (CoatMath.band(s.h) != band) continue;
            // Relational operators bind tighter than !=, so this compares (depth <= 0) with front:
            // front patches hold depth at or below 0, and side at or below 0 counts as right.
            if (s.depth <= 0f != front) continue;
            if (s.side <= 0f != right) continue;
            sum += visible(s, now);
        }
        // Overlapping splats can sum past 1, so the result is capped at full.
        return Math.min(1f, sum);
    }

    /** The colour of the most visible blood in one patch, or -1 when there is none. */
    public static int colourInPatch(Coat c, int band, boolean front, boolean right, long now) {
        // Starting at 0 means only splats that show can win, and a splat merely equal to the best
        // does not replace it, so the earlier one keeps ties.
        float most = 0f;
        int colour = -1;
        for (Splat s : c.splats) {
            float v = visible(s, now);
            // The visibility test runs first, so weaker splats are skipped before the patch tests.
            if (!(v > most)) continue;
            if (CoatMath.band(s.h) != band) continue;
            if (s.depth <= 0f != front) continue;
            if (s.side <= 0f != right) continue;
            most = v;
            colour = s.colour;
        }
        // -1 marks no blood because 0 is itself a valid colour.
        return colour;
    }

    /**
     * Carry a patch coat over as freeform splats: a DROP on each patch that had ink, at the
     * middle of its patch, keeping the patch's colour and wet time.
     */
    public static Coat fromPatches(CoatMath.Coat old, long now) {
        Coat c = new Coat();
        // Patch indices run 0 to 15, and CoatMath maps each index to its band, front flag and
        // right flag.
        for (int i = 0; i < 16; i++) {
            float v = CoatMath.visible(old, i, now);
            if (v <= 0f) continue;
            int band = CoatMath.bandOf(i);
            double h = CoatMath.CENTRES[band];
            // Right patches sit at side -0.5 and front ones at depth -1, matching the sign tests
            // in inPatch.
            double side = CoatMath.rightOf(i) ? -0.5 : 0.5;
            double depth = CoatMath.frontOf(i) ? -1.0 : 1.0;
            // size scales with how much ink the patch had
            float size = 1f + 3f * v;
            // Direction (0, 0, -depth) points back toward the centre, and the size is 1 + 3v, so a
            // patch showing 0.5 becomes a splat of size 2.5 with amount 0.5.
            Splat s = splat(DROP, h, side, depth, 0, 0, -depth, size, 0f, 0f, old.colour[i], v, now);
            // keep the patch's drying time
            s.wet = old.wet[i];
            // splat set wet to now, so the patch's wet time is copied afterwards to keep its
            // drying progress.
            c.splats.add(s);
        }
        return c;
    }

    // ====================================================================
    // echo wire: pack and unpack
    // ====================================================================

    /**
     * Ints per packed splat in the echo wire form.
     *
     * <pre>
     *   w0  h(8) | side(8) | depth(8) | kind(4) | wide(1)
     *       signed fields map -1..1 onto one byte; a wide splat has side and depth halved
     *   w1  dx(8) | dy(8) | dz(8) | size*40(8)
     *   w2  colour(24) | visible*255(8)
     *   w3  run*10(8) | speed*255(8)
     *   w4  ticks since it went wet
     * </pre>
     */
    public static final int INTS = 5;

    /** Alpha steps two packed splats must differ by to count as visibly different. */
    public static final int SHOWS_STEP = 24;

    /** Pack a coat's visible splats into the echo wire form; faded ones are skipped. */
    public static int[] pack(Coat c, long now) {
        // Faded splats are filtered first so the array holds exactly INTS ints per shown splat.
        List<Splat> shown = new ArrayList<>();
        for (Splat s : c.splats) if (visible(s, now) > 0f) shown.add(s);

        int[] out = new int[shown.size() * INTS];
        for (int i = 0; i < shown.size(); i++) {
            Splat s = shown.get(i);
            // A wet time ahead of now packs as age 0, and ages beyond Integer.MAX_VALUE are
            // capped.
            int at = i * INTS;
            // side and depth past 1 are halved to fit one signed byte; the flag says so
            boolean wide = Math.abs(s.side) > 1f || Math.abs(s.depth) > 1f;
            // If either side or depth exceeds 1, both are halved and WIDE_BIT is set; side 1.6
            // packs as 0.8, byte round(1.8 times 127.5), which is 230, and unpacks to about 1.61.
            float k = wide ? 0.5f : 1f;
            // Height takes bits 0 to 7, side 8 to 15, depth 16 to 23, kind 24 to 27 and the wide
            // flag bit 28.
            out[at]     = unit(s.h) | (signed(s.side * k) << 8) | (signed(s.depth * k) << 16)
                    | ((s.kind & 0xF) << 24) | (wide ? WIDE_BIT : 0);
            // Size packs at 40 steps per unit, so MAX_SIZE 6 becomes 240 and fits; shift binds
            // tighter than |, so the size byte lands in the top bits.
            out[at + 1] = signed(s.dx) | (signed(s.dy) << 8) | (signed(s.dz) << 16) | byte8(s.size * 40f) << 24;
            // Alpha is the visible reading at pack time, not the stored amount, and the receiver
            // takes it as its amount.
            out[at + 2] = (s.colour & 0xFFFFFF) | (byte8(visible(s, now) * 255f) << 24);
            // Run packs at ten steps per unit, so MAX_RUN 24 becomes 240.
            out[at + 3] = byte8(s.run * 10f) | (byte8(s.speed * 255f) << 8);
            // carried as an age, not a stamp: the receiver's clock is not ours
            out[at + 4] = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, now - s.wet));
        }
        return out;
    }

    /**
     * Rebuild a coat from the wire form. Each splat is stamped at the local {@code now} and
     * its wet age is re-anchored to it; splats with no amount are skipped.
     */
    public static Coat unpack(int[] packed, long now) {
        Coat c = new Coat();
        // A null array gives an empty coat rather than an exception.
        if (packed == null) return c;
        // At most MAX splats are read, and trailing ints that do not fill a whole splat are
        // ignored.
        int n = Math.min(MAX, packed.length / INTS);
        for (int i = 0; i < n; i++) {
            int at = i * INTS;
            int a = packed[at], b = packed[at + 1], c2 = packed[at + 2], run = packed[at + 3];
            Splat s = new Splat();
            s.h = (a & 0xFF) / 255f;
            boolean wide = (a & WIDE_BIT) != 0;
            float k = wide ? 2f : 1f;
            // The wide flag doubles the offsets back; values come back only approximately, since
            // byte 128 reads as about 0.004 rather than 0.
            s.side = fromSigned((a >>> 8) & 0xFF) * k;
            s.depth = fromSigned((a >>> 16) & 0xFF) * k;
            s.kind = (a >>> 24) & 0xF;
            s.dx = fromSigned(b & 0xFF);
            s.dy = fromSigned((b >>> 8) & 0xFF);
            s.dz = fromSigned((b >>> 16) & 0xFF);
            // Size is floored at 0.3 as in splat, so a zero byte still decodes to a drawable size.
            s.size = Math.max(0.3f, ((b >>> 24) & 0xFF) / 40f);
            s.colour = c2 & 0xFFFFFF;
            // The received alpha becomes the stored amount, and with stamp set to now the fade
            // starts over locally from that reading.
            s.amount = ((c2 >>> 24) & 0xFF) / 255f;
            s.run = (run & 0xFF) / 10f;
            s.speed = ((run >>> 8) & 0xFF) / 255f;
            // Stamps are local, so the sender's clock never enters the fade; a negative received
            // wet age is read as 0, meaning freshly wet.
            s.stamp = now;
            // the wet age is capped so a peer cannot push it arbitrarily far back
            s.wet = now - Math.max(0L, Math.min(240000L, packed[at + 4]));
            // A zero alpha byte gives amount 0 and the entry is dropped, so the coat can hold
            // fewer splats than were sent.
            if (s.amount > 0f) c.splats.add(s);
        }
        return c;
    }

    /**
     * Whether two packed coats would look different: any change in position, direction,
     * size, kind, run, speed or colour counts, but alpha only once it moves by
     * {@link #SHOWS_STEP} or more.
     */
    public static boolean visiblyDifferent(int[] a, int[] b) {
        // A null array or a change in splat count always counts as different.
        if (a == null || b == null || a.length != b.length) return true;
        // The bound visits only whole five-int groups.
        for (int i = 0; i + INTS - 1 < a.length; i += INTS) {
            // Words 0, 1 and 3 and the colour bits of word 2 must match exactly, while word 4 is
            // never compared, so drying alone never counts; alpha bytes 100 and 123 read as the
            // same, 100 and 124 as different.
            if (a[i] != b[i] || a[i + 1] != b[i + 1] || a[i + 3] != b[i + 3]
                    || (a[i + 2] & 0xffffff) != (b[i + 2] & 0xffffff)
                    || Math.abs((a[i + 2] >>> 24) - (b[i + 2] >>> 24)) >= SHOWS_STEP) return true;
        }
        // Equal-length arrays whose groups all match within the alpha step read as the same.
        return false;
    }

    private static int unit(float v) {
        // Rounds 0 to 1 onto 0 to 255, so height 0.5 packs as 128.
        return Math.round(clamp(v, 0f, 1f) * 255f) & 0xFF;
    }

    /**
     * Maps -1 to byte 0, 0 to 128 (127.5 rounded up) and 1 to 255.
     */
    private static int signed(float v) {
        // -1..1 to 0..255
        return Math.round((clamp(v, -1f, 1f) + 1f) * 127.5f) & 0xFF;
    }

    private static float fromSigned(int b) {
        // The inverse of signed, clamped so byte 255 reads exactly 1 and byte 0 exactly -1.
        return clamp(b / 127.5f - 1f, -1f, 1f);
    }

    private static int byte8(float v) {
        // NaN packs as 0 rather than spilling into the neighbouring bytes
        if (Float.isNaN(v)) return 0;
        // Clamping to 0 to 255 keeps an oversized value out of the neighbouring byte.
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    static float clamp(float v, float lo, float hi) {
        // NaN lands on the range's bottom
        if (Float.isNaN(v)) return lo;
        // Every caller here passes lo no greater than hi.
        return v < lo ? lo : v > hi ? hi : v;
    }
}
