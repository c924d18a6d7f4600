/*
 * Stand-in for the host's net.minecraft.client.Camera: only the members the mod calls.
 */
package net.minecraft.client;

import dev.tomer.visceral.mixin.client.CameraAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where the view is, and which way it looks; set by setup, as the host's game renderer does each frame. */
public class Camera implements CameraAccessor {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private boolean detached;
    /**
     * Both stay 0 in this stub, as nothing updates them; the host's tick eases eyeHeight toward
     * the entity's eye height.
     */
    private float eyeHeight;
    private float eyeHeightOld;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (mirrored) setRotation(yRot + 180.0F, -xRot);
            float back = -getMaxZoom(4.0F);
            setPosition(position.add(forwards.x * back, forwards.y * back, forwards.z * back));
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) Math.toRadians(-xRot), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    /**
     * Returns the distance unchanged, so a detached view here always sits the full 4 blocks back;
     * the host shortens it where blocks lie between the eye and the camera.
     */
    protected float getMaxZoom(float distance) { return distance; }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    public Entity getEntity() { return entity; }
    public boolean isInitialized() { return initialized; }
    public boolean isDetached() { return detached; }

    /** The stand-in keeps no fluids around the view: null, no fog. */
    public FogType getFluidInCamera() { return null; }

    @Override public float visceral$eyeHeight() { return eyeHeight; }
    @Override public float visceral$eyeHeightOld() { return eyeHeightOld; }
    @Override public void visceral$setPosition(Vec3 pos) { setPosition(pos); }
    @Override public void visceral$setRotation(float yaw, float pitch) { setRotation(yaw, pitch); }
    @Override public void visceral$setDetached(boolean detached) { this.detached = detached; }
}
