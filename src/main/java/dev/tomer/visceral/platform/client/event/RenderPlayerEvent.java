/*
 * Narrows the living-entity render events to players: constructors take only a Player and a
 * PlayerRenderer, and getEntity is narrowed to return Player. Its Pre and Post extend
 * RenderPlayerEvent, not RenderLivingEvent's Pre or Post.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;

/** A player is drawn: Pre before, which canceling skips, and Post after. */
public abstract class RenderPlayerEvent extends RenderLivingEvent {
	protected RenderPlayerEvent(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
			MultiBufferSource multiBufferSource, int packedLight) {
		super(player, renderer, partialTick, poseStack, multiBufferSource, packedLight);
	}

	/**
	 * The cast cannot fail, since every constructor here takes a Player and passes it up as the
	 * entity.
	 */
	@Override
	public Player getEntity() {
		return (Player) super.getEntity();
	}

	/**
	 * Marked again because isCancelable only sees RenderPlayerEvent and RenderLivingEvent above
	 * this class, and neither is marked.
	 */
	@Cancelable
	public static class Pre extends RenderPlayerEvent {
		public Pre(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
				MultiBufferSource multiBufferSource, int packedLight) {
			super(player, renderer, partialTick, poseStack, multiBufferSource, packedLight);
		}
	}

	public static class Post extends RenderPlayerEvent {
		public Post(Player player, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
				MultiBufferSource multiBufferSource, int packedLight) {
			super(player, renderer, partialTick, poseStack, multiBufferSource, packedLight);
		}
	}
}
