/*
 * Describes one screen tint before it is drawn: the player, the pose stack it would use, which of
 * three kinds it is, and the block state and position behind it. Listeners branch on
 * getOverlayType and cancel to skip just that tint.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/** The screen is tinted by fire, water or a block the player's head is inside; canceling skips the tint. */
@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
	/**
	 * Read getOverlayType first; the block fields describe the cause of whichever of these three
	 * tints is being drawn.
	 */
	public enum OverlayType {
		FIRE,
		BLOCK,
		WATER
	}

	private final Player player;
	private final PoseStack poseStack;
	private final OverlayType overlayType;
	private final BlockState blockState;
	private final BlockPos blockPos;

	public RenderBlockScreenEffectEvent(Player player, PoseStack poseStack, OverlayType type, BlockState block, BlockPos blockPos) {
		this.player = player;
		this.poseStack = poseStack;
		this.overlayType = type;
		this.blockState = block;
		this.blockPos = blockPos;
	}

	public Player getPlayer() {
		return player;
	}

	public OverlayType getOverlayType() {
		return overlayType;
	}

	public BlockState getBlockState() {
		return blockState;
	}

	public BlockPos getBlockPos() {
		return blockPos;
	}
}
