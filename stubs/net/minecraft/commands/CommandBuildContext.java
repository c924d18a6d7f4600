/*
 * Stand-in for the host's net.minecraft.commands.CommandBuildContext: only the members the mod calls.
 */
package net.minecraft.commands;

public class CommandBuildContext {
}
