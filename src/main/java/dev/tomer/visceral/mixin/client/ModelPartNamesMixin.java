/*
 * When a ModelPart built from a cube list and a child map finishes its constructor, its child map
 * is handed to BakedPartNames.remember. Parts built through other constructors are not seen. With
 * require = 0, the load goes on if this constructor is not found.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.client.skeleton.BakedPartNames;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the names of a model part's children as each part is built.
 *
 * <p>The child map's keys are the only names the baked parts keep, so they are handed to
 * {@link BakedPartNames} from the constructor.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartNamesMixin {

    @Inject(method = "<init>(Ljava/util/List;Ljava/util/Map;)V", at = @At("RETURN"), require = 0)
    private void visceral$rememberNames(List<ModelPart.Cube> cubes, Map<String, ModelPart> children, CallbackInfo ci) {
        BakedPartNames.remember(children);
    }
}
