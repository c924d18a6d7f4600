/*
 * Stand-in for the host's net.minecraftforge.common.capabilities.ForgeCapabilities: only the members
 * the mod calls.
 */
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    /** An inventory's slots, offered by what holds items. */
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("item_handler");
}
