/*
 * After a shield item is drawn in hand, measures its model once per item id, reports its placement
 * to the server once per item and hand, and draws its damage marks as cracked quads on its faces.
 * `afterDraw` is the entry point: it gets the cached or new `Measure`, rebuilds the exact item
 * matrix with `itemFrame`, calls `report` for third-person contexts only, and then calls
 * `drawMarks`. A `Measure` comes from rendering the model into `Capture`, which keeps only vertex
 * positions, and from `outline`, which turns those quads into a 16x16 coverage bitmap. `MEASURES`
 * and `SENT` are shared static state that only `clear` resets.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.armour.Shields;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.net.ShieldShapePacket;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class ShieldDraw {
    /**
     * The model's bounds from its mesh, and a bitmap of the cells its quads
     * cover on the two broad axes.
     */
    record Measure(Vector3f min, Vector3f max, long[] outline) {
        /**
         * Picks the axis with the smallest extent, with ties going to x and then y; for example,
         * extents 1.0, 0.1 and 0.9 give axis 1. Both `outline` and `drawMarks` take the other two
         * axes as the shield's face.
         */
        int thin() {
            float ex = max.x - min.x, ey = max.y - min.y, ez = max.z - min.z;
            return ex <= ey && ex <= ez ? 0 : ey <= ez ? 1 : 2;
        }
    }

    /**
     * Keyed by item id; a stored null means the model gave fewer than four vertices, and
     * `containsKey` tells that apart from an id never measured.
     */
    private static final Map<ResourceLocation, Measure> MEASURES = new HashMap<>();

    /**
     * Holds "id|left" keys already reported, so each item and hand pair is sent at most once until
     * `clear`.
     */
    private static final Set<String> SENT = new HashSet<>();

    /**
     * Ten destroy-stage crack textures; `drawMarks` only ever picks stages 4 to 9.
     */
    private static final ResourceLocation[] CRACKS = new ResourceLocation[10];

    static {
        for (int i = 0; i < 10; i++)
            CRACKS[i] = Ids.parse("textures/block/destroy_stage_" + i + ".png");
    }

    private ShieldDraw() {}

    /**
     * Empties both caches, so every model is measured again and every shape is sent again on next
     * sight.
     */
    static void clear() {
        MEASURES.clear();
        SENT.clear();
    }

    public static void afterDraw(
            LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean left,
            PoseStack pose, MultiBufferSource buffers, int light
    ) {
        try {
            // The measuring render itself uses `ItemDisplayContext.NONE`, so only real display
            // contexts get this far.
            if (!Shields.is(stack) || context == ItemDisplayContext.NONE) return;
            final var m = measure(stack, entity);
            if (m == null) return;
            // Exactly where the shield sits this frame; both the packet and
            // the marks use it.
            final var item = itemFrame(stack, entity, context, left, pose.last().pose());
            if (
                    context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                            || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            ) report(
                    entity,
                    stack,
                    context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    m,
                    item
            );
            final var marks = Shields.marks(stack);
            if (marks.isEmpty()) return;
            // The normal matrix is the upper 3x3 of the same item frame that the marks are placed
            // with.
            drawMarks(m, marks, item, new Matrix3f(item), buffers, light);
        } catch (RuntimeException e) {
            // Any runtime failure in measuring, reporting or drawing goes to `LogOnce` instead of
            // escaping into the item render.
            LogOnce.warn("a shield's shape or marks", e);
        }
    }

    /**
     * The hand pose with the item model's display transform for this
     * context applied.
     */
    private static Matrix4f itemFrame(
            final ItemStack stack,
            final LivingEntity entity,
            final ItemDisplayContext context,
            final boolean left,
            final Matrix4f hand
    ) {
        // A fresh stack is seeded with the hand matrix, so `applyTransform` multiplies the display
        // transform onto a copy and leaves the caller's stack untouched.
        final var ps = new PoseStack();
        ps.last().pose().set(hand);
        final var model = Minecraft.getInstance().getItemRenderer().getModel(
                stack,
                entity.level(),
                entity,
                entity.getId()
        );
        model.applyTransform(context, ps, left);
        return new Matrix4f(ps.last().pose());
    }

    /**
     * Measures an item's model once and caches the result per item id,
     * a null result included.
     */
    @Nullable
    private static Measure measure(ItemStack stack, LivingEntity entity) {
        final var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return null;
        final var known = MEASURES.get(id);
        // A null from `get` with the key present means the model was measured and judged unusable,
        // so it is not rendered again.
        if (known != null || MEASURES.containsKey(id)) return known;
        // First sight only: the model is rendered into a capture that keeps
        // just the vertex positions.
        final var capture = new Capture();
        // The render runs with an identity pose and no display context, so the captured positions
        // are raw model space; the light and overlay values don't matter because `Points` ignores
        // them.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                entity,
                stack,
                ItemDisplayContext.NONE,
                false,
                new PoseStack(),
                capture,
                entity.level(),
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                0
        );
        final var m = capture.measure();
        MEASURES.put(id, m);
        return m;
    }

    private static void report(
            LivingEntity entity,
            ItemStack stack,
            boolean left,
            Measure m,
            Matrix4f item
    ) {
        final var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        final var key = id + "|" + left;
        if (id == null || SENT.contains(key)) return;
        // Sent once per item and hand, only while no screen is open and the
        // entity stands still and upright.
        if (Minecraft.getInstance().screen != null) return;
        if (entity.isUsingItem() || entity.swinging || entity.hurtTime > 0) return;
        if (entity.isPassenger() || entity.isSleeping() || entity.getPose() != Pose.STANDING) return;
        if (entity.isBaby() || entity.walkAnimation.speed() > 0.02f) return;
        if (HitShapes.lying(entity) || ActiveRagdolls.has(entity)) return;
        if (entity.getDeltaMovement().horizontalDistanceSqr() > 1.0e-4) return;

        // Yaw and position use the same partial tick as the frame being drawn, so they line up
        // with the item matrix.
        final var pt = RenderState.partialTick;
        final var bodyYaw = Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot);
        // Floored at 0.05 because the scale later divides the offset, the sizes and the height.
        final var scale = Math.max(0.05, entity.getScale());

        // The shield's centre relative to the entity's position
        final var pos = entity.getPosition(pt);
        // `item` is in camera space; `viewInv` turns it into world axes around the camera, so
        // adding `RenderState.cam` gives a world point and subtracting the entity position gives
        // the offset.
        final var world = new Matrix4f(RenderState.viewInv).mul(item);
        final var c = world.transformPosition(new Vector3f(m.min).add(m.max).mul(0.5f), new Vector3f());
        final var dx = RenderState.cam.x + c.x - pos.x;
        final var dy = RenderState.cam.y + c.y - pos.y;
        final var dz = RenderState.cam.z + c.z - pos.z;
        // Skip a shield that sits too far from the body horizontally
        if (dx * dx + dz * dz > 2.0 * entity.getBbHeight() * entity.getBbHeight()) return;

        // Into the body's frame: body yaw taken off, entity scale divided out
        final var unturn = new Quaterniond().rotationY(bodyYaw * Mth.DEG_TO_RAD);
        final var local = unturn.transform(new Vector3d(dx, dy, dz)).div(scale);

        // Scale of each axis of the item's world transform
        final var l0 = world.getColumn(0, new Vector3f()).length();
        final var l1 = world.getColumn(1, new Vector3f()).length();
        final var l2 = world.getColumn(2, new Vector3f()).length();
        final var size = new Vector3f(m.max).sub(m.min).mul(0.5f);
        // Rotation of the shield in the body's frame
        final var qw = PoseMath.rotationOf(world, new Quaternionf());
        // The world rotation is composed after `unturn`, so the result is relative to the body and
        // not to world yaw.
        final var q = new Quaterniond(unturn).mul(new Quaterniond(qw.x, qw.y, qw.z, qw.w)).normalize();

        // Entity height with its scale divided out
        final var h = entity.getBbHeight() / (float) scale;

        // The key is recorded before sending, so later frames skip this item and hand even if the
        // entity stays in the same pose.
        SENT.add(key);
        // The ten floats are the centre offset (x, y, z), the half-extents (x, y, z) and the
        // quaternion (x, y, z, w), all in the body's unscaled frame; the outline is cloned so the
        // packet doesn't share the cached array.
        ClientNet.send(new ShieldShapePacket(
                id,
                left,
                h,
                new float[] {
                        (float) local.x, (float) local.y, (float) local.z,
                        (float) (size.x * l0 / scale), (float) (size.y * l1 / scale), (float) (size.z * l2 / scale),
                        (float) q.x, (float) q.y, (float) q.z, (float) q.w
                },
                m.outline.clone()
        ));
    }

    /**
     * Marks in the very model space the item renders in, so the item's own
     * transform carries them wherever it holds the shield.
     */
    private static void drawMarks(
            final Measure m,
            final List<Shields.Mark> marks,
            final Matrix4f item,
            final Matrix3f normal,
            final MultiBufferSource buffers,
            final int light
    ) {
        // t is the thin axis; a and b span the shield's face
        final var t = m.thin();
        // `mid` and `half` give the face centre and half-size in model space, the same space the
        // item renders in.
        final var mid = new Vector3f(m.min).add(m.max).mul(0.5f);
        final var half = new Vector3f(m.max).sub(m.min).mul(0.5f);
        // The face axes are the two that are not thin, in ascending order: t=0 gives 1 and 2, t=1
        // gives 0 and 2, t=2 gives 0 and 1.
        final var a = t == 0 ? 1 : 0;
        final var b = t == 2 ? 1 : 2;
        // The length of the item frame's a-axis column converts the mark radius into model units;
        // for example, r=0.1 with scale 0.5 gives 0.2.
        final var scale = item.getColumn(a, new Vector3f()).length();
        for (final var mark : marks) {
            // The mark's coordinates go into an array so they can be indexed by axis; `sa` and
            // `sb` are fractions of the half-size, where ±1 is the edge.
            final var share = new float[]{ mark.x(), mark.y(), mark.z() };
            final var sa = share[a];
            final var sb = share[b];
            // Skip marks that fall off the face
            if (Math.abs(sa) > 1.05f || Math.abs(sb) > 1.05f) continue;
            // The face the mark sits on, by its sign along the thin axis
            final var side = share[t] >= 0 ? 1f : -1f;
            // Radius in model units, with a floor so small marks stay visible
            final var r = Math.max(0.02f, mark.r()) / Math.max(0.05f, scale);
            // Holes always use stage 9; other marks use 4 plus r·40 capped at 5, so r=0.05 gives
            // stage 6 and r of 0.125 or more gives stage 9.
            final int stage = mark.hole() ? 9 : 4 + Math.min(5, (int) (mark.r() * 40));
            final var vc = buffers.getBuffer(RenderType.entityTranslucent(CRACKS[stage]));
            // Holes are darker and more opaque (alpha 235) than surface marks (alpha 190).
            final var rgb = mark.hole() ? new int[]{ 20, 14, 10 } : new int[]{ 70, 64, 60 };
            // Holes show on both faces
            for (final float s : mark.hole() ? new float[]{ side, -side } : new float[]{ side }) {
                // The centre starts at the middle of the model and moves out by the mark's
                // fractions of the half-size along each face axis.
                final var centre = new float[]{ mid.x, mid.y, mid.z };
                centre[a] += sa * get(half, a);
                centre[b] += sb * get(half, b);
                // Lifted slightly off the surface to avoid z-fighting
                centre[t] += s * (get(half, t) + 0.004f);
                // The normal points straight out of the face being drawn on, along the thin axis
                // with that face's sign.
                final var nrm = new float[]{ 0, 0, 0 };
                nrm[t] = s;
                quad(vc, item, normal, centre, a, b, r, nrm, rgb, mark.hole() ? 235 : 190, light);
            }
        }
    }

    /**
     * Maps an axis index (0, 1, 2) to the matching x, y or z component.
     */
    private static float get(final Vector3f v, final int axis) {
        return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
    }

    /**
     * Emits one square of half-size r centred on `c`, spanning the two given axes; here `t` is the
     * first face axis, not the thin axis. Each corner maps to one corner of the full 0..1 texture.
     */
    private static void quad(
            final VertexConsumer vc, final Matrix4f m, final Matrix3f n, final float[] c,
            final int t, final int b, final float r, final float[] nrm, final int[] rgb,
            final int alpha, final int light
    ) {
        // Corner offsets along the two face axes, then texture coordinates
        final var corners = new float[][]{
                { -r, -r, 0, 0 },
                { r, -r, 1, 0 },
                { r, r, 1, 1 },
                { -r, r, 0, 1 }
        };
        for (final var k : corners) {
            // Each corner starts from an unchanged copy of the centre.
            final var p = c.clone();
            p[t] += k[0];
            p[b] += k[1];
            Vx.of(vc)
                    .vertex(m, p[0], p[1], p[2])
                    .color(rgb[0], rgb[1], rgb[2], alpha)
                    .uv(k[2], k[3])
                    .overlayCoords(OverlayTexture.NO_OVERLAY)
                    .uv2(light)
                    .normal(n, nrm[0], nrm[1], nrm[2])
                    .endVertex();
        }
    }

    /**
     * Hands out one `Points` per render type; the `LinkedHashMap` keeps the order in which types
     * were first requested, so bounds and outline passes run in a stable order.
     */
    private static final class Capture implements MultiBufferSource {
        private final Map<RenderType, Points> byType = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return byType.computeIfAbsent(type, k -> new Points());
        }

        /**
         * Bounds over every captured vertex, then the outline of each type's
         * quads; null when fewer than four vertices were drawn.
         */
        @Nullable
        Measure measure() {
            // The bounds start at opposite extremes so the first vertex sets both.
            final var min = new Vector3f(Float.MAX_VALUE);
            final var max = new Vector3f(-Float.MAX_VALUE);
            var n = 0;
            for (final var p : byType.values())
                for (final var v : p.points) {
                    min.min(v);
                    max.max(v);
                    n++;
                }
            // Fewer than four vertices cannot form a quad; the null is cached by `measure` so this
            // model is never rendered for measuring again.
            if (n < 4) return null;
            final var shape = new Measure(min, max, new long[4]);
            // Each type's list is outlined separately, so groups of four never straddle two
            // buffers.
            for (final var p : byType.values()) ShieldDraw.outline(shape, p.points);
            return shape;
        }
    }

    /**
     * Collects positions and drops the rest.
     */
    private static final class Points implements VertexConsumer {
        /**
         * Positions are kept in the order they arrive; `outline` reads every four in a row as one
         * quad.
         */
        final List<Vector3f> points = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            points.add(new Vector3f(x, y, z));
            return this;
        }

        /**
         * Colour, texture, overlay, light and normal data are discarded; only `addVertex` records
         * anything.
         */
        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    /**
     * Sets a bit in a 16x16 bitmap for every cell whose centre lies under
     * one of the quads, projected onto the two broad axes.
     */
    static void outline(Measure m, List<Vector3f> points) {
        final var t = m.thin();
        final var a = t == 0 ? 1 : 0;
        final var b = t == 2 ? 1 : 2;
        final var minA = get(m.min, a);
        final var spanA = Math.max(1.0e-4f, get(m.max, a) - minA);
        final var minB = get(m.min, b);
        final var spanB = Math.max(1.0e-4f, get(m.max, b) - minB);
        final var g = 16;
        // Takes the vertices four at a time; a leftover group of fewer than four is ignored.
        for (var q = 0; q + 3 < points.size(); q += 4) {
            final var xs = new float[4];
            final var ys = new float[4];
            for (var k = 0; k < 4; k++) {
                xs[k] = (get(points.get(q + k), a) - minA) / spanA * g;
                ys[k] = (get(points.get(q + k), b) - minB) / spanB * g;
            }
            // Signed area gives the winding; quads seen edge-on are skipped
            var area = 0f;
            // The shoelace sum gives twice the signed area; its sign picks which side of each edge
            // counts as inside, and a near-zero value means the quad is seen edge-on.
            for (var k = 0; k < 4; k++)
                area += xs[k] * ys[(k + 1) % 4] - xs[(k + 1) % 4] * ys[k];
            if (Math.abs(area) < 1.0e-3f) continue;
            // Each cell is tested at its centre (i+0.5, j+0.5), and a cell covered by several
            // quads is simply set again.
            for (var j = 0; j < g; j++) for (var i = 0; i < g; i++) {
                if (inside(xs, ys, i + 0.5f, j + 0.5f, area > 0)) {
                    // The 256 bits are packed row by row into four longs; cell i=3, j=5 is bit 83,
                    // which is word 1, bit 19.
                    final var bit = j * g + i;
                    m.outline[bit >> 6] |= 1L << (bit & 63);
                }
            }
        }
    }

    /**
     * A point is inside a convex quad when it lies on the interior side of all four edges; the
     * 1e-4 tolerance counts points on an edge as inside.
     */
    private static boolean inside(float[] xs, float[] ys, float x, float y, boolean ccw) {
        for (var k = 0; k < 4; k++) {
            final var n = (k + 1) % 4;
            final var cross = (xs[n] - xs[k]) * (y - ys[k]) - (ys[n] - ys[k]) * (x - xs[k]);
            if (ccw ? cross < -1.0e-4f : cross > 1.0e-4f) return false;
        }
        return true;
    }
}
