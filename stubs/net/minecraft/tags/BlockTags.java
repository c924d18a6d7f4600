/*
 * Stand-in for the host's net.minecraft.tags.BlockTags: only the members the mod calls.
 */
package net.minecraft.tags;

public class BlockTags {
}
