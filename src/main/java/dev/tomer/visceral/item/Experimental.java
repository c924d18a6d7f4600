/*
 * Marks a fixed set of Liquid constants as experimental by identity comparison, and builds the
 * gold tooltip line shown alongside them.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.chem.Liquid;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Marks the liquids that count as experimental and provides the
 * matching tooltip line.
 */
public final class Experimental {
    private Experimental() {}

    public static boolean is(@Nullable Liquid liquid) {
        // Any liquid outside these eight returns false, and so does null, since it matches none of
        // them.
        return liquid == Liquid.HERO
                || liquid == Liquid.IRON
                || liquid == Liquid.STONE
                || liquid == Liquid.SAND
                || liquid == Liquid.GROWTH
                || liquid == Liquid.SHRINK
                || liquid == Liquid.PERMANENCE
                || liquid == Liquid.CARNIVORE;
    }

    /** "Experimental" in gold, for finishing tooltip and screen lines. */
    public static Component line() {
        return Component.translatable("item.visceral.experimental").withStyle(ChatFormatting.GOLD);
    }
}
