/*
 * Stand-in for the host's net.minecraft.client.model.ArmedModel: only the members the mod calls.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel {
    void translateToHand(HumanoidArm arm, PoseStack poseStack);
}
