/*
 * Builds the render types that draw blood boards over models and caches one per picture. over()
 * serves skin and armour boards: it uses the armour cutout shader with IN_FRONT, which shrinks the
 * model view slightly so the blood sits just nearer the eye than the surface below it. onItem()
 * serves held items and uses polygon-offset layering instead. Both maps gain one entry for each
 * new picture, and the shown code never removes entries. clearPicture lazily registers a
 * transparent 16×16 texture the first time it is asked for.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.tomer.visceral.Visceral;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4fStack;

/**
 * The render types that draw blood on skin, armour and held items: a cutout quad
 * drawn over the normal layers.
 */
public final class SkinBloodTypes extends RenderType {
    /** How far blood is pulled toward the eye, as a fraction of its view distance. */
    static final float TOWARD_EYE = 0.0005F;

    /** One render type per board: the texture is bound through the state. */
    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

    /** Toward the viewer, in view space, with the projection left alone: the model view
     *  is scaled by 0.9995 while the blood is drawn. */
    private static final RenderStateShard.LayeringStateShard IN_FRONT = new RenderStateShard.LayeringStateShard(
            "visceral_blood_in_front",
            () -> {
                // Scaling the model view uniformly about the eye moves every vertex 0.05% closer
                // along its own line of sight. A point 10 blocks away ends up 9.995 blocks away, 5
                // mm nearer, which is enough to win the depth test against the skin drawn at the
                // same depth. This matches TOWARD_EYE = 1 − 0.9995.
                Matrix4fStack stack = RenderSystem.getModelViewStack();
                stack.pushMatrix();
                stack.scale(0.9995F, 0.9995F, 0.9995F);
                RenderSystem.applyModelViewMatrix();
            },
            () -> {
                // Must pop exactly the matrix pushed in setup; otherwise the model-view stack
                // would grow with every blood draw and leave later rendering scaled.
                RenderSystem.getModelViewStack().popMatrix();
                RenderSystem.applyModelViewMatrix();
            });

    /**
     * Only forwards to RenderType. Extending RenderType is what gives this class access to the
     * protected shard constants used below.
     */
    private SkinBloodTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                           boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /** A fully clear 16×16 picture, registered once on first use. */
    private static ResourceLocation clear;

    public static ResourceLocation clearPicture() {
        // Created on the first call and cached; later calls return the same location without
        // registering again.
        if (clear == null) {
            clear = Visceral.id("dynamic/blood_paint_clear");
            // A NativeImage created with calloc starts zero-filled, so every pixel is fully
            // transparent.
            Minecraft.getInstance().getTextureManager().register(clear,
                    new DynamicTexture(new NativeImage(16, 16, true)));
        }
        return clear;
    }

    /** Render type per item picture, as {@link #TYPES}. */
    private static final Map<ResourceLocation, RenderType> ITEM_TYPES = new HashMap<>();

    /**
     * Blood on a held item: entity cutout shader, no culling, pushed forward by polygon
     * offset rather than {@link #IN_FRONT}.
     */
    public static RenderType onItem(ResourceLocation picture) {
        // One cached type per picture. The arguments are a 256-byte buffer, crumbling on, sorting
        // off; the composite state is built with an outline.
        return ITEM_TYPES.computeIfAbsent(picture, t -> RenderType.create(
                "visceral_item_blood",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING)
                        .createCompositeState(true)));
    }

    /** Blood over a skin or armour picture — see {@link BloodSkins}. */
    public static RenderType over(ResourceLocation picture) {
        // Same vertex format and buffer settings as onItem, but with the armour cutout shader and
        // IN_FRONT in place of polygon offset.
        return TYPES.computeIfAbsent(picture, t -> RenderType.create(
                "visceral_skin_blood",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_ARMOR_CUTOUT_NO_CULL_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(t, false, false))
                        .setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setLayeringState(IN_FRONT)
                        .createCompositeState(true)));
    }
}
