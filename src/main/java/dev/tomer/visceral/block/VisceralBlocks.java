/*
 * Declares visceral's blocks and the block entity type of the hand-carved pumpkin through deferred
 * registers. register must run once to attach both registers, blocks first.
 */
package dev.tomer.visceral.block;

import dev.tomer.visceral.platform.registry.DeferredRegister;
import dev.tomer.visceral.platform.registry.RegistryObject;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Visceral's own blocks and block entity types. */
public final class VisceralBlocks {

    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "visceral");

    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "visceral");

    /** The hand-carved pumpkin — see {@link CarvedPumpkinBlock}. */
    public static final RegistryObject<CarvedPumpkinBlock> HAND_CARVED_PUMPKIN =
            BLOCKS.register("hand_carved_pumpkin", () -> new CarvedPumpkinBlock(BlockBehaviour.Properties.ofFullCopy(
                            Blocks.CARVED_PUMPKIN)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(CarvedPumpkinBlock.LIT) ? 15 : 0)));

    /** Quicksand: unbreakable, drops nothing, neither suffocates nor blocks the view. */
    public static final RegistryObject<QuicksandBlock> QUICKSAND =
            BLOCKS.register("quicksand", () -> new QuicksandBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SAND)
                    .strength(-1.0F, 3600000.0F)
                    .noLootTable()
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false)
                    .randomTicks()));

    /**
     * The supplier calls HAND_CARVED_PUMPKIN.get(), so it only works once the block is registered.
     * build(null) passes no data fixer type.
     */
    public static final RegistryObject<BlockEntityType<CarvedPumpkinBlockEntity>> CARVED_PUMPKIN_ENTITY =
            BLOCK_ENTITIES.register("hand_carved_pumpkin", () -> BlockEntityType.Builder.of(
                            CarvedPumpkinBlockEntity::new, HAND_CARVED_PUMPKIN.get())
                    .build(null));

    private VisceralBlocks() {}

    public static void register() {
        // Blocks go first because the block entity type's supplier needs the pumpkin block.
        BLOCKS.register();
        BLOCK_ENTITIES.register();
    }
}
