/*
 * Stand-in for the host's net.minecraft.world.level.block.state.BlockState: a block with its property values, only
 * the members the mod calls. Two states of one block with equal values are equal; the rest is read from the block.
 */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Map.copyOf(values); }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }
    public boolean isAir() { return block.properties().air; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + this);
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        if (!block.getStateDefinition().getProperties().contains(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> m = new HashMap<>(values);
        // Any value is stored as given; the host rejects a value the property does not allow and
        // returns one shared object per state, not a new one.
        m.put(p, v);
        return new BlockState(block, m);
    }

    public FluidState getFluidState() { return block.properties().fluid; }
    public SoundType getSoundType() { return block.properties().sound; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime; }
    public boolean isSolid() { return block.properties().solid; }
    public boolean blocksMotion() { return block.properties().solid; }
    public boolean liquid() { return !block.properties().fluid.isEmpty(); }
    public int getLightEmission() { return block.properties().light.applyAsInt(this); }
    /**
     * The shape is a full cube or nothing, by the solid flag; the host asks the block, so slabs,
     * stairs and panes get partial shapes.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.properties().solid ? Shapes.block() : Shapes.empty(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.properties().hasCollision ? getShape(level, pos) : Shapes.empty(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(level, pos); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.properties().hasCollision && block.properties().solid; }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return block.properties().suffocating.test(this, level, pos); }

    public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) { return getSoundType(); }
    public float getFriction(BlockGetter level, BlockPos pos, Entity entity) { return block.properties().friction; }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.properties().mapColor; }
    /**
     * Every non-air block reports a model, liquids included, whereas the host renders liquids as
     * invisible here.
     */
    public RenderShape getRenderShape() { return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    public boolean canOcclude() { return block.properties().occlusion && block.properties().solid; }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude(); }
    /**
     * Any face counts as sturdy when the collision shape is a full block; the host tests that
     * face's shape.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return isCollisionShapeFullBlock(level, pos); }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public boolean hasOffsetFunction() { return false; }
    public boolean isBurning(BlockGetter level, BlockPos pos) { return getFluidState().is(FluidTags.LAVA) || block instanceof BaseFireBlock || is(BlockTags.FIRE); }
    /** The experience and other extras a broken block gives; the stand-in's blocks give none. */
    public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {}

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (values.isEmpty() ? "" : values); }
}
