/*
 * The sand whip as an item: a kit weapon that SandKit forms and strips, one to a stack.
 */
package dev.tomer.visceral.item;

import net.minecraft.world.item.Item;

/**
 * A whip of sand, one of the kit weapons of {@link dev.tomer.visceral.chem.SandKit}.
 */
public final class SandWhipItem extends Item {

    public SandWhipItem(Item.Properties props) { super(props.stacksTo(1)); }
}
