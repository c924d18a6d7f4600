/*
 * Stand-in for the host's net.minecraft.client.model.geom.ModelPart: only the members the mod calls.
 */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.tomer.visceral.mixin.client.ModelPartAccessor;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ModelPart implements ModelPartAccessor {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }

    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { this.initialPose = pose; }

    public void loadPose(PartPose pose) {
        x = pose.x; y = pose.y; z = pose.z;
        xRot = pose.xRot; yRot = pose.yRot; zRot = pose.zRot;
        xScale = yScale = zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        x = other.x; y = other.y; z = other.z;
    }


    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    public void setRotation(float xRot, float yRot, float zRot) { this.xRot = xRot; this.yRot = yRot; this.zRot = zRot; }
    public boolean isEmpty() { return cubes.isEmpty(); }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public void render(PoseStack poseStack, VertexConsumer out, int light, int overlay) { render(poseStack, out, light, overlay, -1); }

    public void render(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) for (Cube cube : cubes) cube.compile(poseStack.last(), out, light, overlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, out, light, overlay, color);
        poseStack.popPose();
    }

    @Override public List<Cube> visceral$getCubes() { return cubes; }
    @Override public Map<String, ModelPart> visceral$getChildren() { return children; }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    /** An axis-aligned box of six textured quads, in model units (sixteenths of a block). */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        private final Polygon[] polygons;

        /**
         * Takes no inflation, mirror flag or face set, and gives all six faces the same texture
         * rectangle starting at (u, v), (w + d) wide and (h + d) tall; for an 8 by 8 by 8 head at
         * (0, 0) on a 64 by 64 texture, each face spans 0 to 0.25 in both u and v. The game's cube
         * unfolds a separate region per face and can inflate, mirror or drop faces.
         */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float texWidth, float texHeight) {
            minX = x; minY = y; minZ = z; maxX = x + w; maxY = y + h; maxZ = z + d;
            float u0 = u / texWidth, v0 = v / texHeight, du = (w + d) / texWidth, dv = (h + d) / texHeight;
            polygons = new Polygon[] {
                face(maxX, minY, minZ, 0, 0, -1, u0, v0, du, dv), face(minX, minY, maxZ, 0, 0, 1, u0, v0, du, dv),
                face(minX, minY, minZ, -1, 0, 0, u0, v0, du, dv), face(maxX, minY, maxZ, 1, 0, 0, u0, v0, du, dv),
                face(minX, minY, minZ, 0, -1, 0, u0, v0, du, dv), face(minX, maxY, maxZ, 0, 1, 0, u0, v0, du, dv)};
        }

        /** The face of this box facing (nx, ny, nz): four corners with their texture coordinates. */
        private Polygon face(float ax, float ay, float az, float nx, float ny, float nz, float u0, float v0, float du, float dv) {
            float[][] c;
            if (nx != 0) c = new float[][] {{ax, minY, minZ}, {ax, minY, maxZ}, {ax, maxY, maxZ}, {ax, maxY, minZ}};
            else if (ny != 0) c = new float[][] {{minX, ay, minZ}, {maxX, ay, minZ}, {maxX, ay, maxZ}, {minX, ay, maxZ}};
            else c = new float[][] {{minX, minY, az}, {maxX, minY, az}, {maxX, maxY, az}, {minX, maxY, az}};
            float[][] uv = {{u0, v0}, {u0 + du, v0}, {u0 + du, v0 + dv}, {u0, v0 + dv}};
            Vertex[] vertices = new Vertex[4];
            for (int i = 0; i < 4; i++) vertices[i] = new Vertex(new Vector3f(c[i][0], c[i][1], c[i][2]), uv[i][0], uv[i][1]);
            return new Polygon(vertices, new Vector3f(nx, ny, nz));
        }

        public void compile(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, int color) {
            Matrix4f m = pose.pose();
            Vector3f n = new Vector3f();
            Vector3f p = new Vector3f();
            for (Polygon f : polygons) {
                pose.transformNormal(f.normal.x, f.normal.y, f.normal.z, n);
                for (Vertex vertex : f.vertices) {
                    m.transformPosition(vertex.pos.x / 16.0F, vertex.pos.y / 16.0F, vertex.pos.z / 16.0F, p);
                    out.addVertex(p.x, p.y, p.z, color, vertex.u, vertex.v, overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }

    /** One face of a cube: its corners and its normal. */
    static final class Polygon {
        final Vertex[] vertices;
        final Vector3f normal;

        Polygon(Vertex[] vertices, Vector3f normal) { this.vertices = vertices; this.normal = normal; }
    }

    /** One corner of a face, in model units, with its texture coordinates. */
    static final class Vertex {
        final Vector3f pos;
        final float u, v;

        Vertex(Vector3f pos, float u, float v) { this.pos = pos; this.u = u; this.v = v; }
    }
}
