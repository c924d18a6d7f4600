/*
 * Turns where body parts sit relative to a blast or blow into damage shares, topple and shove
 * amounts, gore counts and wound force. The blast path runs in order: closeness and reached give
 * each part's wreck, blows sums the parts into per-region shares sorted strongest first, and
 * struck keeps at most three of them and turns the shares into health. Every method is static and
 * keeps no state, so calls can come in any order and from any thread.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Where a blast or a strike lands on a body, which regions feel it, and how hard, as pure numbers.
 */
public final class BlastMath {

    /** Severity at or above which a contact blow topples its target. */
    public static final double TOPPLE_AT = 0.8;
    /** The most a struck body may be shoved. */
    public static final double MOST_SHOVE = 1.5;
    /** The most gore scaling a large body gets. */
    public static final double MOST_GORE = 3.0;
    /** The limb ease that counts as the baseline for {@link #wreckEase}. */
    public static final double DEFAULT_LIMB_EASE = 0.02;
    /** The wound force of the lightest blow that lands. */
    public static final double LEAST_WOUND = 0.6;
    /** The most wound force any blow can give. */
    public static final double MOST_WOUND = 2.0;
    public static final float WOUND_DEPTH = 0.6F;
    /** The most regions one strike may take. */
    public static final int MOST_REGIONS = 3;
    /** The share of the biggest regional blow any other region must have to be struck too. */
    public static final double OWN_BLOW_SHARE = 0.15;

    /** One part of one body, everything the reach of one blast needs to know about it. */
    public record PartIn(BodyRegion region, double distance, double volume, double across, double exposure) {}

    /** What a blast does to one body region. {@code nearest} is the index of the {@link PartIn} it hits closest. */
    public record RegionBlow(BodyRegion region, double health, double wreck, double near, int nearest) {}

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BlastMath() {
    }

    /**
     * The stock explosion damage for closeness {@code v} and blast reach {@code reach};
     * {@code 0} when the blast does not reach at all.
     */
    public static double vanillaDamage(double v, double reach) {
        // The negated test sends zero, negative and NaN closeness to 0.
        if (!(v > 0)) return 0;
        // The int cast truncates, so the result is always a whole number: v=0.5 and reach 4 give
        // 0.375*7*4+1 = 11.5, which becomes 11; v=1 and reach 4 give 29.
        return (int) ((v * v + v) / 2 * 7 * reach + 1);
    }

    /**
     * How hard a blast hits a part: {@code 0} beyond {@code reach}, {@code 1} at the blast's heart,
     * scaled by the part's {@code exposure} clamped to {@code 0..1}.
     */
    public static double closeness(double distance, double reach, double exposure) {
        // Zero, negative or NaN reach gives 0 here, which also keeps the division below from
        // dividing by zero.
        if (!(reach > 0)) return 0;
        // A negative distance counts as 0. For example, distance 1, reach 4 and exposure 0.5 give
        // (1-0.25)*0.5 = 0.375.
        return Math.max(0, 1 - Math.max(0, distance) / reach) * Math.max(0, Math.min(1, exposure));
    }

    /**
     * The fraction of a part's width {@code across} the blast still covers after travelling
     * {@code distance}; {@code 1} for a part with no width.
     */
    public static double reached(double distance, double reach, double across) {
        // Reach left after the distance travelled; for reach 4, distance 3 and across 2, left is
        // 1, so the result is 0.5.
        double left = reach - Math.max(0, distance);
        if (!(left > 0)) return 0;
        return across > 1e-6 ? Math.min(1, left / across) : 1;
    }

    /**
     * What a blast costs each body region it reaches, strongest first. A region's share of health is
     * each part's volume fraction of the whole body times how much of it the blast wrecks: closeness,
     * tapered by {@link #reached} and by the stock damage against {@code ownHealth}, capped at 1.
     * {@code wreck} is the volume-weighted average wreck of the region, {@code near} its highest
     * closeness.
     */
    public static List<RegionBlow> blows(List<PartIn> parts, double reach, double ownHealth) {
        double total = 0;
        // Negative volumes add nothing to the total, so they cannot shrink the shares of the other
        // parts.
        for (PartIn p : parts) total += Math.max(0, p.volume());
        // EnumMap iterates in BodyRegion declaration order. Because List.sort is stable, that
        // order settles ties in the final sort.
        Map<BodyRegion, double[]> by = new EnumMap<>(BodyRegion.class);
        Map<BodyRegion, Integer> nearest = new EnumMap<>(BodyRegion.class);
        for (int i = 0; i < parts.size(); i++) {
            PartIn p = parts.get(i);
            // Skips parts with zero, negative or NaN volume, and guards the volume/total division
            // below.
            if (!(p.volume() > 0) || total <= 0) continue;
            double v = closeness(p.distance(), reach, p.exposure());
            // Example: closeness 0.375 with reach 4 gives a stock damage of 8; against ownHealth
            // 20 that is 0.4, and a reached fraction of 1 leaves wreck at 0.4. A health below 1
            // counts as 1.
            double wreck = v > 0 ? reached(p.distance(), reach, p.across())
                    * Math.min(1, vanillaDamage(v, reach) / Math.max(1, ownHealth))
                    : 0;
            // per region: health share, volume, volume-weighted wreck, best closeness
            double[] r = by.computeIfAbsent(p.region(), k -> new double[4]);
            // Because the volume fractions add up to 1, a whole body wrecked fully sums to a share
            // of exactly 1 across all regions.
            r[0] += (p.volume() / total) * wreck;
            r[1] += p.volume();
            r[2] += p.volume() * wreck;
            // The first part seen in a region always sets nearest, even at closeness 0. After
            // that, only a strictly closer part replaces it, so ties keep the earliest index.
            if (!nearest.containsKey(p.region()) || v > r[3]) {
                r[3] = v;
                nearest.put(p.region(), i);
            }
        }
        List<RegionBlow> out = new ArrayList<>();
        for (Map.Entry<BodyRegion, double[]> en : by.entrySet()) {
            double[] r = en.getValue();
            // Regions whose share is zero or NaN are left out, even if one of their parts was
            // touched.
            if (!(r[0] > 0)) continue;
            out.add(new RegionBlow(en.getKey(), r[0], r[1] > 0 ? r[2] / r[1] : 0, r[3], nearest.get(en.getKey())));
        }
        // Sorts by share, highest first; struck relies on element 0 being the strongest.
        out.sort((a, b) -> Double.compare(b.health(), a.health()));
        return out;
    }

    /**
     * How much of a body a blow can reach, as a share of its height, {@code 0..1}. An unknown
     * height counts as fully covered; a non-positive reach covers nothing.
     */
    public static double cover(double reach, double height) {
        // Zero, negative, NaN or infinite reach all give 0.
        if (!(reach > 0) || !Double.isFinite(reach)) return 0;
        // A height that is zero, negative, NaN or infinite gives full cover.
        if (!(height > 0) || !Double.isFinite(height)) return 1;
        // For example, reach 3 against height 6 covers 0.5.
        return Math.min(1, reach / height);
    }

    /**
     * How hard a contact blow hits a body: the stock damage as a share of the body's own health,
     * scaled by how much of the body the blow covers.
     */
    public static double severity(double v, double reach, double ownHealth, double height) {
        // Example: v=1, reach 4, ownHealth 20 and height 2 give 29/20*1 = 1.45, which reaches
        // TOPPLE_AT.
        return vanillaDamage(v, reach) / Math.max(1, ownHealth) * cover(reach, height);
    }

    /**
     * Whether a contact blow of this severity tips its target.
     */
    public static boolean topples(double severity) {
        // The threshold is inclusive: exactly 0.8 topples.
        return severity >= TOPPLE_AT;
    }

    /**
     * How much a struck body may be shoved: the knockback scaled by {@link #cover}, capped at
     * {@link #MOST_SHOVE}.
     */
    public static double shove(double knock, double reach, double height) {
        if (!(knock > 0) || !Double.isFinite(knock)) return 0;
        // Example: knock 2 at cover 0.5 gives 1.0; knock 4 at full cover is capped at 1.5.
        return Math.min(MOST_SHOVE, knock * cover(reach, height));
    }

    /**
     * The share of a body a blow may take. Below scale 1.2 it is all of it; above, at least
     * {@code 1 / sqrt(scale)}, or more where the reach covers more of the body's width.
     */
    public static double corpseShare(double scale, double reach, double across) {
        // NaN, infinite or sub-1.2 scales all take the whole body.
        if (!(scale >= 1.2) || !Double.isFinite(scale)) return 1;
        // Scale 4 gives a floor of 0.5. With across 4, reach 1 covers 0.25, so the floor of 0.5
        // wins; reach 3 covers 0.75 and wins instead.
        double least = 1 / Math.sqrt(scale);
        double takenIn = across > 1e-6 && Double.isFinite(across)
                ? Math.min(1, Math.max(0, reach) / across)
                : 1;
        return Math.max(least, takenIn);
    }

    /**
     * How much easier a body is to wreck than the baseline {@link #DEFAULT_LIMB_EASE};
     * {@code 1.0} when the ease is unknown or not positive.
     */
    public static double wreckEase(double ease) {
        // Example: an ease of 0.04 gives 2.0.
        return Double.isFinite(ease) && ease > 0 ? ease / DEFAULT_LIMB_EASE : 1;
    }

    /**
     * Gore scaling for a grown body: the square root of its scale, capped at {@link #MOST_GORE}.
     * Shrinking never lowers it below {@code 1}.
     */
    public static double goreScale(double scale) {
        if (!(scale > 1) || !Double.isFinite(scale)) return 1;
        // Scale 4 gives 2; scale 16 would give 4 but is capped at 3.
        return Math.min(MOST_GORE, Math.sqrt(scale));
    }

    /**
     * The force a struck limb takes, rising with the damage's share of the body's max health,
     * between {@link #LEAST_WOUND} and {@link #MOST_WOUND}; {@code 0} for no damage.
     */
    public static double woundForce(double damage, double maxHealth) {
        if (!(damage > 0) || !Double.isFinite(damage)) return 0;
        // A NaN, infinite or sub-1 max health counts as 1.
        double share = damage / Math.max(1, Double.isFinite(maxHealth) ? maxHealth : 1);
        // With max health 20, damage 2 gives 0.6+7*0.1 = 1.3, and damage 4 reaches the 2.0 cap.
        return Math.min(MOST_WOUND, LEAST_WOUND + 7.0 * share);
    }

    /**
     * How many gore chips a strike leaves behind: the usual count scaled by {@link #goreScale}.
     */
    public static int woundChips(int usual, double scale) {
        // A negative count counts as 0; 5 chips at scale 4 round to 10.
        return (int) Math.round(Math.max(0, usual) * goreScale(scale));
    }

    /**
     * Where a strike lands, as health. At most {@link #MOST_REGIONS} regions whose blow is at least
     * {@link #OWN_BLOW_SHARE} of the strongest are struck; what the others would have taken is added
     * to the strongest.
     */
    public static List<RegionBlow> struck(List<RegionBlow> blows, double maxHealth) {
        List<RegionBlow> out = new ArrayList<>();
        // An empty input gives an empty list, before element 0 is read.
        if (blows.isEmpty()) return out;
        // Assumes the blows are sorted strongest first, as blows() returns them. With a positive
        // top, the first entry always qualifies.
        double top = blows.get(0).health();
        double rest = 0;
        for (RegionBlow b : blows) {
            // Once three regions are taken, later blows go to rest however strong they are, just
            // like blows below the share.
            if (out.size() < MOST_REGIONS && b.health() >= top * OWN_BLOW_SHARE) {
                out.add(new RegionBlow(b.region(), b.health() * maxHealth, b.wreck(), b.near(), b.nearest()));
            } else {
                rest += b.health() * maxHealth;
            }
        }
        RegionBlow first = out.get(0);
        // Moving the rest onto the first region keeps the total health intact. Example: shares
        // 0.5, 0.2, 0.05 and 0.04 at maxHealth 20 keep 10 and 4, and the last two (1.0+0.8) raise
        // the first to 11.8.
        out.set(0, new RegionBlow(first.region(), first.health() + rest, first.wreck(), first.near(), first.nearest()));
        return out;
    }
}
