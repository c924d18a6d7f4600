/*
 * Stand-in for the host's net.minecraft.network.chat.Component: only the members the mod calls.
 */
package net.minecraft.network.chat;

public class Component {
}
