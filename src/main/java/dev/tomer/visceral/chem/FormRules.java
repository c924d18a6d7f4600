/*
 * Pure decision rules for hardened material forms, with no state of their own. kind maps a Blow's
 * flags and hit kind onto a DamageKind, and taken feeds that kind to the form's own multiplier.
 * Sand follows a separate chain: sand picks a verdict, vitrifies or hotWord decide whether a blow
 * is hot, heatCounts spaces out repeated heat per source, and grains and voxels turn each counted
 * strike into an amount of sand changed.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * How a material form answers being hit: the damage kind a blow counts as,
 * what sand does under a blow, whether a blow is hot, and how heat on sand is
 * counted.
 */
public final class FormRules {
    private FormRules() {}

    /**
     * What hit the body.
     *
     * @param absolute   damage that ignores the form entirely.
     * @param unhardened the body does not take the blow as its form.
     */
    public record Blow(boolean absolute, boolean unhardened, boolean fire, boolean explosion, boolean acid,
            @Nullable HitKind kind, WeaponType weapon) {}

    /** The kind the hit counts as, or {@code null} when the blow is absolute or the body unhardened. */
    @Nullable
    public static DamageKind kind(Blow b) {
        if (b.absolute() || b.unhardened()) return null;
        // Flags are checked in a fixed priority, so a blow that is both fire and explosion counts
        // as FIRE. Only after that does the hit kind decide, and a melee hit goes by its weapon: a
        // BLADE melee blow is CUT and an unlisted weapon is BLUNT. A missing hit kind also falls
        // back to BLUNT.
        if (b.fire()) return DamageKind.FIRE;
        if (b.explosion()) return DamageKind.BLAST;
        if (b.acid()) return DamageKind.ACID;
        HitKind k = b.kind();
        if (k == null) return DamageKind.BLUNT;
        return switch (k) {
            case EXPLOSION -> DamageKind.BLAST;
            case PROJECTILE, HITSCAN -> DamageKind.PIERCE;
            case MELEE -> switch (b.weapon()) {
                case BLADE -> DamageKind.CUT;
                case PIERCE -> DamageKind.PIERCE;
                case CHOP -> DamageKind.CHOP;
                default -> DamageKind.BLUNT;
            };
            default -> DamageKind.BLUNT;
        };
    }

    /** What the form lets through of {@code amount}. */
    public static float taken(MaterialForm form, Blow b, float amount) {
        // The whole amount is scaled by the form's factor for the derived kind. For an absolute or
        // unhardened blow that kind is null, and the form's own handling of null decides the
        // result.
        return amount * form.taken(kind(b));
    }

    /** What a blow on sand turns out to be. */
    public enum SandVerdict {THROUGH, VITRIFY, SCATTER}

    /**
     * A blow on sand: absolute damage passes through, heat vitrifies, and
     * everything else scatters the grains.
     */
    public static SandVerdict sand(boolean absolute, boolean heat) {
        if (absolute) return SandVerdict.THROUGH;
        return heat ? SandVerdict.VITRIFY : SandVerdict.SCATTER;
    }

    /** The sources of heat a blow may carry, as {@link #vitrifies} asks them. */
    public record Heat(boolean fireType, boolean lightning, boolean hotType, boolean directOnFire,
                       boolean attackerOnFire, boolean fireEnchant, boolean hotProjectile,
                       boolean hotItem) {
        public static final Heat NONE = new Heat(false, false, false, false, false, false, false, false);
    }

    /** Whether this blow carries any heat, enough to glass sand. */
    public static boolean vitrifies(Heat h) {
        // Any single source is enough, so only an all-false Heat such as NONE returns false.
        return h.fireType() || h.lightning() || h.hotType() || h.directOnFire()
                || h.attackerOnFire() || h.fireEnchant() || h.hotProjectile() || h.hotItem();
    }

    /**
     * Whether an id names fire. The id is split into whole words (see
     * {@link #words}); any cold word cancels the match, otherwise it is hot if
     * any word is a hot word. Syllables are never matched.
     */
    public static boolean hotWord(@Nullable String id) {
        // Word order does not matter, because a cold word returns false at once even after a hot
        // one. So rapid_fire and fire_rate are both cold, while flame_thrower is hot.
        if (id == null || id.isEmpty()) return false;
        boolean hot = false;
        for (String w : words(id)) {
            if (COLD_WORDS.contains(w)) return false;
            hot |= HOT_WORDS.contains(w);
        }
        return hot;
    }

    /** Whole words that make an id hot. */
    private static final Set<String> HOT_WORDS = Set.of("fire", "fireball", "flame", "flames", "flaming",
            "flamethrower", "burn", "burning", "incendiary", "ignite", "ignites", "ignited", "ignition", "blaze",
            "lava", "magma", "plasma", "thermite", "napalm", "inferno", "molten", "scorch", "scorching", "laser",
            "sear", "searing", "hellfire", "dragonfire");
    /** Whole words that cancel a hot match: rapid fire, cease fire, fire rate. */
    private static final Set<String> COLD_WORDS = Set.of("rapid", "cease", "resistant",
            "resistance", "proof", "fireproof", "extinguish", "extinguisher",
            "firework", "fireworks", "arm", "arms", "firearm", "firearms",
            "mode", "rate");

    /**
     * Splits an id into lowercase words, breaking at every character that is
     * not a letter or digit and where a lowercase letter is followed by an
     * uppercase one.
     */
    static List<String> words(String id) {
        List<String> out = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        char prev = 0;
        // Traced on FlameThrower_MK2: the uppercase T after a lowercase e closes flame, and the
        // underscore closes thrower. M, K and 2 stay together, because an uppercase letter after
        // an uppercase one never splits. The result is flame, thrower, mk2.
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                if (w.length() > 0) {
                    out.add(w.toString().toLowerCase(Locale.ROOT));
                    w.setLength(0);
                }
            } else {
                // The w.length() check keeps this branch from emitting an empty word. prev is
                // updated on every character, separators included, so a capital right after a
                // separator starts a word without splitting.
                if (Character.isUpperCase(c) && Character.isLowerCase(prev) && w.length() > 0) {
                    out.add(w.toString().toLowerCase(Locale.ROOT));
                    w.setLength(0);
                }
                w.append(c);
            }
            prev = c;
        }
        // The last word has no separator after it, so it is flushed here. An id made only of
        // separators yields an empty list.
        if (w.length() > 0) out.add(w.toString().toLowerCase(Locale.ROOT));
        return out;
    }

    public static final float SAND_BEAM_WEAKNESS = 1.5f;

    /** Game ticks between counted heat strikes, by source. */
    public static final int GROUND_HEAT_TICKS = 10;
    public static final int BLOW_HEAT_TICKS = 4;
    public static final int BEAM_HEAT_TICKS = 2;

    /** Where heat reaching sand comes from. */
    public enum HeatSource {GROUND, LAVA, BURNING, BLOW, BEAM}

    /**
     * How many grains a heat strike turns: one for ground, burning and beams,
     * three for lava, and for a blow a share of its amount plus its fire level,
     * between one and six.
     */
    public static int grains(HeatSource source, float amount, int fireLevel) {
        return switch (source) {
            case GROUND, BURNING -> 1;
            case LAVA -> 3;
            // Example: amount 10 with fire level 2 gives round(3.33) + 2 = 5, and amount 20 with
            // level 1 gives 7 + 1 = 8, capped at 6. A negative fire level counts as 0, and the
            // floor of one means even a tiny blow turns a grain.
            case BLOW -> Math.max(1, Math.min(6, Math.round(amount / 3.0f) + Math.max(0, fireLevel)));
            case BEAM -> 1;
        };
    }

    /** Grains to voxel units. */
    public static int voxels(int grains) {
        // Negative counts are treated as zero. The product is taken in double before rounding:
        // three grains give round(83.2) = 83, and six give round(166.4) = 166.
        return (int) Math.round(Math.max(0, grains) * 1664.0 / 60.0);
    }

    /** Harm dealt by heat: only a beam harms. */
    public static float heatHarm(boolean beam) {
        return beam ? SAND_BEAM_WEAKNESS : 0.0f;
    }

    /** Whether enough ticks have passed since the last strike from this source; a negative gap always counts. */
    public static boolean heatCounts(HeatSource source, long sinceLast) {
        // BEAM needs 2 ticks, BLOW needs 4, and GROUND, LAVA and BURNING share the 10-tick gap. A
        // BLOW strike 3 ticks after the last is ignored, while one at 4 ticks counts.
        if (sinceLast < 0) return true;
        return sinceLast >= (source == HeatSource.BEAM ? BEAM_HEAT_TICKS
                : source == HeatSource.BLOW ? BLOW_HEAT_TICKS : GROUND_HEAT_TICKS);
    }
}
