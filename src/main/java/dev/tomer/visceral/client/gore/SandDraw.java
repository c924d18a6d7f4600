/*
 * Builds a list of cube faces for one draw. begin sets the pose, normal matrix and light source,
 * resets the face count, and invalidates the light memo by bumping a generation number. Each cube
 * call reserves space for three quads, transforms the centre and axes, and appends the three faces
 * on the side of the origin. The caller reads corners, colour and light only up to faces. lightAt
 * is an open-addressed hash over block coordinates, refilled lazily within each generation.
 */
package dev.tomer.visceral.client.gore;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Builds cube faces as quads into flat arrays: corner positions and normals, plus a colour and a light value per
 * face. Of each cube only the three faces turned towards the origin of the input space are emitted. Light is looked up
 * per block cell through a small per-draw memo.
 */
public final class SandDraw {

    /** x,y,z,nx,ny,nz per corner, faces*4 corners. */
    public static final int STRIDE = 6;

    /**
     * Replaced on every begin; cube uses whatever begin last supplied.
     */
    private Matrix4f pose = new Matrix4f();
    private Matrix3f normal = new Matrix3f();

    /**
     * Output arrays grow and never shrink, so entries past faces are stale.
     */
    public float[] corners = new float[0];
    public int[] colour = new int[0];
    public int[] light = new int[0];
    public int faces;

    /**
     * The size must stay a power of two for the mask in lightAt, and 512 matches the 9 bits taken
     * from the hash.
     */
    private long[] lightKey = new long[512];
    private int[] lightVal = new int[512];
    /** Per-slot generation stamp: a slot whose stamp is not the current generation is empty. */
    private int[] lightGen = new int[512];
    /**
     * Starts at 1, so a zeroed stamp never matches. It resets to 1 after a full clear at
     * Integer.MAX_VALUE, so no old stamp can equal a new generation.
     */
    private int gen = 1;

    private Light source;

    public interface Light {
        int at(int bx, int by, int bz);
    }

    public SandDraw begin(Matrix4f pose, Matrix3f normal, Light light) {
        this.pose = pose;
        this.normal = normal;
        this.source = light;
        this.faces = 0;
        if (++gen == Integer.MAX_VALUE) {
            Arrays.fill(lightGen, 0);
            gen = 1;
        }
        return this;
    }

    private void room(int more) {
        // Four corners of STRIDE floats per face; for example, faces = 10 and more = 3 need 312
        // floats.
        int need = (faces + more) * 4 * STRIDE;
        // Grows to at least double, so repeated cube calls cost amortized constant copying.
        if (corners.length < need) corners = Arrays.copyOf(corners, Math.max(need, corners.length * 2));
        if (colour.length < faces + more) {
            int cap = Math.max(faces + more, colour.length * 2);
            colour = Arrays.copyOf(colour, cap);
            light = Arrays.copyOf(light, cap);
        }
    }

    public int lightAt(int bx, int by, int bz) {
        // Packs x into 26 bits, z into 26 bits and y into 12 bits of one long.
        long k = ((long) bx & 0x3FFFFFFL) << 38 | ((long) bz & 0x3FFFFFFL) << 12 | ((long) by & 0xFFFL);
        // Mixes high bits down and scrambles the 32-bit result; the top 9 bits then pick the start
        // slot.
        int h = (int) (k ^ (k >>> 29) ^ (k >>> 47)) * 0x9E3779B1;
        int m = lightKey.length - 1, i = (h >>> 23) & m;
        for (int probe = 0; probe < 8; probe++) {
            int j = (i + probe) & m;
            // A slot with no stamp from this generation is free, so it is claimed and filled from
            // the source.
            if (lightGen[j] != gen) {
                lightGen[j] = gen;
                lightKey[j] = k;
                return lightVal[j] = source == null ? 0x00F000F0 : source.at(bx, by, bz);
            }
            if (lightKey[j] == k) return lightVal[j];
        }
        // No free or matching slot within 8 probes: look the light up without caching it.
        return source == null ? 0x00F000F0 : source.at(bx, by, bz);
    }

    /**
     * A cube at {@code (cx,cy,cz)} with half-extents {@code (hx,hy,hz)} along its own axes, oriented by the unit
     * quaternion {@code (qx,qy,qz,qw)}.
     */
    public void cube(float cx, float cy, float cz, float hx, float hy, float hz, float qx, float qy, float qz, float qw, int argb, int light) {
        // Exactly three faces are appended per cube.
        room(3);
        // Columns of the rotation matrix of the quaternion.
        float xx = qx * qx, yy = qy * qy, zz = qz * qz, xy = qx * qy, xz = qx * qz, yz = qy * qz, wx = qw * qx, wy = qw * qy, wz = qw * qz;
        float r00 = 1 - 2 * (yy + zz), r01 = 2 * (xy + wz), r02 = 2 * (xz - wy); // local +x
        float r10 = 2 * (xy - wz), r11 = 1 - 2 * (xx + zz), r12 = 2 * (yz + wx); // local +y
        float r20 = 2 * (xz + wy), r21 = 2 * (yz - wx), r22 = 1 - 2 * (xx + yy); // local +z

        // Centre through the pose.
        float bx = pose.m00() * cx + pose.m10() * cy + pose.m20() * cz + pose.m30();
        float by = pose.m01() * cx + pose.m11() * cy + pose.m21() * cz + pose.m31();
        float bz = pose.m02() * cx + pose.m12() * cy + pose.m22() * cz + pose.m32();

        // scratch holds the three posed half-vectors at 0 to 8 and their unit normals at 9 to 17.
        float[] e = scratch;
        axis(e, 0, r00 * hx, r01 * hx, r02 * hx); // half-vector along local +x
        axis(e, 3, r10 * hy, r11 * hy, r12 * hy); // along local +y
        axis(e, 6, r20 * hz, r21 * hz, r22 * hz); // along local +z
        // Unit normal of each local axis through the normal matrix.
        Matrix3f n3 = normal;
        normalOf(e, 9, n3, r00, r01, r02);
        normalOf(e, 12, n3, r10, r11, r12);
        normalOf(e, 15, n3, r20, r21, r22);
        // Per axis, the face on the side of the origin; the other three are skipped.
        float s0 = -(r00 * cx + r01 * cy + r02 * cz) >= 0 ? 1 : -1;
        float s1 = -(r10 * cx + r11 * cy + r12 * cz) >= 0 ? 1 : -1;
        float s2 = -(r20 * cx + r21 * cy + r22 * cz) >= 0 ? 1 : -1;
        // The spanning axes follow the cyclic order x, y, z for every face.
        face(bx, by, bz, e, 0, s0, 3, 6, argb, light); // local ±x
        face(bx, by, bz, e, 3, s1, 6, 0, argb, light); // local ±y
        face(bx, by, bz, e, 6, s2, 0, 3, argb, light); // local ±z
    }

    private final float[] scratch = new float[18];

    private void axis(float[] e, int at, float a, float b, float c) {
        e[at] = pose.m00() * a + pose.m10() * b + pose.m20() * c;
        e[at + 1] = pose.m01() * a + pose.m11() * b + pose.m21() * c;
        e[at + 2] = pose.m02() * a + pose.m12() * b + pose.m22() * c;
    }

    // The vector through the normal matrix, normalized; a degenerate one becomes zero.
    private static void normalOf(float[] e, int at, Matrix3f m, float a, float b, float c) {
        float x = m.m00() * a + m.m10() * b + m.m20() * c;
        float y = m.m01() * a + m.m11() * b + m.m21() * c;
        float z = m.m02() * a + m.m12() * b + m.m22() * c;
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        float inv = len < 1.0e-6f ? 0f : 1f / len;
        e[at] = x * inv;
        e[at + 1] = y * inv;
        e[at + 2] = z * inv;
    }

    /**
     * One face: its centre is the cube centre offset by {@code sign} times the half-vector at {@code axis}, and its
     * corners span the half-vectors at {@code au} and {@code av}.
     */
    private void face(float bx, float by, float bz, float[] e, int axis, float sign, int au, int av, int argb, int light) {
        float fx = bx + e[axis] * sign, fy = by + e[axis + 1] * sign, fz = bz + e[axis + 2] * sign;
        float nx = e[axis + 9] * sign, ny = e[axis + 10] * sign, nz = e[axis + 11] * sign;
        float ux = e[au], uy = e[au + 1], uz = e[au + 2];
        float vx = e[av], vy = e[av + 1], vz = e[av + 2];

        float[] out = corners;
        // Float offset of this face's first corner.
        int p = faces * 4 * STRIDE;

        p = corner(out, p, fx - ux - vx, fy - uy - vy, fz - uz - vz, nx, ny, nz);
        p = corner(out, p, fx + ux - vx, fy + uy - vy, fz + uz - vz, nx, ny, nz);
        p = corner(out, p, fx + ux + vx, fy + uy + vy, fz + uz + vz, nx, ny, nz);
        corner(out, p, fx - ux + vx, fy - uy + vy, fz - uz + vz, nx, ny, nz);

        colour[faces] = argb;
        this.light[faces] = light;
        faces++;
    }

    private static int corner(float[] out, int p, float x, float y, float z, float nx, float ny, float nz) {
        out[p] = x;
        out[p + 1] = y;
        out[p + 2] = z;
        out[p + 3] = nx;
        out[p + 4] = ny;
        out[p + 5] = nz;
        // Returns the offset for the next corner.
        return p + STRIDE;
    }
}
