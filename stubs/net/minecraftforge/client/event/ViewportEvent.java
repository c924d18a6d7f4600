/*
 * Stand-in for the host's net.minecraftforge.client.event.ViewportEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ViewportEvent extends Event {
    private final GameRenderer renderer;
    private final Camera camera;
    private final double partialTick;

    ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) {
        this.renderer = renderer;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public GameRenderer getRenderer() { return renderer; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    /** Canceling it applies the planes and shape listeners set. */
    @Cancelable
    public static class RenderFog extends ViewportEvent {
        private final FogRenderer.FogMode mode;
        private final FogType type;
        private float nearPlaneDistance;
        private float farPlaneDistance;
        private FogShape fogShape;

        public RenderFog(FogRenderer.FogMode mode, FogType type, Camera camera, float partialTick, float nearPlaneDistance, float farPlaneDistance, FogShape fogShape) {
            // In this stub, getRenderer gives null for fog events, whereas Forge hands this event
            // the game's own GameRenderer.
            super(null, camera, partialTick);
            this.mode = mode;
            this.type = type;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
            this.fogShape = fogShape;
        }

        public FogRenderer.FogMode getMode() { return mode; }
        public FogType getType() { return type; }
        public float getNearPlaneDistance() { return nearPlaneDistance; }
        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }
        public float getFarPlaneDistance() { return farPlaneDistance; }
        public void setFarPlaneDistance(float distance) { farPlaneDistance = distance; }
        public FogShape getFogShape() { return fogShape; }
        public void setFogShape(FogShape shape) { fogShape = shape; }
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

        public float getRed() { return red; }
        public void setRed(float value) { red = value; }
        public float getGreen() { return green; }
        public void setGreen(float value) { green = value; }
        public float getBlue() { return blue; }
        public void setBlue(float value) { blue = value; }
    }

    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private double fov;

        public ComputeFov(GameRenderer renderer, Camera camera, double partialTick, double fov, boolean usedConfiguredFov) {
            super(renderer, camera, partialTick);
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public double getFOV() { return fov; }
        public void setFOV(double value) { fov = value; }
        public boolean usedConfiguredFov() { return usedConfiguredFov; }
    }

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

        public float getYaw() { return yaw; }
        public void setYaw(float value) { yaw = value; }
        public float getPitch() { return pitch; }
        public void setPitch(float value) { pitch = value; }
        public float getRoll() { return roll; }
        public void setRoll(float value) { roll = value; }
    }
}
