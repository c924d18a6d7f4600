/*
 * Maps some liquids to body forms, each bundling a skin, a table of incoming-damage multipliers
 * and six scalar values. Lookups run from a liquid through of, from a stored id through byId, or
 * from an ordinal through byOrdinal. The static predicates hard, flesh and massOf accept null, so
 * callers can pass a body with no form.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.material.DamageKind;

import javax.annotation.Nullable;

/**
 * Body forms granted by a liquid, each with a skin, per-damage-kind multipliers and movement
 * and combat scalars.
 */
public enum MaterialForm {

    /**
     * The float array lists multipliers in DamageKind ordinal order. The six trailing numbers fill
     * speed, gravity, swim, knockback, attack and mass, in that order.
     */
    IRON(Liquid.IRON, "iron_form", "iron", 0.88f,
            new float[]{0.3f, 0.4f, 0.4f, 0.55f, 0.6f, 0.75f, 1.25f},
            -0.15, 0.4, -0.6, 0.6, 2.0, 2.6),

    DIAMOND(Liquid.DIAMOND, "diamond_form", "diamond", 0.80f,
            new float[]{0.15f, 0.25f, 0.25f, 0.45f, 0.5f, 0.5f, 0.4f},
            -0.08, 0.25, -0.5, 0.5, 3.0, 2.2),

    STONE(Liquid.STONE, "stone_form", "stone", 0.90f,
            new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f},
            -0.20, 0.5, -0.75, 0.8, 1.5, 3.0),

    SAND(Liquid.SAND, "sand_form", "sand", 0.92f,
            new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f},
            0.10, 0.0, -0.35, 0.0, 0.5, 1.0),

    /**
     * Gives the skin an alpha of 0 and sets every scalar to zero except mass 1.0, which matches
     * massOf for no form; flesh treats it the same as having no form.
     */
    CARNIVORE(Liquid.CARNIVORE, "carnivore_form", "carnivore", 0.0f,
            new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f},
            0.0, 0.0, 0.0, 0.0, 0.0, 1.0);

    /**
     * Each form's liquid differs, and of returns the first form whose liquid matches.
     */
    public final Liquid liquid;
    /** Stable key, resolved back to the form by {@link #byId}. */
    public final String id;

    /** Skin key for the re-skinned body. */
    public final String skin;
    /** Alpha of that skin. */
    public final float skinAlpha;

    /** Incoming damage multiplier, indexed by {@link DamageKind} ordinal. */
    private final float[] taken;
    public final double speed;
    public final double gravity;
    public final double swim;
    public final double knockback;
    public final double attack;
    public final double mass;

    MaterialForm(Liquid liquid, String id, String skin, float skinAlpha, float[] taken, double speed, double gravity, double swim, double knockback, double attack, double mass) {
        this.liquid = liquid;
        this.id = id;
        this.skin = skin;
        this.skinAlpha = skinAlpha;
        this.taken = taken;
        this.speed = speed;
        this.gravity = gravity;
        this.swim = swim;
        this.knockback = knockback;
        this.attack = attack;
        this.mass = mass;
    }

    /** Iron, diamond and stone. */
    public static boolean hard(@Nullable MaterialForm f) {
        return f == IRON || f == DIAMOND || f == STONE;
    }

    /** No form at all, or the carnivore form, still counts as flesh. */
    public static boolean flesh(@Nullable MaterialForm f) {
        return f == null || f == CARNIVORE;
    }

    /** Mass of the form; 1.0 without one. */
    public static double massOf(@Nullable MaterialForm f) {
        return f == null ? 1.0 : f.mass;
    }

    /** Incoming damage multiplier for a kind; 1.0 for no kind. */
    public float taken(@Nullable DamageKind kind) {
        // Each array has seven entries, so the kind passed in must have an ordinal below seven.
        return kind == null ? 1.0f : taken[kind.ordinal()];
    }

    /** The form granted by a liquid, or null. */
    @Nullable
    public static MaterialForm of(Liquid liquid) {
        for (MaterialForm f : values()) {
            if (f.liquid == liquid) return f;
        }
        return null;
    }

    /** Form at an ordinal; null when out of range. */
    @Nullable
    public static MaterialForm byOrdinal(int i) {
        MaterialForm[] all = values();
        // Unlike Liquid.byOrdinal, this returns null instead of clamping, so 5 and -1 both give
        // null.
        return i < 0 || i >= all.length ? null : all[i];
    }

    /** Form with this id; null for an unknown id. */
    @Nullable
    public static MaterialForm byId(String id) {
        for (MaterialForm f : values()) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }
}
