/*
 * Names the roles an entity can have in a creature's body, and maps each one to a combat body
 * region, a display color and label, and a lowercase stored id that byId reads back.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * What part of a creature an entity is.
 */
public enum PartRole {
    HEAD,
    TORSO,
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG,
    TAIL,
    WING,
    ATTACHED,
    IGNORE;

    /**
     * The body region this part counts as, or <code>null</code> for an
     * attached or ignored part.
     */
    @Nullable
    public BodyRegion region() {
        return switch (this) {
            case HEAD -> BodyRegion.HEAD;
            // Tails and wings take damage as torso.
            case TORSO, TAIL, WING -> BodyRegion.TORSO;
            case LEFT_ARM -> BodyRegion.LEFT_ARM;
            case RIGHT_ARM -> BodyRegion.RIGHT_ARM;
            case LEFT_LEG -> BodyRegion.LEFT_LEG;
            case RIGHT_LEG -> BodyRegion.RIGHT_LEG;
            // An attached or ignored part has no region, so callers must handle null.
            case ATTACHED, IGNORE -> null;
        };
    }

    public boolean isArm() { return this == LEFT_ARM || this == RIGHT_ARM; }

    public boolean isLeg() { return this == LEFT_LEG || this == RIGHT_LEG; }

    /**
     * Tails and wings are not limbs.
     */
    public boolean isLimb() { return isArm() || isLeg(); }

    /** The role reflected left-to-right. */
    public PartRole mirrored() {
        // Roles with no side (head, torso, tail, wing, attached, ignore) are returned unchanged.
        return switch (this) {
            case LEFT_ARM -> RIGHT_ARM;
            case RIGHT_ARM -> LEFT_ARM;
            case LEFT_LEG -> RIGHT_LEG;
            case RIGHT_LEG -> LEFT_LEG;
            default -> this;
        };
    }

    /** The part's display color, as ARGB. */
    public int color() {
        return switch (this) {
            case HEAD -> 0xFFFFD84A;
            case TORSO -> 0xFFE05050;
            case LEFT_ARM -> 0xFF4AA8FF;
            case RIGHT_ARM -> 0xFF2A5BD8;
            case LEFT_LEG -> 0xFF5BDB6A;
            case RIGHT_LEG -> 0xFF1F9A3A;
            case TAIL -> 0xFFC07BFF;
            case WING -> 0xFF4AE0E0;
            case ATTACHED -> 0xFFB0B0B0;
            case IGNORE -> 0xFF505050;
        };
    }

    /** The part's name for display. */
    public String label() { return name().toLowerCase(Locale.ROOT).replace('_', ' '); }

    /** The part's stored id. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** The part with the given id, ignoring case and surrounding spaces. */
    @Nullable
    public static PartRole byId(@Nullable String id) {
        // A null id gives null.
        if (id == null) return null;
        for (PartRole role : values()) {
            // Ids are the lowercase enum names, so " Left_Arm " finds LEFT_ARM; a display label
            // such as "left arm" has a space instead of an underscore and finds nothing, which
            // returns null.
            if (role.id().equals(id.trim().toLowerCase(Locale.ROOT))) return role;
        }
        return null;
    }
}
