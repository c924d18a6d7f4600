/*
 * Exposes a living entity renderer's layers list, both for reading and for replacing outright.
 * @Mutable strips the field's final modifier so the setter can assign a new list.
 */
package dev.tomer.visceral.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and replaces a living entity renderer's render layers.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    @Accessor("layers")
    List<RenderLayer<?, ?>> visceral$layers();

    @Mutable
    @Accessor("layers")
    void visceral$setLayers(List<RenderLayer<?, ?>> layers);
}
