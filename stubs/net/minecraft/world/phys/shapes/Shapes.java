/*
 * Stand-in for the host's net.minecraft.world.phys.shapes.Shapes: the empty and the full block shape, only the members the mod calls.
 */
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of()), BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
}
