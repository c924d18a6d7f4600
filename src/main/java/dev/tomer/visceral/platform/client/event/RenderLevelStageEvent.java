/*
 * Fired after each stage of drawing the level, so the mod can draw its own things at the right
 * point between the sky, the blocks, the entities, the particles and the weather. The pose stack
 * holds the camera's view.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/** A stage of the level's drawing is done. */
public class RenderLevelStageEvent extends Event {
	/** The stages, in the order they are drawn. */
	public enum Stage {
		AFTER_SKY,
		AFTER_SOLID_BLOCKS,
		AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS,
		AFTER_CUTOUT_BLOCKS,
		AFTER_ENTITIES,
		AFTER_BLOCK_ENTITIES,
		AFTER_TRANSLUCENT_BLOCKS,
		AFTER_TRIPWIRE_BLOCKS,
		AFTER_PARTICLES,
		AFTER_WEATHER,
		AFTER_LEVEL
	}

	private final Stage stage;
	private final LevelRenderer levelRenderer;
	private final PoseStack poseStack;
	private final Matrix4f projectionMatrix;
	private final int renderTick;
	private final float partialTick;
	private final Camera camera;
	private final Frustum frustum;

	public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, PoseStack poseStack, Matrix4f projectionMatrix,
			int renderTick, float partialTick, Camera camera, Frustum frustum) {
		this.stage = stage;
		this.levelRenderer = levelRenderer;
		this.poseStack = poseStack;
		this.projectionMatrix = projectionMatrix;
		this.renderTick = renderTick;
		this.partialTick = partialTick;
		this.camera = camera;
		this.frustum = frustum;
	}

	public Stage getStage() {
		return stage;
	}

	public PoseStack getPoseStack() {
		return poseStack;
	}

	public Matrix4f getProjectionMatrix() {
		return projectionMatrix;
	}

	public float getPartialTick() {
		return partialTick;
	}

	public Camera getCamera() {
		return camera;
	}

	public Frustum getFrustum() {
		return frustum;
	}
}
