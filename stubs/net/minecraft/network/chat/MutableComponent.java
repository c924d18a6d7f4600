/*
 * Stand-in for the host's net.minecraft.network.chat.MutableComponent: a text with its style and the texts after it, only the members the mod calls.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }
    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String s) { return append(Component.literal(s)); }
    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }
    /**
     * Only colours and RESET take effect in this stub; Minecraft also applies bold, italic and the
     * other formats.
     */
    public MutableComponent withStyle(ChatFormatting... formats) { for (ChatFormatting f : formats) style = style.applyFormat(f); return this; }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) { return o instanceof MutableComponent c && c.contents.equals(contents) && c.siblings.equals(siblings) && c.style.equals(style); }
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
    /**
     * Gives the plain string, unlike Minecraft, whose toString also lists style and siblings.
     */
    @Override public String toString() { return getString(); }
}
