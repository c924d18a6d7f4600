/*
 * Stand-in for the host's net.minecraft.world.entity.WalkAnimationState: only the members the mod calls.
 */
package net.minecraft.world.entity;

import dev.tomer.visceral.mixin.client.WalkAnimationStateAccessor;

import net.minecraft.util.Mth;

public class WalkAnimationState implements WalkAnimationStateAccessor {
    private float speedOld, speed, position;

    public void setSpeed(float speed) { this.speed = speed; }
    public void update(float target, float factor) { speedOld = speed; speed += (target - speed) * factor; position += speed; }
    public float speed() { return speed; }
    public float speed(float partialTick) { return Mth.lerp(partialTick, speedOld, speed); }
    public float position() { return position; }
    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }
    /**
     * Here the mod's accessor methods are plain members that read and write position; in the game
     * a mixin supplies them.
     */
    @Override public float visceral$position() { return position; }
    @Override public void visceral$setPosition(float value) { position = value; }
}
