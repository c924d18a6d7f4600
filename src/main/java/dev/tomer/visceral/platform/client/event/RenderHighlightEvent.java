/*
 * Carries the hit target, camera, partial tick, pose stack and buffer source for drawing the
 * outline around a targeted object. All five values are fixed at construction and only read back.
 * The Block subclass narrows the target to a block hit so its listeners need no cast.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Base for events fired when rendering a highlight around a targeted block or entity. Cancelable.
 */
@Cancelable
public abstract class RenderHighlightEvent extends Event {
	/**
	 * Stored as the general HitResult so the base class can serve any target kind; subclasses
	 * narrow it.
	 */
	private final HitResult target;
	private final Camera camera;
	/**
	 * The fraction of the current tick that has elapsed, for smooth positioning between ticks.
	 */
	private final float partialTick;
	private final PoseStack poseStack;
	private final MultiBufferSource multiBufferSource;

	protected RenderHighlightEvent(HitResult target, Camera camera, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource) {
		this.target = target;
		this.camera = camera;
		this.partialTick = partialTick;
		this.poseStack = poseStack;
		this.multiBufferSource = multiBufferSource;
	}

	public HitResult getTarget() {
		return target;
	}

	public Camera getCamera() {
		return camera;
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

	/**
	 * Fired when rendering the highlight around a targeted block.
	 */
	@Cancelable
	public static class Block extends RenderHighlightEvent {
		public Block(BlockHitResult target, Camera camera, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource) {
			super(target, camera, partialTick, poseStack, multiBufferSource);
		}

		/**
		 * The cast always holds, because Block's only constructor takes a BlockHitResult and the
		 * field is final.
		 */
		@Override
		public BlockHitResult getTarget() {
			return (BlockHitResult) super.getTarget();
		}
	}
}
