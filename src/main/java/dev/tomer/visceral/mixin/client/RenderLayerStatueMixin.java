/*
 * Rewrites the arguments of RenderLayer.renderColoredCutoutModel at its head. The texture goes
 * through StatueTextures.layer. The red, green and blue floats, picked by ordinal among the float
 * parameters, each go through visceral$untinted. The texture hook and the tint hooks query
 * StatueTextures separately, so whether a layer counts as a statue is decided there.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.StatueTextures;

import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Keeps the render layers drawn over a statue body in the statue's look.
 *
 * <p>Layers are drawn through {@code renderColoredCutoutModel} with their own
 * texture and tint, so both are swapped here. Each edit is its own injection
 * with {@code require = 0}, so one that fails to apply does not take the
 * others with it.
 */
@Mixin(RenderLayer.class)
public abstract class RenderLayerStatueMixin {

    private static final String METHOD = "renderColoredCutoutModel";

    /**
     * At HEAD with argsOnly, the parameter is replaced before the method body reads it; if the
     * lookup fails, the incoming texture is kept and a warning goes through LogOnce.
     */
    @ModifyVariable(method = METHOD, at = @At("HEAD"), argsOnly = true, require = 0)
    private static ResourceLocation visceral$statueTexture(ResourceLocation texture) {
        try {
            return StatueTextures.layer(texture);
        } catch (RuntimeException | LinkageError e) {
            LogOnce.warn("a layer over a statue body", e);
            return texture;
        }
    }

    /**
     * The tints multiply whatever is being drawn, so they are reset to white
     * while the layer belongs to a statue.
     */
    @ModifyVariable(method = METHOD, at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private static float visceral$statueRed(float value) {
        return visceral$untinted(value);
    }

    /**
     * Ordinal 1 selects the second float parameter, which is the green tint.
     */
    @ModifyVariable(method = METHOD, at = @At("HEAD"), argsOnly = true, ordinal = 1, require = 0)
    private static float visceral$statueGreen(float value) {
        return visceral$untinted(value);
    }

    /**
     * Ordinal 2 selects the third float parameter, which is the blue tint.
     */
    @ModifyVariable(method = METHOD, at = @At("HEAD"), argsOnly = true, ordinal = 2, require = 0)
    private static float visceral$statueBlue(float value) {
        return visceral$untinted(value);
    }

    // 1 is the identity for a multiplying tint.
    private static float visceral$untinted(float value) {
        try {
            // Example: a layer tinted 0.5, 0.8, 0.2 over a statue body is drawn with 1, 1, 1, so
            // the texture's own colours show unchanged.
            return StatueTextures.layerIsStatue() ? 1.0F : value;
        } catch (RuntimeException | LinkageError e) {
            // Unlike the texture hook, this one does not log; on failure it keeps the tint as
            // passed in.
            return value;
        }
    }
}
