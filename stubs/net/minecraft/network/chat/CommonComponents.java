/*
 * Stand-in for the host's net.minecraft.network.chat.CommonComponents: only the members the mod calls.
 */
package net.minecraft.network.chat;

public class CommonComponents {
}
