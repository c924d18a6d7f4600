/*
 * Pairs two events around drawing a living entity, sharing the entity, its renderer, the partial
 * tick, pose stack, buffer source and packed light through the base getters. Event.isCancelable
 * walks from the event's class up to Event looking for Cancelable, and Pre and Post both extend
 * this base rather than each other, so only Pre's own mark makes it cancelable.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

/** A living entity is drawn: Pre before, which canceling skips, and Post after. */
public abstract class RenderLivingEvent extends Event {
	private final LivingEntity entity;
	/**
	 * Wildcard types let one event cover every living entity's renderer; the entity and model
	 * types are not known here.
	 */
	private final LivingEntityRenderer<?, ?> renderer;
	private final float partialTick;
	private final PoseStack poseStack;
	private final MultiBufferSource multiBufferSource;
	private final int packedLight;

	protected RenderLivingEvent(LivingEntity entity, LivingEntityRenderer<?, ?> renderer, float partialTick, PoseStack poseStack,
			MultiBufferSource multiBufferSource, int packedLight) {
		this.entity = entity;
		this.renderer = renderer;
		this.partialTick = partialTick;
		this.poseStack = poseStack;
		this.multiBufferSource = multiBufferSource;
		this.packedLight = packedLight;
	}

	public LivingEntity getEntity() {
		return entity;
	}

	public LivingEntityRenderer<?, ?> getRenderer() {
		return renderer;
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
	public static class Pre extends RenderLivingEvent {
		public Pre(LivingEntity entity, LivingEntityRenderer<?, ?> renderer, float partialTick, PoseStack poseStack,
				MultiBufferSource multiBufferSource, int packedLight) {
			super(entity, renderer, partialTick, poseStack, multiBufferSource, packedLight);
		}
	}

	/**
	 * No Cancelable mark on this class or any above it, so setCanceled throws unless the loader
	 * bridge seeded its event as cancelable.
	 */
	public static class Post extends RenderLivingEvent {
		public Post(LivingEntity entity, LivingEntityRenderer<?, ?> renderer, float partialTick, PoseStack poseStack,
				MultiBufferSource multiBufferSource, int packedLight) {
			super(entity, renderer, partialTick, poseStack, multiBufferSource, packedLight);
		}
	}
}
