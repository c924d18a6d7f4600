/*
 * Reads the private model field of SlimeOuterLayer; the field is typed as a wildcard EntityModel,
 * so callers cast it to the model they expect.
 */
package dev.tomer.visceral.mixin.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.SlimeOuterLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reaches the model of the outer slime layer.
 */
@Mixin(SlimeOuterLayer.class)
public interface SlimeOuterLayerAccessor {

    @Accessor("model")
    EntityModel<?> visceral$model();
}
