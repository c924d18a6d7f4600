package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;

/** A player is drawn: Pre before, which canceling skips, and Post after. */
public abstract class RenderPlayerEvent extends Event {
	private final Player entity;
	private final PlayerRenderer renderer;
	private final float partialTick;
	private final PoseStack poseStack;
	private final MultiBufferSource multiBufferSource;
	private final int packedLight;

	protected RenderPlayerEvent(Player entity, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
			MultiBufferSource multiBufferSource, int packedLight) {
		this.entity = entity;
		this.renderer = renderer;
		this.partialTick = partialTick;
		this.poseStack = poseStack;
		this.multiBufferSource = multiBufferSource;
		this.packedLight = packedLight;
	}

	public Player getEntity() {
		return entity;
	}

	public float getPartialTick() {
		return partialTick;
	}

	public PoseStack getPoseStack() {
		return poseStack;
	}

	public MultiBufferSource getMultiBufferSource() {
		return multiBufferSource;
	}

	public int getPackedLight() {
		return packedLight;
	}

	@Cancelable
	public static class Pre extends RenderPlayerEvent {
		public Pre(Player entity, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
				MultiBufferSource multiBufferSource, int packedLight) {
			super(entity, renderer, partialTick, poseStack, multiBufferSource, packedLight);
		}
	}

	public static class Post extends RenderPlayerEvent {
		public Post(Player entity, PlayerRenderer renderer, float partialTick, PoseStack poseStack,
				MultiBufferSource multiBufferSource, int packedLight) {
			super(entity, renderer, partialTick, poseStack, multiBufferSource, packedLight);
		}
	}
}
