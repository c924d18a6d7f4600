/*
 * Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntityType: the kind of a block entity; only the members the mod calls.
 */
package net.minecraft.world.level.block.entity;


import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory;

    private BlockEntityType(BlockEntitySupplier<? extends T> factory) { this.factory = factory; }

    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;

        private Builder(BlockEntitySupplier<? extends T> factory) { this.factory = factory; }
        /** The blocks it may sit in, and the data fixer type, are not used by the stand-in. */
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(factory); }
        public BlockEntityType<T> build(Object fixer) { return new BlockEntityType<>(factory); }
    }
}
