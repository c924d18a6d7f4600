/*
 * Stand-in for the host's net.minecraft.nbt.NbtOps: only the members the mod calls.
 */
package net.minecraft.nbt;

public class NbtOps {
}
