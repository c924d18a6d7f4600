/*
 * Decides whether a dispersed player may go through a block state. Every check first needs the
 * global anyLoose flag, a Player and MaterialForms.dispersed. Blocks pass by tag, open doors,
 * trapdoors and gates, leaves, fences, walls and climbables, or by a thin collision shape measured
 * once per state and cached. Burrow-tagged blocks also pass, and burrowed and inBurrow test them
 * at eye height or across the bounding box.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.Visceral;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SandPass {

    public static final TagKey<Block> PASSABLE =
            TagKey.create(Registries.BLOCK, Visceral.id("sand_passable"));

    public static final TagKey<Block> SOLID =
            TagKey.create(Registries.BLOCK, Visceral.id("sand_solid"));

    /**
     * Cheap early-out read on every check; while false, nothing passes and no entity counts as
     * burrowed. volatile makes a write on one thread visible to others.
     */
    public static volatile boolean anyLoose;

    /**
     * Holds holed() results per block state until clearCache; a concurrent map lets
     * computeIfAbsent run from more than one thread.
     */
    private static final Map<BlockState, Boolean> HOLED = new ConcurrentHashMap<>();

    private SandPass() {
    }

    public static boolean passes(Entity e, BlockState state) {
        // Air always returns false here, as do non-players.
        if (!anyLoose || state.isAir() || !(e instanceof Player)) return false;
        return MaterialForms.dispersed(e) && (passable(state) || state.is(BURROW));
    }

    public static final TagKey<Block> BURROW = TagKey.create(Registries.BLOCK, Visceral.id("sand_burrow"));

    public static boolean burrowed(Entity e) {
        if (!anyLoose || !(e instanceof Player) || !MaterialForms.dispersed(e)) return false;
        // Only the block containing the eye position is checked; inBurrow tests the whole body.
        BlockPos eye = BlockPos.containing(e.getX(), e.getEyeY(), e.getZ());
        return e.level().getBlockState(eye).is(BURROW);
    }

    public static boolean inBurrow(Entity e) {
        if (!anyLoose || !(e instanceof Player) || !MaterialForms.dispersed(e)) return false;
        // Shrinking the box by 0.01 keeps a box that merely touches a block face from counting
        // that block.
        AABB b = e.getBoundingBox().deflate(0.01);
        for (BlockPos q : BlockPos.betweenClosed(
                BlockPos.containing(b.minX, b.minY, b.minZ),
                BlockPos.containing(b.maxX, b.maxY, b.maxZ)))
            if (e.level().getBlockState(q).is(BURROW)) return true;
        return false;
    }

    public static boolean passable(BlockState state) {
        // The SOLID tag overrides every other rule, including open doors and the passable tag.
        if (state.is(SOLID)) return false;
        // Doors, trapdoors and gates pass only while open, and a state without an OPEN property
        // counts as closed. Returning here means a closed door blocks even if tagged passable.
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock)
            return state.hasProperty(BlockStateProperties.OPEN)
                    && state.getValue(BlockStateProperties.OPEN);
        if (state.is(PASSABLE) || state.is(BlockTags.LEAVES) || state.is(BlockTags.FENCES)
                || state.is(BlockTags.WALLS) || state.is(BlockTags.CLIMBABLE)) return true;
        // Only states no earlier rule settled reach the cache.
        return HOLED.computeIfAbsent(state, SandPass::holed);
    }

    /**
     * Iron-bars-type blocks with glass sound and occluding blocks never count. The shape is taken
     * in an empty world at the origin, so the result depends on the state alone, which makes
     * per-state caching valid. A shape that throws there, or an empty shape, counts as not holed;
     * otherwise the summed box volume must be thin.
     */
    static boolean holed(BlockState state) {
        if (state.getBlock() instanceof IronBarsBlock && state.getSoundType() == SoundType.GLASS)
            return false;
        if (state.canOcclude()) return false;
        VoxelShape shape;
        try {
            shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException ignored) {
            return false;
        }
        if (shape.isEmpty()) return false;
        double volume = 0;
        for (AABB box : shape.toAabbs())
            volume += box.getXsize() * box.getYsize() * box.getZsize();
        return SandMath.thin(volume);
    }

    /**
     * Later passable calls rebuild entries from holed().
     */
    public static void clearCache() {
        HOLED.clear();
    }
}
