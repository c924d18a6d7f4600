/*
 * Stand-in for the host's net.minecraft.client.model.LlamaModel: only the members the mod calls.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class LlamaModel<T extends AbstractHorse> extends EntityModel<T> {
    private final ModelPart root;

    public LlamaModel(ModelPart root) { this.root = root; }

    /**
     * Poses nothing; the game's llama model turns the head and swings the legs.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) { }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) { root.render(poseStack, out, light, overlay, color); }
}
