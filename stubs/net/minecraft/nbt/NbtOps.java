/*
 * Stand-in for the host's net.minecraft.nbt.NbtOps: marks data as named binary tags for the data fixer.
 */
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}
}
