/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.layers.SlimeOuterLayer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.tomer.visceral.mixin.client.SlimeOuterLayerAccessor;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class SlimeOuterLayer<T extends LivingEntity> extends RenderLayer<T, SlimeModel<T>> implements SlimeOuterLayerAccessor {
    private final EntityModel<T> model;

    public SlimeOuterLayer(RenderLayerParent<T, SlimeModel<T>> renderer, EntityModelSet modelSet) {
        super(renderer);
        this.model = new SlimeModel<>(modelSet.bakeLayer(new ModelLayerLocation(ResourceLocation.withDefaultNamespace("slime"), "outer")));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Unlike the game, which then draws this outer model with a translucent render type, this
        // stub only poses the model and draws nothing.
        if (entity.isInvisible()) return;
        getParentModel().copyPropertiesTo(model);
        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    @Override public EntityModel<?> visceral$model() { return model; }
}
