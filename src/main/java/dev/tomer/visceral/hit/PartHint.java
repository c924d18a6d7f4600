/*
 * Lists the aim hints a melee attack may carry, sent as their ordinal ids.
 */
package dev.tomer.visceral.hit;

/**
 * Which part of a mob a melee swing aimed at, sent along with the attack.
 */
public enum PartHint {
    /** No aim. */
    NONE,
    HEAD,
    /** The torso. */
    TORSO,
    /** A blow to an arm, wherever on it. */
    ARM,
    /** A blow to a leg, wherever on it. */
    LEG,
    /** A blow to the body generally. */
    BODY;

    /** Whether this hint rules out a head hit: true for everything but NONE and HEAD. */
    public boolean excludesHead() {
        return this == BODY || this == TORSO || this == ARM || this == LEG;
    }

    public static PartHint byId(int id) {
        PartHint[] values = values();
        // Ids are ordinal positions, so reordering the constants changes what each id means; any
        // id outside the range reads as NONE.
        return id >= 0 && id < values.length ? values[id] : NONE;
    }
}
