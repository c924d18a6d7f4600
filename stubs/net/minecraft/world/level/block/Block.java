/*
 * Stand-in for the host's net.minecraft.world.level.block.Block: one kind of block, only the members the mod calls.
 * A block's states are its default state with other property values; every state gets a number the first time it
 * is asked for one. The properties a state may set are those the block lists in createBlockStateDefinition.
 */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_KNOWN_SHAPE = 16, UPDATE_ALL = 3;
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();
    private BlockState defaultState = new BlockState(this, Map.of());
    private final StateDefinition<Block, BlockState> stateDefinition;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState defaultBlockState() { return defaultState; }
    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public static synchronized int getId(BlockState state) {
        if (state == null) return 0;
        // Numbers go out in the order states are first asked for, starting at 0, and null also
        // gives 0; in the host they are fixed when blocks register, and air's default state is 0.
        return IDS.computeIfAbsent(state, s -> { BY_ID.add(s); return BY_ID.size() - 1; });
    }
    public static synchronized BlockState stateById(int id) { return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState(); }

    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return !state.isAir() && properties.destroyTime >= 0; }
    @Override public Item asItem() { Item i = BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this)); return i == null ? net.minecraft.world.item.Items.AIR : i; }
    public String getDescriptionId() { ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this); return id == null ? "block.unregistered" : id.toLanguageKey("block"); }
    public float getExplosionResistance() { return properties.explosionResistance; }

    /** The stand-in has no loot tables: a block with a loot table drops itself as an item. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        Item item = state.getBlock().asItem();
        return state.getBlock().properties.lootTable && item != net.minecraft.world.item.Items.AIR ? List.of(new ItemStack(item)) : List.of();
    }
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        if (level instanceof ServerLevel server) for (ItemStack s : getDrops(state, server, pos, blockEntity, breaker, tool)) popResource(server, pos, s);
    }
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        Vec3 at = Vec3.atCenterOf(pos);
        // The item appears at the exact center, with no random offset and no pickup delay, and the
        // block-drops game rule is not checked, unlike the host.
        level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, stack));
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
