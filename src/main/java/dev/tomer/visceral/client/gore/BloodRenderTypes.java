/*
 * The render type blood is drawn with in water: the haze of dissolved blood, its film on the
 * surface and the wisps a wound sheds under water. It blends like water itself (translucent, both
 * sides, no depth written), so the water and blood around it still show through. One type is
 * cached per texture.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Blood drawn in water.
 */
public final class BloodRenderTypes extends RenderType {
    /** One render type per texture. */
    private static final Map<ResourceLocation, RenderType> IN_WATER = new HashMap<>();

    /** Only forwards to RenderType, whose protected shard constants the types below use. */
    private BloodRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                             boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /** Translucent entity quads, sorted, culled on neither side and writing colour only. */
    public static RenderType inWater(ResourceLocation texture) {
        return IN_WATER.computeIfAbsent(texture, t -> RenderType.create(
                "visceral_blood_in_water",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }
}
