/*
 * Answers the sand's questions about one block cell: its collision boxes in world coordinates, the
 * absolute height of any water surface, whether it is hot, and which way the water flows.
 * SandBlocks.of must be called before use each tick; it binds the single instance to the level and
 * empties the per-cell answers once the game time moves on, so each cell is read from the world at
 * most once per tick. Block-relative boxes are also cached per block state, surviving across ticks
 * until a level change or until more than 4096 states pile up. Flow is only looked up on the first
 * flow call for a cell.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.SandPass;
import dev.tomer.visceral.client.gore.SandTerrain;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block shapes, water, heat and flow for the sand, read out of the world once per cell per client tick
 * and remembered.
 */
final class SandBlocks implements SandTerrain.Blocks {

	/** One cell's worth of questions, answered once per client tick. */
	private static final class Cell {
		/**
		 * The shared empty array marks a cell with nothing to collide with; every boxless cell
		 * holds this same instance.
		 */
		double[] boxes = NONE;
		/**
		 * NaN means the cell holds no water; otherwise this is the absolute y of the water
		 * surface.
		 */
		double water = Double.NaN;
		/**
		 * flowKnown marks fx, fy, fz as filled in; they stay zero for cells without water.
		 */
		boolean hot, flowKnown;
		double fx, fy, fz;
	}

	private static final double[] NONE = new double[0];
	static final SandBlocks INSTANCE = new SandBlocks();

	/**
	 * Block-relative boxes per state, compared by identity; only states without a position offset
	 * are stored here.
	 */
	private final Map<BlockState, double[]> shapes = new IdentityHashMap<>();
	/**
	 * Per-tick answers keyed by BlockPos.asLong of the cell; emptied whenever the game time
	 * changes.
	 */
	private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();
	/**
	 * Reused scratch position for every world query made by look and flow.
	 */
	private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
	private ClientLevel level;
	/**
	 * Starts below any real game time, so the first call to of always stamps a fresh tick.
	 */
	private long tick = Long.MIN_VALUE;

	private SandBlocks() { }

	/** The shared instance, refreshed for this tick and level. */
	static SandBlocks of(ClientLevel level) {
		SandBlocks b = INSTANCE;
		if (b.level != level) {
			b.level = level;
			// Shapes are computed against the level, so a new level drops both caches.
			b.shapes.clear();
			b.cells.clear();
		} else if (b.tick != level.getGameTime() && !b.cells.isEmpty()) {
			// Blocks do change; anything seen last tick is re-read this one.
			b.cells.clear();
		}
		b.tick = level.getGameTime();
		// Bounds the state cache: past 4096 distinct states it is simply refilled from empty.
		if (b.shapes.size() > 4096) b.shapes.clear();
		return b;
	}

	/** Drops everything -- a new level has new blocks. */
	static void clear() {
		// A null level makes the next call to of treat any level as new; until then look returns
		// empty cells.
		INSTANCE.level = null;
		INSTANCE.shapes.clear();
		INSTANCE.cells.clear();
	}

	private Cell cell(int x, int y, int z) {
		long key = BlockPos.asLong(x, y, z);
		Cell c = cells.get(key);
		if (c == null) {
			cells.put(key, c = look(x, y, z));
		}
		return c;
	}

	private Cell look(int x, int y, int z) {
		Cell c = new Cell();
		// Without a level every cell is empty: no boxes, no water, not hot.
		if (level == null) return c;
		pos.set(x, y, z);
		BlockState state = level.getBlockState(pos);
		if (state.isAir()) return c;
		double[] rel = relative(state, pos);
		if (rel.length > 0) {
			double[] world = new double[rel.length];
			// Each box is six doubles, min x, y, z then max x, y, z, and both corners are shifted
			// by the cell origin. A slab box 0,0,0 to 1,0.5,1 at cell 10,64,-3 becomes 10,64,-3 to
			// 11,64.5,-2.
			for (int i = 0; i + 5 < rel.length; i += 6) {
				world[i] = rel[i] + x;
				world[i + 1] = rel[i + 1] + y;
				world[i + 2] = rel[i + 2] + z;
				world[i + 3] = rel[i + 3] + x;
				world[i + 4] = rel[i + 4] + y;
				world[i + 5] = rel[i + 5] + z;
			}
			c.boxes = world;
		}
		FluidState fluid = state.getFluidState();
		if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
			// getHeight is the filled fraction of the block, so a cell at y 64 with height 0.9
			// reports a surface at 64.9.
			c.water = y + fluid.getHeight(level, pos);
		}
		c.hot = state.isBurning(level, pos)
				|| state.is(Blocks.MAGMA_BLOCK)
				|| state.getBlock() instanceof CampfireBlock
						&& CampfireBlock.isLitCampfire(state);
		return c;
	}

	private double[] relative(BlockState state, BlockPos at) {
		boolean shared = !state.hasOffsetFunction(); // an offset shape depends on the position, not only the state
		if (shared) {
			double[] known = shapes.get(state);
			if (known != null) return known;
		}
		double[] out;
		// Any runtime exception from the shape query counts as no shape, and for shared states
		// that empty result is cached as well.
		try {
			out = flatten(grainShape(state, at));
		} catch (RuntimeException e) {
			out = NONE;
		}
		if (shared) shapes.put(state, out);
		return out;
	}

	/**
	 * The shape a grain meets. Of the passable blocks, fences, panes and walls use their default state's
	 * shape, doors, trapdoors, gates, ladders and chains their real one, and the rest none.
	 */
	private VoxelShape grainShape(BlockState state, BlockPos at) {
		if (SandPass.passable(state)) {
			if (state.getBlock() instanceof CrossCollisionBlock
					|| state.getBlock() instanceof WallBlock) {
				return state.getBlock().defaultBlockState().getCollisionShape(level, at, CollisionContext.empty());
			}
			if (state.getBlock() instanceof DoorBlock
					|| state.getBlock() instanceof TrapDoorBlock
					|| state.getBlock() instanceof FenceGateBlock
					|| state.getBlock() instanceof LadderBlock
					|| state.getBlock() instanceof ChainBlock) {
				return state.getCollisionShape(level, at, CollisionContext.empty());
			}
			return Shapes.empty();
		}
		return state.getCollisionShape(level, at, CollisionContext.empty());
	}

	private static double[] flatten(VoxelShape shape) {
		if (shape.isEmpty()) return NONE;
		List<AABB> boxes = shape.toAabbs();
		double[] out = new double[boxes.size() * 6];
		int i = 0;
		for (AABB b : boxes) {
			out[i++] = b.minX; out[i++] = b.minY; out[i++] = b.minZ;
			out[i++] = b.maxX; out[i++] = b.maxY; out[i++] = b.maxZ;
		}
		return out;
	}

	@Override public double[] boxes(int x, int y, int z) { return cell(x, y, z).boxes; }

	@Override public double water(int x, int y, int z) { return cell(x, y, z).water; }

	@Override public boolean hot(int x, int y, int z) { return cell(x, y, z).hot; }

	/**
	 * The lookup happens once per cell per tick and only for water cells; other cells give 0, 0,
	 * 0. out must hold at least three values.
	 */
	@Override public void flow(int x, int y, int z, double[] out) {
		Cell c = cell(x, y, z);
		if (!c.flowKnown) {
			c.flowKnown = true;
			if (!Double.isNaN(c.water) && level != null) {
				pos.set(x, y, z);
				Vec3 f = level.getFluidState(pos).getFlow(level, pos);
				c.fx = f.x; c.fy = f.y; c.fz = f.z;
			}
		}
		out[0] = c.fx; out[1] = c.fy; out[2] = c.fz;
	}
}
