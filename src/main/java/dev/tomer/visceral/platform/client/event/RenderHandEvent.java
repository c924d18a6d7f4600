/*
 * Fired for a hand drawn in first person, with the hand, its held stack, the pose stack, buffer
 * source, packed light and that frame's animation values. A listener that cancels can draw the
 * hand its own way from the same values; setCanceled succeeds because this class carries its own
 * Cancelable mark.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** A hand and what it holds are drawn in first person; canceling skips that hand. */
@Cancelable
public class RenderHandEvent extends Event {
	private final InteractionHand hand;
	private final PoseStack poseStack;
	private final MultiBufferSource multiBufferSource;
	private final int packedLight;
	/**
	 * Fraction of the current game tick that has passed at this frame, for smoothing motion
	 * between ticks.
	 */
	private final float partialTick;
	private final float interpolatedPitch;
	/**
	 * Swing and equip progress come through as the game computed them; reusing them keeps a hand
	 * drawn by a listener in step with the game's own animation.
	 */
	private final float swingProgress;
	private final float equipProgress;
	private final ItemStack stack;

	public RenderHandEvent(InteractionHand hand, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight,
			float partialTick, float interpolatedPitch, float swingProgress, float equipProgress, ItemStack stack) {
		this.hand = hand;
		this.poseStack = poseStack;
		this.multiBufferSource = multiBufferSource;
		this.packedLight = packedLight;
		this.partialTick = partialTick;
		this.interpolatedPitch = interpolatedPitch;
		this.swingProgress = swingProgress;
		this.equipProgress = equipProgress;
		this.stack = stack;
	}

	public InteractionHand getHand() {
		return hand;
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

	public float getPartialTick() {
		return partialTick;
	}

	public float getSwingProgress() {
		return swingProgress;
	}

	public float getEquipProgress() {
		return equipProgress;
	}

	public ItemStack getItemStack() {
		return stack;
	}
}
