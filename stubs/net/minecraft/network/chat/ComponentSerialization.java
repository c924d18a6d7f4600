/*
 * Stand-in for the host's net.minecraft.network.chat.ComponentSerialization: only the members the mod calls.
 */
package net.minecraft.network.chat;

public class ComponentSerialization {
}
