/*
 * Stand-in for the host's net.minecraftforge.common.ToolActions: only the members the mod calls.
 */
package net.minecraftforge.common;

public class ToolActions {
}
