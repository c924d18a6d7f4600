/*
 * Stand-in for the host's net.minecraftforge.client.event.RenderBlockScreenEffectEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Posted before a block's overlay covers the screen of a player inside it; canceling it skips the overlay. */
@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
    public enum OverlayType { FIRE, BLOCK, WATER }

    private final Player player;
    private final PoseStack poseStack;
    private final OverlayType overlayType;
    private final BlockState blockState;
    private final BlockPos blockPos;

    public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType overlayType, BlockState blockState, BlockPos blockPos) {
        this.player = player;
        this.poseStack = poseStack;
        this.overlayType = overlayType;
        this.blockState = blockState;
        this.blockPos = blockPos;
    }

    public Player getPlayer() { return player; }
    public PoseStack getPoseStack() { return poseStack; }
    public OverlayType getOverlayType() { return overlayType; }
    public BlockState getBlockState() { return blockState; }
    public BlockPos getBlockPos() { return blockPos; }
}
