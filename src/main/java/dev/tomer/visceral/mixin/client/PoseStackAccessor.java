/*
 * Gives direct access to PoseStack's private deque of poses, so callers can reach the whole stack
 * and not only its top entry.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Deque;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PoseStack.class)
public interface PoseStackAccessor {

    @Accessor("poseStack")
    Deque<PoseStack.Pose> visceral$poses();
}
