/*
 * Carries what a listener needs to draw the arm itself: the pose stack, buffer source and packed
 * light to draw with, plus the player and which arm, left or right. setCanceled works here because
 * Event.isCancelable finds the Cancelable mark on this class.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

/** The player's bare arm is drawn in first person; canceling skips it. */
@Cancelable
public class RenderArmEvent extends Event {
	private final PoseStack poseStack;
	private final MultiBufferSource multiBufferSource;
	/**
	 * Pass this packed light on unchanged to whatever the listener draws, so its drawing is lit
	 * the same as the arm it replaces.
	 */
	private final int packedLight;
	private final AbstractClientPlayer player;
	private final HumanoidArm arm;

	public RenderArmEvent(PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight, AbstractClientPlayer player, HumanoidArm arm) {
		this.poseStack = poseStack;
		this.multiBufferSource = multiBufferSource;
		this.packedLight = packedLight;
		this.player = player;
		this.arm = arm;
	}

	public HumanoidArm getArm() {
		return arm;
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

	public AbstractClientPlayer getPlayer() {
		return player;
	}
}
