/*
 * Reads and clears fields of the movement input. Clearing only lasts until the input is next
 * refreshed.
 */
package dev.tomer.visceral.platform.client;

import net.minecraft.client.player.Input;

/** Input-state reads and edits. */
public final class Moves {
    private Moves() {}

    public static boolean jumping(Input in) {
        return in.jumping;
    }

    public static boolean shift(Input in) {
        return in.shiftKeyDown;
    }

    /** Swallows the jump input. */
    public static void noJump(Input in) {
        in.jumping = false;
    }

    /** Swallows the sneak input. */
    public static void noShift(Input in) {
        in.shiftKeyDown = false;
    }

    /** Swallows all walking input. */
    public static void noWalk(Input in) {
        // Clears all four directional flags. Jump and sneak stay untouched; use noJump and noShift
        // for those.
        in.up = false;
        in.down = false;
        in.left = false;
        in.right = false;
    }
}
