/*
 * Stand-in for the host's net.minecraft.client.model.AgeableListModel: only the members the mod calls.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.tomer.visceral.render.classic.AgeableListModelAccessor;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> implements AgeableListModelAccessor {
    private final boolean scaleHead;
    private final float babyYHeadOffset;
    private final float babyZHeadOffset;
    private final float babyHeadScale;
    private final float babyBodyScale;
    private final float bodyYOffset;

    protected AgeableListModel(boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset, float babyHeadScale, float babyBodyScale, float bodyYOffset) {
        this.scaleHead = scaleHead;
        this.babyYHeadOffset = babyYHeadOffset;
        this.babyZHeadOffset = babyZHeadOffset;
        this.babyHeadScale = babyHeadScale;
        this.babyBodyScale = babyBodyScale;
        this.bodyYOffset = bodyYOffset;
    }

    protected AgeableListModel() { this(false, 5.0F, 2.0F, 2.0F, 2.0F, 24.0F); }

    protected abstract Iterable<ModelPart> headParts();
    protected abstract Iterable<ModelPart> bodyParts();

    @Override public boolean visceral$scaleHead() { return scaleHead; }
    @Override public float visceral$babyYHeadOffset() { return babyYHeadOffset; }
    @Override public float visceral$babyZHeadOffset() { return babyZHeadOffset; }
    @Override public float visceral$babyHeadScale() { return babyHeadScale; }
    @Override public float visceral$babyBodyScale() { return babyBodyScale; }
    @Override public float visceral$bodyYOffset() { return bodyYOffset; }
    @Override public Iterable<ModelPart> visceral$headParts() { return headParts(); }
    @Override public Iterable<ModelPart> visceral$bodyParts() { return bodyParts(); }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) {
        if (young) {
            poseStack.pushPose();
            if (scaleHead) {
                float s = 1.5F / babyHeadScale;
                poseStack.scale(s, s, s);
            }
            poseStack.translate(0.0F, babyYHeadOffset / 16.0F, babyZHeadOffset / 16.0F);
            for (ModelPart part : headParts()) part.render(poseStack, out, light, overlay, color);
            poseStack.popPose();
            poseStack.pushPose();
            float s = 1.0F / babyBodyScale;
            poseStack.scale(s, s, s);
            poseStack.translate(0.0F, bodyYOffset / 16.0F, 0.0F);
            for (ModelPart part : bodyParts()) part.render(poseStack, out, light, overlay, color);
            poseStack.popPose();
        } else {
            for (ModelPart part : headParts()) part.render(poseStack, out, light, overlay, color);
            for (ModelPart part : bodyParts()) part.render(poseStack, out, light, overlay, color);
        }
    }
}
