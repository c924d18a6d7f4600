/*
 * Stand-in for the host's net.minecraftforge.client.event.RenderHighlightEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge makes this class abstract, holding the target, camera and buffers, with an Entity
 * subclass; this stub holds nothing and only Block exists.
 */
public class RenderHighlightEvent extends Event {
    /** Posted before the outline of the block looked at is drawn; canceling it skips the outline. */
    @Cancelable
    public static class Block extends RenderHighlightEvent {
        private final BlockHitResult target;
        private final Camera camera;
        private final float partialTick;
        private final PoseStack poseStack;
        private final MultiBufferSource buffers;

        public Block(BlockHitResult target, Camera camera, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
            this.target = target;
            this.camera = camera;
            this.partialTick = partialTick;
            this.poseStack = poseStack;
            this.buffers = buffers;
        }

        public BlockHitResult getTarget() { return target; }
        public Camera getCamera() { return camera; }
        public float getPartialTick() { return partialTick; }
        public PoseStack getPoseStack() { return poseStack; }
        public MultiBufferSource getMultiBufferSource() { return buffers; }
    }
}
