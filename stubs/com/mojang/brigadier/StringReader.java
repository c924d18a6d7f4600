/*
 * Stand-in for the host's com.mojang.brigadier.StringReader: a cursor over a command line.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        // Parses the whole word, so 1e5 or NaN pass here; the library reads only digits, dots and
        // minus signs.
        String s = readUnquotedString();
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(s.isEmpty() ? "Expected double" : "Invalid double '" + s + "'", string, start);
        }
    }
}
