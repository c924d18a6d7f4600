package dev.tomer.visceral.forge.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Targets {@link LevelRenderer} without changing anything.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelStagesMixin {}
