/*
 * Pulls each cube's four-cornered faces, with their UVs and normals, out of a vanilla ModelPart
 * through reflection. The needed fields are resolved once in init, and of returns nothing at all
 * if that fails. Each cube is then read into a CubeGeo in block units and cached per cube
 * instance, so a model is read only once.
 */
package dev.tomer.visceral.client.skeleton;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.ObfuscationReflectionHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reads a vanilla ModelPart's quads back out of its private fields, once per {@link ModelPart.Cube}.
 *
 * <p>Only four-cornered polygons are taken; any other polygon is skipped. A cube with no usable
 * face yields nothing.
 */
final class VanillaCubes {

    /**
     * Weak keys let cached geometry go away along with the cube objects. computeIfAbsent runs
     * under the map's lock, and a null result from read is not stored, so a cube that failed to
     * read is tried again on the next call.
     */
    private static final Map<ModelPart.Cube, CubeGeo> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static Field polygons;
    private static Field vertices;
    private static Field normal;
    private static Field pos;
    private static Field u;
    private static Field v;
    /**
     * Set once resolution fails. Later calls then return false at once, without retrying or
     * logging the warning again.
     */
    private static boolean broken;

    private VanillaCubes() {
    }

    /** Resolved once. A failure leaves the model plain. */
    private static synchronized boolean init() {
        if (polygons != null) return true;
        if (broken) return false;
        try {
            Class<?> polygon = ObfuscationReflectionHelper.findClass(
                    "net.minecraft.client.model.geom.ModelPart$Polygon");
            Class<?> vertex = ObfuscationReflectionHelper.findClass(
                    "net.minecraft.client.model.geom.ModelPart$Vertex");
            polygons = ObfuscationReflectionHelper.findField(ModelPart.Cube.class, "f_104341_");
            vertices = ObfuscationReflectionHelper.findField(polygon, "f_104359_");
            normal = ObfuscationReflectionHelper.findField(polygon, "f_104360_");
            pos = ObfuscationReflectionHelper.findField(vertex, "f_104371_");
            u = ObfuscationReflectionHelper.findField(vertex, "f_104372_");
            v = ObfuscationReflectionHelper.findField(vertex, "f_104373_");
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            Visceral.LOGGER.warn("Visceral: cannot read model cube faces, gibs will be plain ({})",
                    e.toString());
            return false;
        }
    }

    /**
     * Always returns a new list. It is empty when reflection could not be set up, and cubes with
     * no usable geometry are left out, so the list can be shorter than the cube count.
     */
    static List<CubeGeo> of(ModelPart part) {
        List<CubeGeo> out = new ArrayList<>();
        if (!init()) return out;
        for (ModelPart.Cube cube : ModelInfo.cubes(part)) {
            CubeGeo geo = CACHE.computeIfAbsent(cube, VanillaCubes::read);
            if (geo != null) out.add(geo);
        }
        return out;
    }

    private static CubeGeo read(ModelPart.Cube cube) {
        try {
            Object polys = polygons.get(cube);
            List<CubeGeo.Face> faces = new ArrayList<>();
            // java.lang.reflect.Array is used because the polygon and vertex arrays have types
            // that are private to ModelPart.
            for (int i = 0; i < Array.getLength(polys); i++) {
                Object poly = Array.get(polys, i);
                Object verts = vertices.get(poly);
                if (Array.getLength(verts) == 4) {
                    Vector3f[] corners = new Vector3f[4];
                    float[] us = new float[4];
                    float[] vs = new float[4];
                    for (int k = 0; k < 4; k++) {
                        Object vert = Array.get(verts, k);
                        // Model units are sixteenths of a block.
                        corners[k] = new Vector3f((Vector3f) pos.get(vert)).div(16.0f);
                        us[k] = u.getFloat(vert);
                        vs[k] = v.getFloat(vert);
                    }
                    faces.add(new CubeGeo.Face(corners, us, vs, new Vector3f((Vector3f) normal.get(poly))));
                }
            }
            // The bounds start inverted, so the first corner sets both min and max.
            Vector3f min = new Vector3f(Float.MAX_VALUE);
            Vector3f max = new Vector3f(-Float.MAX_VALUE);
            for (CubeGeo.Face f : faces) {
                for (Vector3f c : f.corners()) {
                    min.min(c);
                    max.max(c);
                }
            }
            // A cube whose polygons were all skipped gives null, which of drops.
            if (faces.isEmpty()) return null;
            return new CubeGeo(min, max, faces, new Matrix4f());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
