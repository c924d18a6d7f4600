/*
 * Stand-in for the host's net.minecraft.client.model.AnimationUtils: only the members the mod calls.
 */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class AnimationUtils {
    /** Both arms held out forward, raised further while attacking, with an idle sway. */
    public static void animateZombieArms(ModelPart leftArm, ModelPart rightArm, boolean aggressive, float attackTime, float ageInTicks) {
        float swing = (float) Math.sin(attackTime * Math.PI);
        float lift = (float) Math.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * Math.PI);
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightArm.yRot = -(0.1F - swing * 0.6F);
        leftArm.yRot = 0.1F - swing * 0.6F;
        float raise = (float) -Math.PI / (aggressive ? 1.5F : 2.25F);
        rightArm.xRot = raise + swing * 1.2F - lift * 0.4F;
        leftArm.xRot = raise + swing * 1.2F - lift * 0.4F;
        float sway = (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
        rightArm.zRot += (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.zRot -= (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        rightArm.xRot += sway;
        leftArm.xRot -= sway;
    }
}
