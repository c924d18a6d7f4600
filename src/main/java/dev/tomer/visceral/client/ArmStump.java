/*
 * Draws a player's arm cut short, followed by a three-layer cap on the cut end. First the skin arm
 * and its sleeve are drawn squashed to `LEFT` of their height around the arm's pivot. Then, in the
 * arm's own transform, three flat coloured quads are stacked at the cut: a rim, flesh and bone.
 * Each quad takes its colour from its vertices, sampling a plain white texture.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.Skins;
import dev.tomer.visceral.platform.client.Vx;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws a shortened player arm with a coloured cap over the cut end. */
final class ArmStump {
    /** How much of the arm's length is kept. */
    static final float LEFT = .55f;
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    private ArmStump() {}

    static void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       ModelPart arm, ModelPart sleeve, boolean right) {
        // Streamer-safe mode draws no stump at all.
        if (VisceralConfig.look(VisceralConfig.CLIENT.streamerSafe)) return;

        // The arm and sleeve, squashed along their length around the arm's pivot.
        arm.xRot = 0;
        sleeve.xRot = 0;
        // Picks the skin texture for this player's body, which is used for both the solid arm and
        // the translucent sleeve.
        ResourceLocation skin = StatueTextures.forBody(player, Skins.texture(player));
        ps.pushPose();
        // Model coordinates are in pixels, and dividing by 16 turns them into blocks. Moving to
        // the pivot, scaling, then moving back keeps the shoulder end fixed. Without the two
        // translations the scale would pull the arm toward the origin and away from the shoulder.
        ps.translate(arm.x / 16f, arm.y / 16f, arm.z / 16f);
        ps.scale(1, LEFT, 1);
        ps.translate(-arm.x / 16f, -arm.y / 16f, -arm.z / 16f);
        arm.render(ps, buffers.getBuffer(RenderType.entitySolid(skin)), light, OverlayTexture.NO_OVERLAY);
        sleeve.render(ps, buffers.getBuffer(RenderType.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // The cap over the cut end, drawn in the arm's own frame.
        ps.pushPose();
        arm.translateAndRotate(ps);
        boolean slim = Skins.slim(player);
        // Slim skins have 3-pixel arms and others 4. The start offset shifts to match, so the cap
        // spans the arm's width for either side and build.
        float w = slim ? 3 : 4;
        float x0 = right ? (slim ? -2 : -3) : -1;
        float y = 10 * LEFT; // height of the cut face, in model pixels

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        Matrix4f pose = ps.last().pose();
        Matrix3f normal = ps.last().normal();

        // Outer rim: the player's own colour darkened to two thirds, or a dark red by default.
        int own = GoreMaterials.playerColour(player);
        // A value of -1 means the player has no colour of their own. Otherwise each channel is cut
        // to two thirds: for example, 0x9060C0 (144, 96, 192) becomes (96, 64, 128), which is
        // 0x604080.
        int rim = own == -1 ? 0x5A0A08 : ((own >> 16) & 255) * 2 / 3 << 16
                | ((own >> 8) & 255) * 2 / 3 << 8 | (own & 255) * 2 / 3;
        quad(vc, pose, normal, x0 / 16f, (x0 + w) / 16f, -.125f, .125f, y / 16f, rim, light);
        // The core: flesh, then bone in the middle.
        quad(vc, pose, normal, (x0 + .5f) / 16f, (x0 + w - .5f) / 16f, -.09375f, .09375f, (y + .03f) / 16f, 0x9A1A14, light);
        float cx = x0 + w / 2;
        quad(vc, pose, normal, (cx - .6f) / 16f, (cx + .6f) / 16f, -.0375f, .0375f, (y + .06f) / 16f, 0xE8E0CC, light);
        ps.popPose();
    }

    // Upward-facing flat-coloured quad; every corner samples the middle of the white texture.
    private static void quad(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                             float x0, float x1, float z0, float z1, float y, int rgb, int light) {
        // The corners run around the rectangle in order, so the four vertices form a single quad.
        // The fixed UV keeps the texture colour uniform, leaving the vertex colour in charge, and
        // the no-cull render type shows the quad from below as well.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        float[][] corners = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        for (float[] c : corners) {
            Vx.of(vc).vertex(pose, c[0], y, c[1]).color(r, g, b, 255).uv(.5f, .5f)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(normal, 0, 1, 0).endVertex();
        }
    }
}
