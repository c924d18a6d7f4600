/*
 * Stand-in for the host's net.minecraft.util.FormattedCharSequence: one line of text laid out for drawing.
 */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** The line's characters; the stand-in keeps them whole. */
    String text();

    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
