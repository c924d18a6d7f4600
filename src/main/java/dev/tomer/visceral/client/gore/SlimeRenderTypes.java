/*
 * The render type of a gel slime's walls, skin and inside alike: translucent entity quads drawn
 * from both sides, so the far wall shows through the near one, and sorted so the layers blend in
 * order. One type is cached per texture.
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
 * A slime's see-through walls.
 */
public final class SlimeRenderTypes extends RenderType {
    /** One render type per texture. */
    private static final Map<ResourceLocation, RenderType> WALL = new HashMap<>();

    /** Only forwards to RenderType, whose protected shard constants the types below use. */
    private SlimeRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                             boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /** Translucent, unculled, sorted entity quads on the texture. */
    public static RenderType wall(ResourceLocation texture) {
        return WALL.computeIfAbsent(texture, t -> RenderType.create(
                "visceral_slime_wall",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .createCompositeState(true)));
    }
}
