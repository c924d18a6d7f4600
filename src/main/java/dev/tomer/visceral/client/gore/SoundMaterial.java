/*
 * Collapses a gore material into a small set of sound materials, then maps each one to sound keys
 * for wounds, landings, gib pieces and body bursts, and to the GibMaterial used for piece flight.
 * Callers convert once with of and pass the result to the other static lookups. A null key means
 * no sound plays.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.physics.GibMaterial;

/** Sound-relevant subset of GoreMaterial. */
public enum SoundMaterial {
    FLESH, BONE, METAL, GOO, ASH, ICE, SNOW, NONE, STONE;

    /**
     * Specific ids are checked before the kind switch, so ice, diamond_form, snow and stone_form
     * materials get their own sound whatever their kind. A null material falls back to FLESH.
     */
    public static SoundMaterial of(GoreMaterial g) {
        if (g == null) return FLESH;
        if (g == GoreMaterial.ICE || "ice".equals(g.id())) return ICE;
        if ("diamond_form".equals(g.id())) return ICE;
        if ("snow".equals(g.id())) return SNOW;
        if ("stone_form".equals(g.id())) return STONE;
        return switch (g.kind()) {
            case BLOOD, ENDER -> FLESH;
            case BONE -> BONE;
            case METAL -> METAL;
            case GOO -> GOO;
            case ASH -> ASH;
            case NONE -> NONE;
        };
    }

    /** Wound sound key for a hit; the weapon's sound sets the character, null when silent. */
    public static String wound(SoundMaterial m, WeaponWounds.Sound shape, boolean projectile) {
        // The hit is silent for NONE, or for a melee hit with a silent weapon. A projectile still
        // reaches the switch, so FLESH with shape NONE and projectile true gives wound.pierce.
        if (m == NONE || shape == WeaponWounds.Sound.NONE && !projectile) return null;
        return switch (m) {
            case FLESH -> projectile && shape == WeaponWounds.Sound.NONE ? "wound.pierce" : 
                switch (shape) { case SLICE -> "wound.slice"; case CHOP -> "wound.chop";
                                 case CRUNCH -> "wound.crunch"; default -> "wound.pierce"; };
            // Only a crunching weapon changes the bone sound; every other shape gives wound.bone.
            case BONE -> shape == WeaponWounds.Sound.CRUNCH ? "wound.crunch" : "wound.bone";
            case STONE -> "body.burst_stone";
            case METAL -> "wound.metal";
            case GOO -> "wound.goo";
            case ASH -> "wound.ash";
            case ICE -> "wound.ice";
            case SNOW -> "wound.snow";
            case NONE -> null;
        };
    }

    /**
     * An extra wet layer plays only for flesh hit by SLICE or CHOP; every other pair gets null,
     * meaning no layer.
     */
    public static String wetLayer(SoundMaterial m, WeaponWounds.Sound shape) {
        return m == FLESH && (shape == WeaponWounds.Sound.SLICE || shape == WeaponWounds.Sound.CHOP)
               ? "wound.wet" : null;
    }

    public static String landing(SoundMaterial m) {
        return switch (m) {
            case FLESH -> "body.thud";
            case BONE -> "body.rattle";
            case METAL -> "body.clang";
            default -> "body.thud";
        };
    }

    public static String gib(SoundMaterial m) {
        return switch (m) {
            case FLESH, GOO -> "gib.splat";
            case BONE, SNOW -> "gib.clatter";
            case METAL -> "gib.clink";
            case ASH, STONE -> "gib.stone";
            case ICE -> "gib.ice";
            case NONE -> null;
        };
    }

    /**
     * FLESH and GOO fall through to the default body.burst.
     */
    public static String burst(SoundMaterial m) {
        return switch (m) {
            case BONE, SNOW -> "body.crack";
            case METAL -> "body.burst_metal";
            case ASH, STONE, ICE, NONE -> "body.burst_stone";
            default -> "body.burst";
        };
    }

    /** Piece flight reuses the GibMaterial params by material. */
    public static double[] gibBounce(SoundMaterial m) { return gibMaterial(m).params(); }

    public static GibMaterial gibMaterial(SoundMaterial m) {
        return switch (m) {
            case FLESH -> GibMaterial.FLESH;
            case BONE -> GibMaterial.BONE;
            case METAL -> GibMaterial.METAL;
            case GOO -> GibMaterial.GOO;
            // ASH and STONE pieces share the ASH flight parameters.
            case ASH, STONE -> GibMaterial.ASH;
            case ICE -> GibMaterial.ICE;
            case SNOW -> GibMaterial.SNOW;
            case NONE -> GibMaterial.CHUNK;
        };
    }
}
