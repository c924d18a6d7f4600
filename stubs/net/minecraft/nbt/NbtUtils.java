/*
 * Stand-in for the host's net.minecraft.nbt.NbtUtils: only the members the mod calls.
 */
package net.minecraft.nbt;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NbtUtils {
    public static Tag createUUID(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new ValueTag(Tag.TAG_INT_ARRAY, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof ValueTag v) || !(v.value instanceof int[] a) || a.length != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + tag);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** Only the block is kept: the stand-in's block states carry no properties of their own. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        return tag;
    }

    /**
     * The lookup argument is ignored and the name is looked up in BuiltInRegistries.BLOCK. The
     * host resolves the name through the lookup it is given and also applies the Properties
     * compound.
     */
    public static BlockState readBlockState(HolderLookup<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        return (block == null ? Blocks.AIR : block).defaultBlockState();
    }
}
