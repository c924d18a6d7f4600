/*
 * Stand-in for the host's net.minecraft.world.level.ClipContext: a ray's ends and what stops it, only the members the mod calls.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this(from, to, block, fluid, entity == null ? CollisionContext.empty() : CollisionContext.of(entity)); }
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.collisionContext = context; }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    /**
     * VISUAL and FALLDAMAGE_RESETTING fall back to the outline shape here, unlike the game.
     */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block == Block.COLLIDER ? state.getCollisionShape(level, pos, collisionContext) : state.getShape(level, pos); }
    /**
     * Gives a full block for any fluid it picks, and lets WATER take any fluid, unlike the game.
     */
    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) { return fluid == Fluid.NONE || state.isEmpty() || fluid == Fluid.SOURCE_ONLY && !state.isSource() ? Shapes.empty() : Shapes.block(); }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
