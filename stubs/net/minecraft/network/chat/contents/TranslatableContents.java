/*
 * Stand-in for the host's net.minecraft.network.chat.contents.TranslatableContents: only the members the mod calls.
 */
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
