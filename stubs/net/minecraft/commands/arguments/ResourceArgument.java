/*
 * Stand-in for the host's net.minecraft.commands.arguments.ResourceArgument: only the members the mod calls.
 */
package net.minecraft.commands.arguments;

public class ResourceArgument {
}
