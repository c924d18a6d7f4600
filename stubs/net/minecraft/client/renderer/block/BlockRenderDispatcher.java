/*
 * Stand-in for the host's net.minecraft.client.renderer.block.BlockRenderDispatcher: only the members the mod calls.
 */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Draws blocks in the host; the stand-in draws nothing. */
public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper getBlockModelShaper() { return blockModelShaper; }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) { }
}
