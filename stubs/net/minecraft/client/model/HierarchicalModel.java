/*
 * Stand-in for the host's net.minecraft.client.model.HierarchicalModel: only the members the mod calls.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    public abstract ModelPart root();

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) {
        root().render(poseStack, out, light, overlay, color);
    }
}
