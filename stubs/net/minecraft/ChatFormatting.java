/*
 * Stand-in for the host's net.minecraft.ChatFormatting: only the members the mod calls.
 */
package net.minecraft;

public class ChatFormatting {
}
