/*
 * Thin pass-throughs to game rendering calls, plus a few small computations: an ABGR/ARGB channel
 * swap, the hurt overlay value, and a young-model check. Pixel reads and writes keep the image's
 * ABGR layout; use swapRB to convert to and from ARGB.
 */
package dev.tomer.visceral.platform.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Small render-plumbing accessors. */
public final class Gfx {
    private Gfx() {}

    public static Direction nearest(double x, double y, double z) {
        return Direction.getNearest(x, y, z);
    }

    public static boolean solidRender(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isSolidRender(level, pos);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return RenderType.entityTranslucentCull(texture);
    }

    /** NativeImage.getPixelRGBA (ABGR). */
    public static int abgr(NativeImage image, int x, int y) {
        return image.getPixelRGBA(x, y);
    }

    public static void setAbgr(NativeImage image, int x, int y, int abgr) {
        image.setPixelRGBA(x, y, abgr);
    }

    /** ARGB&lt;-&gt;ABGR swap. */
    public static int swapRB(int c) {
        // Swaps bytes 0 and 2 and keeps alpha and green in place, so 0xFF112233 becomes
        // 0xFF332211. Applying it twice restores the input.
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    public static void lineBox(PoseStack ps, VertexConsumer lines, float x0, float y0, float z0,
                                float x1, float y1, float z1, float r, float g, float b, float a) {
        LevelRenderer.renderLineBox(ps, lines, x0, y0, z0, x1, y1, z1, r, g, b, a);
    }

    /** GL_DEPTH_BUFFER_BIT. */
    public static void clearDepth() {
        RenderSystem.clear(256, Minecraft.ON_OSX);
    }

    /** Hurt/death red overlay. */
    public static int overlay(LivingEntity entity) {
        // The overlay u is always 0. The v flag is set while the entity is hurt or dying, which
        // selects the red tint row of the overlay texture.
        return OverlayTexture.pack(OverlayTexture.u(0), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    /** First-person arm. */
    public static void playerHand(PlayerRenderer renderer, PoseStack ps, MultiBufferSource buffers, int light,
                                   AbstractClientPlayer player, boolean right) {
        if (right) {
            renderer.renderRightHand(ps, buffers, light, player);
        } else {
            renderer.renderLeftHand(ps, buffers, light, player);
        }
    }

    /** Is this model an EntityModel flagged as the young model? */
    public static boolean young(Object model) {
        // The pattern match yields false for null and for anything that is not an EntityModel.
        return model instanceof EntityModel<?> m && m.young;
    }
}
