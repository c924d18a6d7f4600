/*
 * Implements the PoseDriver draw step for the classic path by handing every argument straight to
 * the entity renderer's own render method, so the pose stack and buffers reach vanilla exactly as
 * received.
 */
package dev.tomer.visceral.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.draw.PoseDriver;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

/** The classic path. Delegates to vanilla unchanged and touches no matrices. */
public final class Driver implements PoseDriver {

    @Override
    public void draw(final EntityRenderer renderer, final Entity entity,
                     final float entityYaw, final float partialTick, final PoseStack poseStack,
                     final MultiBufferSource buffers, final int light) {
        // Any matrix pushes and pops are left to the renderer itself.
        renderer.render(entity, entityYaw, partialTick, poseStack, buffers, light);
    }
}
