/*
 * Stand-in for the host's net.minecraft.network.chat.Style: a text's colour, only the members the mod calls.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color) {
    public static final Style EMPTY = new Style(null);

    public Style withColor(int rgb) { return new Style(rgb); }
    public Style withColor(ChatFormatting format) { return format.isColor() ? new Style(format.getColor()) : this; }
    public Style applyFormat(ChatFormatting format) { return format == ChatFormatting.RESET ? EMPTY : withColor(format); }
}
