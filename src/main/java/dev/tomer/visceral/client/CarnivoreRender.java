/*
 * Draws a carnivore player's head split open at the mouth, with the mouth's floor, roof and teeth
 * between the two halves. On the vanilla path, thirdPerson runs after the model is posed. It
 * stores the lower half's pose in DRAWN under the entity id and the current RenderState.frame,
 * then hides the head and hat; the Layer added by onAddLayers reads that record in the same frame
 * and calls drawOpen. The Epic Fight path builds both half matrices from its own head matrix,
 * draws at once and keeps the result in EF_DRAWN for efOpen. ghost draws a jaw from its hinge and
 * axes with the shared static alpha lowered, then flushes. All geometry is given in head pixels
 * and goes through headPart, tooth, neck and quad into poly, which divides by 16.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.platform.client.Skins;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The carnivore jaw: the head drawn as two halves split at the mouth, with the inside
 * of the mouth and the teeth between them.
 *
 * <p>It is drawn on three paths: the vanilla player renderer ({@link #thirdPerson} and
 * its {@link Layer}), Epic Fight ({@link #epicFight}), and the translucent
 * {@link #ghost}.</p>
 */
public final class CarnivoreRender {
    private CarnivoreRender() {}

    /**
     * A 16-pixel sheet: the floor samples its lower-left 8x8 quadrant, the roof its upper-left,
     * and the teeth single texels in columns 8 to 10 of row 0.
     */
    static final ResourceLocation MOUTH =
            Visceral.id("textures/entity/carnivore_mouth.png");

    /** What the layer needs for one carnivore, per pass: the lower half's offset and
     *  rotation, whether the hat was showing, the frame it was recorded in, and the lunge. */
    record Drawn(float x, float y, float z,
                 float xRot, float yRot, float zRot,
                 boolean hat, long frame, double lunge) {}

    /**
     * Keyed by entity id; thirdPerson writes it and Layer reads it. Entries stamped with an older
     * frame are ignored rather than removed, so a missed clear cannot draw a stale jaw.
     */
    private static final Map<Integer, Drawn> DRAWN = new HashMap<>();

    /** Forget last frame. */
    static void clear() {
        // Empties both the vanilla and the Epic Fight records.
        DRAWN.clear();
        EF_DRAWN.clear();
    }

    // ── Vanilla: the player model ────────────────────────────────────────────────────

    /** After the model is posed: lean it, and when the jaw is open, record where the lower
     *  half goes and hide the head and hat so the layer can draw the open jaw instead. */
    static void thirdPerson(Player player, HumanoidModel<?> m, float partial) {
        // Removed first, so a jaw that closed, or a player who is no longer a carnivore, leaves no
        // record from an earlier pass.
        DRAWN.remove(player.getId());
        if (!MaterialForms.carnivore(player)) return;

        // The lean is applied to every carnivore, even when the jaw is shut.
        JawPose.lean(m, CarnivoreLean.of(player, partial));

        double angle = CarnivoreClient.angle(player, partial);
        double lunge = CarnivoreClient.lunge(player, partial);
        // Below 0.01 for both angle and lunge, or when invisible, nothing is recorded and the head
        // stays visible for the vanilla renderer to draw whole.
        if ((angle < 0.01 && Math.abs(lunge) < 0.01) || player.isInvisible()) return;

        ModelPart head = m.head;
        // Read before the hat is hidden below.
        boolean hat = m.hat.visible;
        // turn is in degrees, [0] a yaw and [1] a pitch, added on top of the head's own pose so
        // both halves follow it.
        double[] turn = CarnivoreClient.turn(player, partial);
        head.yRot += (float) Math.toRadians(turn[0]);
        head.xRot += (float) Math.toRadians(turn[1]);

        // low holds the lower half's x, y, z offset in model pixels, then its x, y, z rotation in
        // radians, worked out from the already turned head.
        float[] low = JawPose.openFields(head, angle, lunge);
        // The frame stamp lets the layer reject this record on any later frame.
        DRAWN.put(player.getId(),
                new Drawn(low[0], low[1], low[2], low[3], low[4], low[5], hat, RenderState.frame, lunge));

        // The hat follows the turned head; both are hidden, the layer draws them open.
        m.hat.copyFrom(head);
        // Hidden here, the head still keeps its pose, which draw reads through translateAndRotate
        // for the upper half.
        head.visible = false;
        m.hat.visible = false;
    }

    // ── The mouth, added ─────────────────────────────────────────────────────────────

    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Every player skin renderer gets the layer, so each model variant draws the jaw.
        for (String skin : event.getSkins()) {
            EntityRenderer<?> r = event.getSkin(skin);
            if (r instanceof LivingEntityRenderer<?, ?> living
                    && living.getModel() instanceof PlayerModel<?>) {
                // The unchecked cast rests on the instanceof checks just above.
                @SuppressWarnings("unchecked")
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer =
                        (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) living;
                renderer.addLayer(new Layer(renderer));
            }
        }
    }

    /** Draws the open jaw recorded by {@link #thirdPerson}, only for the frame it was
     *  recorded in. */
    static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack ps, MultiBufferSource buffers, int light,
                           AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                           float partial, float age, float netHeadYaw, float headPitch) {
            // Skip the lookup when nothing is open.
            Drawn d = DRAWN.isEmpty() ? null : DRAWN.get(player.getId());
            // Only a record made in this frame is drawn; one left from a frame where thirdPerson
            // did not run is skipped.
            if (d == null || d.frame != RenderState.frame) return;
            // Drawing goes through Safe.run under this label.
            Safe.run("carnivore jaw", () ->
                    draw(ps, buffers, light, player, getParentModel(), d));
        }
    }

    private static ResourceLocation skin(AbstractClientPlayer player) {
        // The skin drawn is whatever StatueTextures.forBody picks, given the player's own skin
        // texture.
        return StatueTextures.forBody(player, Skins.texture(player));
    }

    /** Builds the two poses from what {@link #thirdPerson} recorded and the model's head,
     *  and draws the open jaw. */
    private static void draw(PoseStack ps, MultiBufferSource buffers, int light,
                             AbstractClientPlayer player, PlayerModel<?> model, Drawn d) {
        // The lower pose is the layer's current model space plus the recorded offset, divided by
        // 16 to turn pixels into blocks, then rotated Z, then Y, then X.
        ps.pushPose();
        ps.translate(d.x / 16F, d.y / 16F, d.z / 16F);
        ps.mulPose(new Quaternionf().rotationZYX(d.zRot, d.yRot, d.xRot));
        PoseStack.Pose lower = ps.last();
        // Each pose is captured with last() before it is popped, so the stack ends as it started.
        ps.popPose();

        ps.pushPose();
        // The head is hidden but still posed, turn included, so this gives the upper half's space.
        model.head.translateAndRotate(ps);
        PoseStack.Pose upper = ps.last();
        ps.popPose();

        // An overlay built with 0 for the white flash; the mouth is drawn cut out (ghost false)
        // with the recorded lunge.
        drawOpen(lower, upper, buffers, light, LivingEntityRenderer.getOverlayCoords(player, 0F),
                skin(player), d.hat, false, d.lunge);
    }

    // ── The jaw, and the geometry that is the jaw ────────────────────────────────────

    /** Both halves of the jaw, each in its own pose: the head's skin, the inside of the
     *  mouth and the teeth. */
    static void drawOpen(PoseStack.Pose lower, PoseStack.Pose upper,
                         MultiBufferSource buffers, int light, int overlay,
                         ResourceLocation skin, boolean hat) {
        // Defaults to a cut-out mouth and no lunge.
        drawOpen(lower, upper, buffers, light, overlay, skin, hat, false);
    }

    /** @param ghost draw the inside of the mouth translucent instead of cut out */
    static void drawOpen(PoseStack.Pose lower, PoseStack.Pose upper,
                         MultiBufferSource buffers, int light, int overlay,
                         ResourceLocation skin, boolean hat, boolean ghost) {
        // Defaults to no lunge, so the neck is not drawn.
        drawOpen(lower, upper, buffers, light, overlay, skin, hat, ghost, 0);
    }

    /** @param lunge how far the jaw is thrust forward; it sets the length of the neck
     *               drawn behind the lower half */
    static void drawOpen(PoseStack.Pose lower, PoseStack.Pose upper,
                         MultiBufferSource buffers, int light, int overlay,
                         ResourceLocation skin, boolean hat, boolean ghost, double lunge) {
        // The neck, both head halves and both hat layers all share this one translucent skin
        // buffer.
        VertexConsumer skinVc = buffers.getBuffer(RenderType.entityTranslucent(skin));
        // Head y runs from -8 at the top to 0 at the bottom. Splitting at -3 gives the upper half
        // 5 pixels (-8 to -3) and the lower half 3 (-3 to 0).
        float split = -3.0F;

        // The neck, only where the lunge stretches one.
        float neck = (float) JawPose.neckPx(lunge);
        // neckPx of the lunge sets the extra length; zero or less draws no neck.
        if (neck > 0) neck(lower, skinVc, neck, light, overlay);

        // The lower half of the head, and its hat layer.
        headPart(lower, skinVc, 0, -4, split, 0, -4, 4, -8, 0, false, light, overlay);
        // The hat is 0.5 pixels larger on every side and sits at u 32. Its lower band -3..0.5 of
        // -8.5..0.5 maps to rows about 12.89 to 16.
        if (hat) headPart(lower, skinVc, 32, -4.5f, split, 0.5f, -4.5f, 4.5f, -8.5f, 0.5f, true, light, overlay);

        // The upper half of the head, and its hat layer.
        headPart(upper, skinVc, 0, -4, -8, split, -4, 4, -8, 0, false, light, overlay);
        if (hat) headPart(upper, skinVc, 32, -4.5f, -8.5f, split, -4.5f, 4.5f, -8.5f, 0.5f, true, light, overlay);

        // The ghost needs the mouth translucent too, so that it fades with alpha.
        VertexConsumer mouth = buffers.getBuffer(ghost
                ? RenderType.entityTranslucent(MOUTH)
                : RenderType.entityCutoutNoCull(MOUTH));

        // The floor of the mouth, on the lower half.
        quad(lower, mouth, new float[][] {
                {4, split, -4}, {-4, split, -4}, {-4, split, 4}, {4, split, 4},
        }, 0, -1, 0, 0, 8, 8, 16, light, overlay);

        // The lower teeth, standing on the floor.
        for (float[] t : LOWER_TEETH)
            tooth(lower, mouth, t[0], t[1], split - 1.2f, split, light, overlay, false);

        // The roof of the mouth, on the upper half.
        quad(upper, mouth, new float[][] {
                {4, split, -4}, {-4, split, -4}, {-4, split, 4}, {4, split, 4},
        }, 0, 1, 0, 0, 0, 8, 8, light, overlay);

        // The upper teeth, hanging from the roof.
        for (float[] t : UPPER_TEETH)
            tooth(upper, mouth, t[0], t[1], split, split + 1.2f, light, overlay, true);
    }

    /** Only the inside of the mouth and the teeth, without the head's skin. */
    static void drawMouth(PoseStack.Pose lower, PoseStack.Pose upper,
                          MultiBufferSource buffers, int light, int overlay) {
        // This must match drawOpen's split so the mouth meets the halves' cut faces.
        float split = -3.0F;
        // Always cut out, and no skin is drawn here.
        VertexConsumer mouth = buffers.getBuffer(RenderType.entityCutoutNoCull(MOUTH));
        // The floor uses the lower-left quadrant (u 0..8, v 8..16); its normal points to negative
        // y, toward the roof.
        quad(lower, mouth, new float[][] {
                {4, split, -4}, {-4, split, -4}, {-4, split, 4}, {4, split, 4},
        }, 0, -1, 0, 0, 8, 8, 16, light, overlay);
        // y grows downward, so lower teeth span -4.2 to -3 and rise 1.2 pixels above the floor.
        for (float[] t : LOWER_TEETH)
            tooth(lower, mouth, t[0], t[1], split - 1.2f, split, light, overlay, false);
        // The roof uses the upper-left quadrant (u 0..8, v 0..8), with its normal toward positive
        // y.
        quad(upper, mouth, new float[][] {
                {4, split, -4}, {-4, split, -4}, {-4, split, 4}, {4, split, 4},
        }, 0, 1, 0, 0, 0, 8, 8, light, overlay);
        // Upper teeth span -3 to -1.8 and hang 1.2 pixels below the roof.
        for (float[] t : UPPER_TEETH)
            tooth(upper, mouth, t[0], t[1], split, split + 1.2f, light, overlay, true);
    }

    /** The neck behind the lower half, {@code length} pixels longer than the head: four
     *  sides, all with the same patch of the skin. */
    private static void neck(PoseStack.Pose lower, VertexConsumer vc, float length,
                             int light, int overlay) {
        // A box 4 pixels wide and 2.5 tall, starting at z 3 inside the head and ending at z 4 +
        // length.
        float x0 = -2, x1 = 2, y0 = -2.5f, y1 = 0, z0 = 3, z1 = 4 + length;

        Vector3f v0 = new Vector3f(x0, y0, z0), v1 = new Vector3f(x1, y0, z0);
        Vector3f v2 = new Vector3f(x1, y1, z0), v3 = new Vector3f(x0, y1, z0);
        Vector3f v4 = new Vector3f(x0, y0, z1), v5 = new Vector3f(x1, y0, z1);
        Vector3f v6 = new Vector3f(x1, y1, z1), v7 = new Vector3f(x0, y1, z1);

        // Every side stretches the same 4x4 patch, u 18..22 and v 2..6, of the 64-pixel skin.
        float u0 = 18, u1 = 22, va = 2, vb = 6;
        // Only the left, right, top and bottom faces are drawn; the two ends are left open.
        poly(lower, vc, new Vector3f[] { v0, v4, v7, v3 }, u0, va, u1, vb, -1, 0, 0, 64, light, overlay);
        poly(lower, vc, new Vector3f[] { v5, v1, v2, v6 }, u0, va, u1, vb,  1, 0, 0, 64, light, overlay);
        poly(lower, vc, new Vector3f[] { v5, v4, v0, v1 }, u0, va, u1, vb,  0,-1, 0, 64, light, overlay);
        poly(lower, vc, new Vector3f[] { v2, v3, v7, v6 }, u0, va, u1, vb,  0, 1, 0, 64, light, overlay);
    }

    // ── Epic Fight: the same jaw, on its matrices ────────────────────────────────────

    /** The space and upper-half model matrix drawn for one player, and the frame it was
     *  drawn in. Cleared like {@link #DRAWN}. */
    record EfDrawn(Matrix4f space, Matrix4f upper, long frame) {}
    /**
     * Written only by epicFight, and read through efOpen with the same frame check.
     */
    private static final Map<Integer, EfDrawn> EF_DRAWN = new HashMap<>();

    /** Whether a carnivore's jaw is open enough to draw — the same gate as
     *  {@link #thirdPerson}. */
    public static boolean opens(Player player, float partial) {
        // The same 0.01 thresholds and invisibility test as thirdPerson, with the carnivore test
        // folded in.
        return MaterialForms.carnivore(player) && !player.isInvisible()
                && (CarnivoreClient.angle(player, partial) >= 0.01
                || Math.abs(CarnivoreClient.lunge(player, partial)) >= 0.01);
    }

    /**
     * Draws the open jaw from Epic Fight's matrices; {@code false} when there is no
     * open mouth to draw.
     *
     * @param space      the matrix the head model is placed in
     * @param headModel  the head's model matrix
     */
    public static boolean epicFight(Player player, Matrix4f space, Matrix4f headModel,
                                    MultiBufferSource buffers, int light, float partial) {
        // Removed first, so a frame that draws nothing leaves efOpen returning null.
        EF_DRAWN.remove(player.getId());
        // Also requires a client player, because skin needs one.
        if (!opens(player, partial) || !(player instanceof AbstractClientPlayer client)) return false;

        double angle = CarnivoreClient.angle(player, partial);
        double lunge = CarnivoreClient.lunge(player, partial);
        double[] turn = CarnivoreClient.turn(player, partial);
        // The chain runs head, then turned (yaw, pitch), then lower (the lunge), then upper (the
        // hinge angle applied to the lower half). Each step writes into a fresh matrix, so
        // headModel is not changed.
        Matrix4f turned = JawPose.turned(headModel, Math.toRadians(turn[0]), Math.toRadians(turn[1]), new Matrix4f());
        Matrix4f lowerModel = JawPose.lower(turned, lunge, new Matrix4f());
        Matrix4f upperModel = JawPose.upper(lowerModel, angle, new Matrix4f());

        boolean hat = player.isModelPartShown(PlayerModelPart.HAT);
        // space is copied for each product, so the caller's matrix stays as it was.
        drawOpen(pose(new Matrix4f(space).mul(lowerModel)), pose(new Matrix4f(space).mul(upperModel)),
                buffers, light, LivingEntityRenderer.getOverlayCoords(player, 0F), skin(client), hat, false, lunge);
        // space is stored as a copy; upperModel is a matrix built just above, so it is shared with
        // no one.
        EF_DRAWN.put(player.getId(), new EfDrawn(new Matrix4f(space), upperModel, RenderState.frame));
        return true;
    }

    /** The jaw as {@link #epicFight} drew it; {@code null} when this frame drew none
     *  for the entity. */
    @Nullable
    static EfDrawn efOpen(Entity entity) {
        // The emptiness test skips the hash lookup in the common case where no jaw is open.
        EfDrawn d = EF_DRAWN.isEmpty() ? null : EF_DRAWN.get(entity.getId());
        // A record from an earlier frame counts as no jaw.
        return d != null && d.frame == RenderState.frame ? d : null;
    }

    /** A pose that is nothing but {@code m}. */
    static PoseStack.Pose pose(Matrix4f m) {
        // Returns the top pose of a fresh stack that holds only m.
        return poseStack(m).last();
    }

    /** A pose stack holding {@code m} and the normal matrix that goes with it. */
    static PoseStack poseStack(Matrix4f m) {
        PoseStack ps = new PoseStack();
        // The fresh stack's top pose is overwritten with m.
        ps.last().pose().set(m);
        // Normals take the inverse transpose; scaling by the cube root of the determinant
        // undoes a uniform scale in it.
        float det = Math.abs(new Matrix3f(m).determinant());
        // For example, m scaled uniformly by 2 has a determinant of 8. Its inverse transpose
        // carries a factor of 1/2, and the cube root 2 cancels it, leaving unit-length normals. A
        // near-singular matrix skips the scaling.
        ps.last().normal().set(new Matrix3f(m).invert().transpose())
                .scale(det > 1e-12f ? (float) Math.cbrt(det) : 1f);
        return ps;
    }

    // The teeth: each (x, z) is where one tooth stands, in head pixels.
    static final float[][] UPPER_TEETH = {
            {-3,-3.4f}, {-1,-3.4f}, {1,-3.4f}, {3,-3.4f},
            {-3.4f,-1}, {-3.4f,1.5f}, {3.4f,-1}, {3.4f,1.5f},
    };
    /**
     * The lower front teeth at x -2, 0 and 2 fall between the upper ones at -3, -1, 1 and 3. At
     * ±3.4 with half-width 0.5, each tooth ends 0.1 pixels inside the 4-pixel wall.
     */
    static final float[][] LOWER_TEETH = {
            {-2,-3.4f}, {0,-3.4f}, {2,-3.4f},
            {-3.4f,0}, {-3.4f,2.5f}, {3.4f,0}, {3.4f,2.5f},
    };

    /** One band of the head (or its hat layer), from {@code y0} to {@code y1}, out of the
     *  full head from {@code fy0} to {@code fy1}.
     *  {@code v = 8 + 8·(y − fy0)/(fy1 − fy0)}: the rows the whole cube would have had. */
    private static void headPart(PoseStack.Pose pose, VertexConsumer vc, int u,
                                 float x0, float y0, float y1, float z0, float z1,
                                 float fy0, float fy1, boolean inflated, int light, int overlay) {
        // Bands are always centred on x.
        float x1 = -x0;
        // va and vb place this band's rows inside the 8-pixel side strip, as if the whole cube
        // were drawn.
        float va = 8 + (y0 - fy0) / (fy1 - fy0) * 8;
        float vb = 8 + (y1 - fy0) / (fy1 - fy0) * 8;

        Vector3f v0 = new Vector3f(x0, y0, z0), v1 = new Vector3f(x1, y0, z0);
        Vector3f v2 = new Vector3f(x1, y1, z0), v3 = new Vector3f(x0, y1, z0);
        Vector3f v4 = new Vector3f(x0, y0, z1), v5 = new Vector3f(x1, y0, z1);
        Vector3f v6 = new Vector3f(x1, y1, z1), v7 = new Vector3f(x0, y1, z1);

        // The four sides.
        poly(pose, vc, new Vector3f[] { v0, v4, v7, v3 }, u,      va, u + 8,  vb,-1,0,0, 64, light, overlay);
        poly(pose, vc, new Vector3f[] { v1, v0, v3, v2 }, u + 8,  va, u + 16, vb, 0,0,-1, 64, light, overlay);
        poly(pose, vc, new Vector3f[] { v5, v1, v2, v6 }, u + 16, va, u + 24, vb, 1,0,0, 64, light, overlay);
        poly(pose, vc, new Vector3f[] { v4, v5, v6, v7 }, u + 24, va, u + 32, vb, 0,0,1, 64, light, overlay);

        // Top and bottom only where this band reaches the head's own edge.
        if (Math.abs(y0 - fy0) < 0.0001)
            poly(pose, vc, new Vector3f[] { v5, v4, v0, v1 }, u + 8, 0, u + 16, 8, 0,-1,0, 64, light, overlay);
        // Only the lower half reaches fy1. This face's v runs from 8 down to 0, flipping the
        // texture.
        if (Math.abs(y1 - fy1) < 0.0001)
            poly(pose, vc, new Vector3f[] { v2, v3, v7, v6 }, u + 16, 8, u + 24, 0, 0,1,0, 64, light, overlay);
    }

    /** One tooth: a one-pixel box from {@code ya} to {@code yb}, each face a single texel
     *  of the mouth texture. */
    private static void tooth(PoseStack.Pose pose, VertexConsumer vc, float cx, float cz,
                              float ya, float yb, int light, int overlay, boolean upper) {
        // A 1x1 pixel footprint centred on (cx, cz).
        float x0 = cx - 0.5f, x1 = cx + 0.5f;
        float z0 = cz - 0.5f, z1 = cz + 0.5f;

        Vector3f v0 = new Vector3f(x0, ya, z0), v1 = new Vector3f(x1, ya, z0);
        Vector3f v2 = new Vector3f(x1, yb, z0), v3 = new Vector3f(x0, yb, z0);
        Vector3f v4 = new Vector3f(x0, ya, z1), v5 = new Vector3f(x1, ya, z1);
        Vector3f v6 = new Vector3f(x1, yb, z1), v7 = new Vector3f(x0, yb, z1);

        // Texel columns of the mouth texture: lit, plain and shaded.
        float lit = 8, plain = 9, shade = 10;
        // In both rows, the face at the tooth's tip gets lit and its root gets shade: an upper
        // tooth's tip is at yb, a lower tooth's at ya.
        texel(pose, vc, new Vector3f[] { v0, v4, v7, v3 }, plain,-1,0,0, light, overlay);
        texel(pose, vc, new Vector3f[] { v1, v0, v3, v2 }, lit,    0,0,-1, light, overlay);
        texel(pose, vc, new Vector3f[] { v5, v1, v2, v6 }, plain,  1,0,0, light, overlay);
        texel(pose, vc, new Vector3f[] { v4, v5, v6, v7 }, shade,  0,0,1, light, overlay);
        texel(pose, vc, new Vector3f[] { v5, v4, v0, v1 }, upper ? shade : lit, 0,-1,0, light, overlay);
        texel(pose, vc, new Vector3f[] { v2, v3, v7, v6 }, upper ? lit : shade,  0,1,0, light, overlay);
    }

    /** A face drawn with one texel of the mouth texture. */
    private static void texel(PoseStack.Pose pose, VertexConsumer vc, Vector3f[] v,
                              float u, float nx, float ny, float nz, int light, int overlay) {
        // Sampling 0.25..0.75 inside the texel keeps the face on one colour without bleeding into
        // neighbours. For u 8 that is 8.25/16 to 8.75/16 on row 0.
        poly(pose, vc, v, u + 0.25f, 0.25f, u + 0.75f, 0.75f, nx, ny, nz, 16, light, overlay);
    }

    // ── Emission ─────────────────────────────────────────────────────────────────────

    /** A quad from four corners in pixels, on the 16px mouth texture. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float[][] c,
                             float nx, float ny, float nz, float u0, float v0, float u1, float v1,
                             int light, int overlay) {
        Vector3f[] v = new Vector3f[4];
        // Corners are copied into new vectors in the order given, which sets their UV corners in
        // poly.
        for (int i = 0; i < 4; i++) v[i] = new Vector3f(c[i][0], c[i][1], c[i][2]);
        poly(pose, vc, v, u0, v0, u1, v1, nx, ny, nz, 16, light, overlay);
    }

    /** One quad, in pixels; its texture in pixels too, over a sheet {@code tex} pixels
     *  wide. {@code v[0]} gets {@code (u1,v0)}, {@code v[1]} {@code (u0,v0)}. */
    private static void poly(PoseStack.Pose pose, VertexConsumer vc, Vector3f[] v,
                             float u0, float v0, float u1, float v1,
                             float nx, float ny, float nz, float tex, int light, int overlay) {
        // Only the matrices are read; the pose itself is not changed.
        Matrix4f m = pose.pose();
        Matrix3f n = pose.normal();
        // One normal, transformed once, is shared by all four vertices.
        Vector3f normal = n.transform(new Vector3f(nx, ny, nz));
        // v[0] gets (u1,v0), v[1] (u0,v0), v[2] (u0,v1) and v[3] (u1,v1), so the corner order sets
        // how the texture faces.
        float[][] uv = {{u1,v0},{u0,v0},{u0,v1},{u1,v1}};
        for (int i = 0; i < 4; i++) {
            // Each corner is copied before dividing by 16, so the caller's vectors are left
            // untouched.
            Vector3f p = m.transformPosition(new Vector3f(v[i]).div(16F));
            // White colour, the static alpha, and UV divided by the sheet width: 64 for the skin,
            // 16 for the mouth.
            Vx.whole(vc, p.x, p.y, p.z, 1, 1, 1, alpha, uv[i][0] / tex, uv[i][1] / tex,
                    overlay, light, normal.x, normal.y, normal.z);
        }
    }

    // ── The ghost ───────────────────────────────────────────────────────────────────

    /** Alpha of every vertex {@link #poly} emits; lowered only while {@link #ghost} draws. */
    private static float alpha = 1.0F;

    /** The ghost's alpha at full fade. */
    static final float GHOST_ALPHA = 0.28f;

    /** The open jaw drawn translucent at the given jaw's hinge and axes, faded by
     *  {@code fade}, and flushed at once. */
    static void ghost(Matrix4f view, Vec3 cam, AbstractClientPlayer player,
                      JawMath.Jaw jaw, double lunge, float fade) {
        Minecraft mc = Minecraft.getInstance();
        // u is the world length of one head pixel: a radius of 0.5 gives 0.0625, which is 1/16, so
        // the scale passed below is 1.
        double u = jaw.radius() / 8.0;

        // The head's origin, placed from the hinge along the jaw's own axes and moved
        // forward by the clamped lunge.
        double l = Math.max(0, Math.min(3.25, lunge));
        // With l 0, the origin is 3u against up and 4u along forward from the hinge. Since the
        // basis negates the axes, the hinge lands on head point (0, -3, 4), the back edge of the
        // split.
        Vector3d neck = new Vector3d(jaw.hinge())
                .fma(-3.0 * u, jaw.up())
                .fma(-(-4.0 + 4.0 * l) * u, jaw.forward());
        // Made relative to the camera, because view is a camera-relative matrix. sub changes neck
        // in place.
        Vector3d center = neck.sub(cam.x, cam.y, cam.z);

        Matrix4f head = headMatrix(view, center, jaw.right(), jaw.up(), jaw.forward(),
                (float) (u * 16.0));
        // Lower, then upper from lower, as in epicFight.
        Matrix4f lower = JawPose.lower(head, l, new Matrix4f());
        Matrix4f upper = JawPose.upper(lower, jaw.angle(), new Matrix4f());

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean hat = player.isModelPartShown(PlayerModelPart.HAT);
        // alpha is static and read by poly, so it is raised only for this draw and put back after.
        float was = alpha;
        // fade is clamped to 0..1: a fade of 0.5 gives 0.14.
        alpha = GHOST_ALPHA * Math.max(0, Math.min(1, fade));
        // Full light, no overlay.
        try {
            drawOpen(pose(lower), pose(upper), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    skin(player), hat, true, l);
        } finally {
            // Restored even if drawing throws, so later jaws are not left faded.
            alpha = was;
        }
        // Flush both translucent batches now.
        buffers.endBatch(RenderType.entityTranslucent(skin(player)));
        buffers.endBatch(RenderType.entityTranslucent(MOUTH));
    }

    /** The head's matrix: {@code view}, then the negated axes placed at {@code at}, then
     *  scaled by {@code scale}. */
    static Matrix4f headMatrix(Matrix4f view, Vector3d at, Vector3d right, Vector3d up,
                               Vector3d forward, float scale) {
        // JOML's 16-float constructor is column-major, so the columns are -right, -up and
        // -forward, with at as the translation. Head +x therefore points against right, and +y
        // against up.
        Matrix4f basis = new Matrix4f(
                (float) -right.x,   (float) -right.y,   (float) -right.z,   0,
                (float) -up.x,      (float) -up.y,      (float) -up.z,      0,
                (float) -forward.x, (float) -forward.y, (float) -forward.z, 0,
                (float) at.x,       (float) at.y,       (float) at.z,       1);
        // view first, then the basis, then a uniform scale, so positions in head blocks map to
        // world blocks through scale.
        return new Matrix4f(view).mul(basis).scale(scale);
    }
}
