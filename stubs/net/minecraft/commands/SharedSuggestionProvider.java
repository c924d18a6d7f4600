/*
 * Stand-in for the host's net.minecraft.commands.SharedSuggestionProvider: only the members the mod calls.
 */
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
