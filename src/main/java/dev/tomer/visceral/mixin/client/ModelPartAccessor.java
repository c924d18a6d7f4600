/*
 * Reads a model part's private cube list and its map of named child parts, so outside code can
 * walk a model's tree of parts.
 */
package dev.tomer.visceral.mixin.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartAccessor {
    @Accessor("cubes")
    List<ModelPart.Cube> visceral$getCubes();

    @Accessor("children")
    Map<String, ModelPart> visceral$getChildren();
}
