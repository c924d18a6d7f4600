package dev.tomer.visceral.compat.create;

import dev.tomer.visceral.client.Corpse;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * The client half of the Create answers. Same shape as {@link CreateBridge}: only implementations under
 * {@code compat.create.live} touch Create's classes.
 */
public interface CreateClientBridge {

	/** The shape bodies collide with at {@code pos}, or null for the block's usual shape. */
	@Nullable
	VoxelShape bodyShape(ClientLevel level, BlockPos pos, BlockState state);

	/** Whether the block at {@code pos} is a moving surface, writing its details into {@code out}. */
	boolean surface(ClientLevel level, BlockPos pos, BlockState state, Vector3d out);

	/**
	 * Moving boxes near {@code center}, and the velocity each one travels. Boxes and speeds are paired
	 * through the map.
	 */
	void movingBoxes(ClientLevel level, double[] center, float partial, List<double[]> outBoxes,
		Map<double[], Vector3d> speedByBox);

	/** Per-tick upkeep for the corpses in {@code level}. */
	void tick(ClientLevel level, List<Corpse> corpses);
}
