/*
 * Stand-in for the host's net.minecraft.client.model.QuadrupedModel: only the members the mod calls.
 */
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import dev.tomer.visceral.mixin.client.QuadrupedModelAccessor;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class QuadrupedModel<T extends Entity> extends AgeableListModel<T> implements QuadrupedModelAccessor {
    protected final ModelPart head;
    protected final ModelPart body;
    protected final ModelPart rightHindLeg;
    protected final ModelPart leftHindLeg;
    protected final ModelPart rightFrontLeg;
    protected final ModelPart leftFrontLeg;

    /**
     * Takes only the root, so every quadruped gets the default baby proportions (head not scaled,
     * head offsets 5 and 2, body halved, body lift 24); the game's constructor takes these per
     * animal.
     */
    protected QuadrupedModel(ModelPart root) {
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
    }

    @Override
    protected Iterable<ModelPart> headParts() { return ImmutableList.of(head); }

    @Override
    protected Iterable<ModelPart> bodyParts() { return ImmutableList.of(body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg); }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.xRot = headPitch * ((float) Math.PI / 180.0F);
        head.yRot = netHeadYaw * ((float) Math.PI / 180.0F);
        rightHindLeg.xRot = leftFrontLeg.xRot = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        leftHindLeg.xRot = rightFrontLeg.xRot = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * 1.4F * limbSwingAmount;
    }

    @Override public ModelPart visceral$head() { return head; }
    @Override public ModelPart visceral$body() { return body; }
    @Override public ModelPart visceral$rightHindLeg() { return rightHindLeg; }
    @Override public ModelPart visceral$leftHindLeg() { return leftHindLeg; }
    @Override public ModelPart visceral$rightFrontLeg() { return rightFrontLeg; }
    @Override public ModelPart visceral$leftFrontLeg() { return leftFrontLeg; }
}
