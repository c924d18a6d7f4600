/*
 * Emits oriented boxes as three flat-colored quads each, one per rotated axis. For each axis it
 * picks the face whose outward normal points back toward the coordinate origin, so only faces seen
 * from the origin are drawn. All working vectors are static scratch fields, so emit must not
 * overlap itself, and corner relies on N holding the normal of the face being emitted.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.platform.client.Vx;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws oriented cuboids as flat-colored quads: per rotated axis, only the face that points
 * toward the origin of the given coordinates is emitted, three quads per cuboid.
 */
final class VoxelCubes {
    /** Scratch caches, mutated per emit: never alias corners out of this class. */
    private static final Vector3f[] AXES = {new Vector3f(), new Vector3f(), new Vector3f()};
    private static final Vector3f N = new Vector3f();
    private static final Vector3f U = new Vector3f();
    private static final Vector3f V = new Vector3f();
    private static final Vector3f C = new Vector3f();

    /**
     * Each emit writes FACES × 4 = 12 vertices.
     */
    static final int FACES = 3;

    private VoxelCubes() {}

    /**
     * One cuboid centered at (x, y, z) with half-extents hx/hy/hz along its axes rotated by
     * {@code rot}, in the given color, alpha and light.
     */
    static void emit(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                     float x, float y, float z, float hx, float hy, float hz, Quaternionf rot,
                     int rgb, int alpha, int light) {
        // Unpacks 0xRRGGBB; any bits above 24 are ignored.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The three rotated unit axes are the box's local frame; the half-extents are measured
        // along them.
        rot.transform(AXES[0].set(1, 0, 0));
        rot.transform(AXES[1].set(0, 1, 0));
        rot.transform(AXES[2].set(0, 0, 1));

        float[] half = {hx, hy, hz};
        for (int a = 0; a < FACES; a++) {
            Vector3f axis = AXES[a];
            // Pick the side of this axis that faces the origin.
            float facing = -(axis.x * x + axis.y * y + axis.z * z);
            float sign = facing >= 0 ? 1 : -1;
            N.set(axis).mul(sign);
            Vector3f ua = AXES[(a + 1) % 3], va = AXES[(a + 2) % 3];
            float hu = half[(a + 1) % 3], hv = half[(a + 2) % 3];
            // C is the face center, half the box's extent along the signed axis, out from the box
            // center.
            C.set(x, y, z).fma(half[a], N);
            U.set(ua).mul(hu * sign);
            V.set(va).mul(hv);
            // Corners run (-u,-v), (+u,-v), (+u,+v), (-u,+v) around the face; U is flipped on the
            // negative side of an axis so the winding follows N.
            corner(vc, pose, normal, C.x - U.x - V.x, C.y - U.y - V.y, C.z - U.z - V.z, r, g, b, alpha, light);
            corner(vc, pose, normal, C.x + U.x - V.x, C.y + U.y - V.y, C.z + U.z - V.z, r, g, b, alpha, light);
            corner(vc, pose, normal, C.x + U.x + V.x, C.y + U.y + V.y, C.z + U.z + V.z, r, g, b, alpha, light);
            corner(vc, pose, normal, C.x - U.x + V.x, C.y - U.y + V.y, C.z - U.z + V.z, r, g, b, alpha, light);
        }
    }

    private static void corner(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                               float x, float y, float z, int r, int g, int b, int a, int light) {
        // Every vertex uses a fixed UV at the texture center and no overlay, so the color comes
        // from the vertex color; the normal is the shared N.
        Vx.of(vc).vertex(pose, x, y, z).color(r, g, b, a).uv(0.5f, 0.5f)
                .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                .normal(normal, N.x, N.y, N.z).endVertex();
    }
}
