/*
 * Events that set up the view of each frame: the fog's colour and its planes and shape, the field
 * of view, and the camera's angles. Each carries the camera and the partial tick; listeners change
 * the values through the setters, and the bridge writes them back.
 */
package dev.tomer.visceral.platform.client.event;

import com.mojang.blaze3d.shaders.FogShape;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.level.material.FogType;

/** The view of the frame is being set up. */
public abstract class ViewportEvent extends Event {
	private final GameRenderer renderer;
	private final Camera camera;
	private final double partialTick;

	protected ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) {
		this.renderer = renderer;
		this.camera = camera;
		this.partialTick = partialTick;
	}

	public Camera getCamera() {
		return camera;
	}

	public double getPartialTick() {
		return partialTick;
	}

	/** The fog's planes and shape; canceling keeps the game's own. */
	@Cancelable
	public static class RenderFog extends ViewportEvent {
		private final FogRenderer.FogMode mode;
		private final FogType type;
		private float farPlaneDistance;
		private float nearPlaneDistance;
		private FogShape fogShape;

		public RenderFog(FogRenderer.FogMode mode, FogType type, Camera camera, float partialTick, float nearPlaneDistance, float farPlaneDistance, FogShape fogShape) {
			super(Minecraft.getInstance().gameRenderer, camera, partialTick);
			this.mode = mode;
			this.type = type;
			this.nearPlaneDistance = nearPlaneDistance;
			this.farPlaneDistance = farPlaneDistance;
			this.fogShape = fogShape;
		}

		public FogType getType() {
			return type;
		}

		public float getFarPlaneDistance() {
			return farPlaneDistance;
		}

		public void setFarPlaneDistance(float distance) {
			farPlaneDistance = distance;
		}

		public float getNearPlaneDistance() {
			return nearPlaneDistance;
		}

		public void setNearPlaneDistance(float distance) {
			nearPlaneDistance = distance;
		}

		public FogShape getFogShape() {
			return fogShape;
		}

		public void setFogShape(FogShape shape) {
			fogShape = shape;
		}
	}

	public static class ComputeFogColor extends ViewportEvent {
		private float red;
		private float green;
		private float blue;

		public ComputeFogColor(GameRenderer renderer, Camera camera, double partialTick, float red, float green, float blue) {
			super(renderer, camera, partialTick);
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		public float getRed() {
			return red;
		}

		public void setRed(float red) {
			this.red = red;
		}

		public float getGreen() {
			return green;
		}

		public void setGreen(float green) {
			this.green = green;
		}

		public float getBlue() {
			return blue;
		}

		public void setBlue(float blue) {
			this.blue = blue;
		}
	}

	/** The field of view, in degrees; usedConfiguredFov tells whether the player's setting went into it. */
	public static class ComputeFov extends ViewportEvent {
		private final boolean usedConfiguredFov;
		private double fov;

		public ComputeFov(GameRenderer renderer, Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
			super(renderer, camera, partialTick);
			this.usedConfiguredFov = usedConfiguredFov;
			this.fov = fov;
		}

		public double getFOV() {
			return fov;
		}

		public void setFOV(double fov) {
			this.fov = fov;
		}

		public boolean usedConfiguredFov() {
			return usedConfiguredFov;
		}
	}

	/** The camera's yaw, pitch and roll, in degrees. */
	public static class ComputeCameraAngles extends ViewportEvent {
		private float yaw;
		private float pitch;
		private float roll;

		public ComputeCameraAngles(GameRenderer renderer, Camera camera, double partialTick, float yaw, float pitch, float roll) {
			super(renderer, camera, partialTick);
			this.yaw = yaw;
			this.pitch = pitch;
			this.roll = roll;
		}

		public float getYaw() {
			return yaw;
		}

		public void setYaw(float yaw) {
			this.yaw = yaw;
		}

		public float getPitch() {
			return pitch;
		}

		public void setPitch(float pitch) {
			this.pitch = pitch;
		}

		public float getRoll() {
			return roll;
		}

		public void setRoll(float roll) {
			this.roll = roll;
		}
	}
}
