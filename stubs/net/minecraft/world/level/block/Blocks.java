/*
 * Stand-in for the host's net.minecraft.world.level.block.Blocks: the blocks the mod names, registered by id, with
 * their sounds and strengths as in the host.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.FluidState;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().sound(SoundType.CALCITE).strength(0.75F)));
    /**
     * Dripstone block, and nether wart block below, keep the default stone sound here, while the
     * host gives each its own sound; no block here sets a map color.
     */
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(Properties.of().strength(1.5F, 1.0F)));
    public static final Block CLAY = register("clay", new Block(Properties.of().sound(SoundType.GRAVEL).strength(0.6F)));
    public static final Block SAND = register("sand", new Block(Properties.of().sound(SoundType.SAND).strength(0.5F)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().sound(SoundType.SOUL_SAND).strength(0.5F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().sound(SoundType.SOUL_SOIL).strength(0.5F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().sound(SoundType.SNOW).strength(0.2F)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().sound(SoundType.GLASS).strength(0.5F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5F).lightLevel(s -> 3)));
    public static final Block BONE_BLOCK = register("bone_block", new Block(Properties.of().sound(SoundType.BONE_BLOCK).strength(2.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().sound(SoundType.METAL).strength(5.0F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Properties.of().sound(SoundType.METAL).strength(5.0F, 6.0F)));
    public static final Block GLASS = register("glass", new Block(Properties.of().sound(SoundType.GLASS).strength(0.3F).noOcclusion()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().sound(SoundType.GLASS).strength(0.3F).noOcclusion()));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().sound(SoundType.WOOD).strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().sound(SoundType.WOOD).strength(2.0F, 3.0F)));
    /**
     * Slab, log, vine and carved pumpkin are plain blocks here with no state properties, unlike
     * the host's slab type or log axis.
     */
    public static final Block OAK_SLAB = register("oak_slab", new Block(Properties.of().sound(SoundType.WOOD).strength(2.0F, 3.0F)));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().sound(SoundType.WOOD).strength(1.0F)));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new Block(Properties.of().sound(SoundType.WOOD).strength(1.0F)));
    public static final Block VINE = register("vine", new Block(Properties.of().sound(SoundType.GRASS).strength(0.2F).noCollission().replaceable()));
    public static final Block BROWN_WOOL = register("brown_wool", new Block(Properties.of().sound(SoundType.WOOL).strength(0.8F)));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", new Block(Properties.of().strength(1.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().sound(SoundType.METAL).strength(5.0F, 6.0F)));
    /**
     * Water and lava have destroy time and resistance 0, a loot table and the stone sound here,
     * where the host gives them strength 100, no loot table and an empty sound.
     */
    public static final Block WATER = register("water", new LiquidBlock(liquid(FluidState.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(liquid(FluidState.LAVA).lightLevel(s -> 15)));

    static {
        // The block items are registered once every block is, whichever of the two is touched first.
        try { Class.forName("net.minecraft.world.item.Items", true, Blocks.class.getClassLoader()); }
        catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block); }

    private static Properties liquid(FluidState fluid) { Properties p = Properties.of().liquid(); p.fluid = fluid; return p; }
}
