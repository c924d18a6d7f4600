/*
 * Stand-in for the host's net.minecraft.util.datafix.fixes.References: the kinds of data the fixer upgrades, only
 * those the mod names.
 */
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public class References {
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";
}
