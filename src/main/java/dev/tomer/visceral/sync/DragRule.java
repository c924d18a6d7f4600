/*
 * Turns a drag setting into a yes-or-no decision, with whether the dragger may hurt the owner as
 * its only input.
 */
package dev.tomer.visceral.sync;

/**
 * Who is allowed to drag someone else's body.
 */
public enum DragRule {
    /** Anyone may drag. */
    ANYONE,
    /** Only someone who may hurt the body's owner. */
    PVP,
    /** Nobody may drag. */
    OFF;

    /** Whether a drag is allowed, given whether the dragger may hurt the owner. */
    public boolean allows(boolean mayHurt) {
        return switch (this) {
            case ANYONE -> true;
            case PVP -> mayHurt;
            case OFF -> false;
        };
    }

    /** Out-of-range values fall back to {@link #ANYONE}. */
    public static DragRule byOrdinal(int i) {
        var all = values();
        // Negative or too-large ordinals, such as 3, give ANYONE.
        return i >= 0 && i < all.length ? all[i] : ANYONE;
    }
}
