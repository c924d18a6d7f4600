/*
 * Stand-in for the host's net.minecraft.tags.TagKey: only the members the mod calls.
 */
package net.minecraft.tags;

public class TagKey {
}
