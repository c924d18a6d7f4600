/*
 * Reads SoundEngine's private listener and loaded fields through generated accessors, so callers
 * can reach the audio listener and check whether the engine is loaded.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.audio.Listener;

import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sound engine's listener and whether the engine is loaded.
 */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {

    @Accessor("listener")
    Listener visceral$getListener();

    @Accessor("loaded")
    boolean visceral$isLoaded();
}
