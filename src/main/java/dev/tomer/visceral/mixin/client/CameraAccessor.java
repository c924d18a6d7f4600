/*
 * Opens private parts of the client camera. The current and previous eye heights can be read,
 * setPosition and setRotation can be called from outside, and the detached flag can be set.
 */
package dev.tomer.visceral.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Camera.class)
public interface CameraAccessor {
    @Accessor("eyeHeight")
    float visceral$eyeHeight();

    @Accessor("eyeHeightOld")
    float visceral$eyeHeightOld();

    @Invoker("setPosition")
    void visceral$setPosition(Vec3 pos);

    @Invoker("setRotation")
    void visceral$setRotation(float yaw, float pitch);

    @Accessor("detached")
    void visceral$setDetached(boolean detached);
}
