/*
 * Stand-in for the host's com.mojang.brigadier.context.StringRange: a span of the command line.
 */
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public String get(String string) { return string.substring(start, end); }
}
