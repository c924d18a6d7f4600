/*
 * Draws the material serum's plain skin over a body in a hard form whose own texture could not be
 * turned into a statue this frame (StatueTextures swaps it when it can). The skin is a texture per
 * material, drawn over the whole model at the form's skin alpha. eachLiving hands every living
 * renderer and player skin of an AddLayers event to a layer class, and is shared by the mod's
 * layers.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;

import java.util.function.Consumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The plain material skin of a body turned to iron, diamond or stone.
 */
public final class MaterialSkinLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    MaterialSkinLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** The plain skin of a form, for bodies whose own texture has no statue. */
    public static ResourceLocation skin(MaterialForm form) {
        return Visceral.id("textures/entity/material/" + form.skin + ".png");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        eachLiving(event, r -> r.addLayer(new MaterialSkinLayer<>(r)));
    }

    /** Hands every living renderer and player skin of the event to {@code add}. */
    @SuppressWarnings("rawtypes")
    public static void eachLiving(EntityRenderersEvent.AddLayers event, Consumer<LivingEntityRenderer> add) {
        for (String skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> r) add.accept(r);
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            EntityRenderer<?> renderer;
            try {
                @SuppressWarnings("unchecked")
                EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
                renderer = event.getRenderer(living);
            } catch (ClassCastException notLiving) {
                // The renderer of an entity that is not living takes no layers.
                continue;
            }
            if (renderer instanceof LivingEntityRenderer<?, ?> r) add.accept(r);
        }
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (RenderState.mode == RenderState.Mode.CAPTURE || entity.isInvisible()) return;
        MaterialForm form = StatueTextures.formOf(entity);
        // Sand draws itself, and a body whose texture became a statue needs no skin over it.
        if (!MaterialForm.hard(form) || StatueTextures.swappedNow(entity)) return;
        Draw.model(getParentModel(), poseStack, buffers.getBuffer(RenderType.entityTranslucent(skin(form))), light,
                LivingEntityRenderer.getOverlayCoords(entity, 0f), 1f, 1f, 1f, form.skinAlpha);
    }
}
