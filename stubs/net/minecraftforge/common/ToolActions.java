/*
 * Stand-in for the host's net.minecraftforge.common.ToolActions: only the members the mod calls.
 */
package net.minecraftforge.common;

public class ToolActions {
    /** A shield's: blocking attacks. */
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");
    /** Shears': carving a pumpkin. */
    public static final ToolAction SHEARS_CARVE = ToolAction.get("shears_carve");
}
