/*
 * The sand hammer as an item. SandHammer forms it in its owner's main hand with the damage on the
 * stack's own modifiers and strips it wherever else it turns up, so the item itself only stays in
 * one piece.
 */
package dev.tomer.visceral.item;

import net.minecraft.world.item.Item;

/**
 * A hammer of sand, made and kept by {@link dev.tomer.visceral.chem.SandHammer}.
 */
public final class SandHammerItem extends Item {

    public SandHammerItem(Item.Properties props) { super(props.stacksTo(1)); }
}
