/*
 * Draws debug lines in world space for every corpse in a RagdollManager: each rigid body as an
 * oriented box outline, each joint's first anchor as a small cross, and recent hits as red arrows.
 * recordHit and render share the ARROWS queue, which recordHit caps at 32 entries and render ages
 * out after four seconds. Every segment goes through line, which offsets it by the camera position
 * held in RenderState.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayDeque;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * World-space debug draw: every rigid body's box, every joint's anchor point, and recent hits
 * shown as short arrows.
 */
public final class DebugRenderer {
    /**
     * A hit shown for a few seconds.
     */
    private record Arrow(Vector3d from, Vector3d to, double born) {
    }

    /**
     * Oldest first, so both the cap and the expiry drop entries from the front.
     */
    private static final ArrayDeque<Arrow> ARROWS = new ArrayDeque<>();

    private DebugRenderer() {
    }

    /**
     * Records a hit as an arrow along its direction, longer for a larger {@code deltaV}.
     */
    static void recordHit(HitInfo hit, double deltaV) {
        Vector3d p = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
        // The direction is scaled by 0.3 + 0.12·deltaV, e.g. deltaV 5 gives 0.9, which is 0.9
        // blocks when the direction has unit length, and then moved to start at the hit point.
        Vector3d to = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z)
                .mul(0.3 + deltaV * 0.12).add(p);
        ARROWS.addLast(new Arrow(p, to, RenderState.now()));
        while (ARROWS.size() > 32) ARROWS.removeFirst();
    }

    static void render(PoseStack poseStack, MultiBufferSource buffers, RagdollManager manager) {
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        PoseStack.Pose pose = poseStack.last();
        // The manager's alpha is passed to renderPos and renderRot to place bodies between physics
        // steps.
        double alpha = manager.alpha;

        // bodies
        for (Corpse c : manager.corpses()) {
            boolean asleep = c.ragdoll.isSleeping();
            for (RigidBody b : c.ragdoll.bodies) {
                // Sleeping ragdolls draw grey, awake ones green.
                box(vc, pose, b, alpha, asleep ? 0.6f : 0.2f, asleep ? 0.6f : 1.0f, asleep ? 0.6f : 0.3f);
            }
            // joint anchors: red when broken, yellow otherwise
            for (Joint j : c.ragdoll.joints) {
                // Only anchor A is drawn for each joint.
                Vector3d a = j.worldAnchorA(new Vector3d());
                float r = j.broken ? 1f : 1f;
                float g = j.broken ? 0.1f : 0.9f;
                float bl = 0.1f;
                cross(vc, pose, a, 0.06, r, g, bl);
            }
        }
        // recent hits in red
        double now = RenderState.now();
        // Arrows age out here, four seconds after recording, so they are pruned only while this
        // runs.
        ARROWS.removeIf(arrow -> now - arrow.born > 4.0);
        for (Arrow a : ARROWS) line(vc, pose, a.from, a.to, 1f, 0.2f, 0.2f);
    }

    private static void box(VertexConsumer vc, PoseStack.Pose pose, RigidBody b, double alpha,
                            float r, float g, float bl) {
        box(vc, pose, b.renderPos(alpha, new Vector3d()), b.renderRot(alpha, new Quaterniond()),
                b.halfExtents, r, g, bl);
    }

    /**
     * Draws the outline of an oriented box.
     */
    static void box(VertexConsumer vc, PoseStack.Pose pose, Vector3d p, Quaterniond q, Vector3d half,
                            float r, float g, float bl) {
        // Corner index bits choose the sign per axis: bit 0 for x, bit 1 for y, bit 2 for z, so i
        // = 5 (binary 101) is (+1, -1, +1) scaled by half.
        Vector3d[] corners = new Vector3d[8];
        for (int i = 0; i < 8; i++) {
            Vector3d local = new Vector3d(
                    (i & 1) == 0 ? -1 : 1,
                    (i & 2) == 0 ? -1 : 1,
                    (i & 4) == 0 ? -1 : 1).mul(half);
            // JOML's transform rotates local in place and returns it, so each corner is rotated
            // and then shifted to the body position.
            corners[i] = q.transform(local).add(p);
        }
        // Each pair differs in one bit: the first four edges run along x, the next four along y
        // and the last four along z, giving the box's twelve edges.
        int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges) line(vc, pose, corners[e[0]], corners[e[1]], r, g, bl);
    }

    private static void cross(VertexConsumer vc, PoseStack.Pose pose, Vector3d c, double s,
                              float r, float g, float b) {
        // Three axis-aligned segments of length 2s cross at c; with s at 0.06 each one is 0.12
        // long.
        line(vc, pose, new Vector3d(c).sub(s, 0, 0), new Vector3d(c).add(s, 0, 0), r, g, b);
        line(vc, pose, new Vector3d(c).sub(0, s, 0), new Vector3d(c).add(0, s, 0), r, g, b);
        line(vc, pose, new Vector3d(c).sub(0, 0, s), new Vector3d(c).add(0, 0, s), r, g, b);
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose, Vector3d a, Vector3d b,
                             float r, float g, float bl) {
        Matrix4f m = pose.pose();
        Matrix3f n = pose.normal();
        // Positions are made camera-relative in double before the float cast, which keeps
        // precision far from the world origin.
        float ax = (float) (a.x - RenderState.cam.x), ay = (float) (a.y - RenderState.cam.y), az = (float) (a.z - RenderState.cam.z);
        float bx = (float) (b.x - RenderState.cam.x), by = (float) (b.y - RenderState.cam.y), bz = (float) (b.z - RenderState.cam.z);
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment would divide by zero below, so it is skipped.
        if (len < 1e-6f) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // The lines render type takes the unit segment direction as the normal; alpha is always 1.
        Vx.of(vc).vertex(m, ax, ay, az).color(r, g, bl, 1f).normal(n, dx, dy, dz).endVertex();
        Vx.of(vc).vertex(m, bx, by, bz).color(r, g, bl, 1f).normal(n, dx, dy, dz).endVertex();
    }
}
