/*
 * Reads the private soundEngine field of a SoundManager, giving callers the engine object that
 * SoundEngineAccessor can then be applied to.
 */
package dev.tomer.visceral.mixin.client;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@link SoundEngine} held by a {@code SoundManager}.
 */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {

    @Accessor("soundEngine")
    SoundEngine visceral$getSoundEngine();
}
