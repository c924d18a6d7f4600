/*
 * Stand-in for the host's net.minecraft.world.item.UseAnim: how a held item is shown while in use.
 */
package net.minecraft.world.item;

public enum UseAnim {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH
}
