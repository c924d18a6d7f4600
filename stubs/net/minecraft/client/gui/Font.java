/*
 * Stand-in for the host's net.minecraft.client.gui.Font: only the members the mod calls.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures and wraps text. The stand-in loads no glyphs: every character is 6 pixels wide. */
public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }
    public int width(Component text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(text.text()); }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) { return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / CHAR_WIDTH))); }

    /** The text broken into lines at spaces, each fitting in the width where a word allows. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && width(line + " " + word) > maxWidth) {
                    lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }
}
