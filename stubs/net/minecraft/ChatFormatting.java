/*
 * Stand-in for the host's net.minecraft.ChatFormatting: the formatting codes the mod names, with their colours.
 */
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY('8', 0x555555), GRAY('7', 0xAAAAAA), GOLD('6', 0xFFAA00), AQUA('b', 0x55FFFF), RED('c', 0xFF5555), RESET('r', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) { this.code = code; this.color = color; }
    public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
    @Override public String toString() { return "\u00a7" + code; }
}
