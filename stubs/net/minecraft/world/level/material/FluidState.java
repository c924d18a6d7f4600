/*
 * Stand-in for the host's net.minecraft.world.level.material.FluidState: the fluid in a block, none, water or lava, only the members the mod calls. It is in the fluid tag of its own name (minecraft:water, minecraft:lava).
 */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null), WATER = new FluidState("water"), LAVA = new FluidState("lava");
    private final String kind;

    private FluidState(String kind) { this.kind = kind; }
    public boolean isEmpty() { return kind == null; }
    public boolean isSource() { return kind != null; }
    public boolean is(TagKey<Fluid> tag) { return kind != null && tag.location().equals(ResourceLocation.withDefaultNamespace(kind)); }
    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }
    /** Still fluid: the stand-in's fluids do not flow. */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return Vec3.ZERO; }
    public BlockState createLegacyBlock() { return (this == WATER ? Blocks.WATER : this == LAVA ? Blocks.LAVA : Blocks.AIR).defaultBlockState(); }
    public float getOwnHeight() { return isEmpty() ? 0F : 8F / 9F; }
    @Override public String toString() { return "FluidState{" + kind + "}"; }
}
