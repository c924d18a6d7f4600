/*
 * Reads and writes WalkAnimationState's private position field through generated accessors, so the
 * phase of the walk cycle can be read or set directly.
 */
package dev.tomer.visceral.mixin.client;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and writes the position of the walk animation cycle.
 */
@Mixin(WalkAnimationState.class)
public interface WalkAnimationStateAccessor {
    @Accessor("position")
    float visceral$position();

    @Accessor("position")
    void visceral$setPosition(float value);
}
