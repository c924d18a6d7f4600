/*
 * Reads the geometry of box-model cubes by reflection into CubeGeo values: a cube's quads array
 * gives four-vertex faces with positions, texture coordinates and a normal, and the corners of
 * those faces give the cube's bounds. Results are cached per cube object in a weak, synchronized
 * map, failures included as empty, and each field lookup is cached per class. Cubes that cannot be
 * read, have no faces or are flat in two axes are left out of the list from of().
 */
package dev.tomer.visceral.compat.citadel;

import dev.tomer.visceral.client.skeleton.CubeGeo;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CitadelCubes {

    /**
     * Weak keys let cubes be collected; an empty Optional marks a cube already found unreadable so
     * it is not read again.
     */
    private static final Map<Object, Optional<CubeGeo>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final ClassValue<Field> QUADS = field("quads");
    private static final ClassValue<Field> VERTICES = field("vertexPositions");
    private static final ClassValue<Field> NORMAL = field("normal");
    private static final ClassValue<Field> POSITION = field("position");
    private static final ClassValue<Field> TEX_U = field("textureU");
    private static final ClassValue<Field> TEX_V = field("textureV");

    private CitadelCubes() {}

    /**
     * Each field name gets its own per-class cache, and a class without that field maps to null.
     */
    private static ClassValue<Field> field(String name) {
        return new ClassValue<>() {
            @Override
            protected Field computeValue(Class<?> type) {
                return find(type, name);
            }
        };
    }

    @Nullable
    static Field find(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    public static List<CubeGeo> of(@Nullable Object cubeList) {
        if (!(cubeList instanceof Iterable<?> cubes)) return List.of();
        List<CubeGeo> out = new ArrayList<>();
        for (Object cube : cubes) {
            if (cube == null) continue;
            CACHE.computeIfAbsent(cube, c -> Optional.ofNullable(read(c)))
                    .ifPresent(out::add);
        }
        return out;
    }

    @Nullable
    static CubeGeo read(Object cube) {
        try {
            Field quadsField = QUADS.get(cube.getClass());
            Object quads = quadsField == null ? null : quadsField.get(cube);
            if (quads == null || !quads.getClass().isArray()) return null;

            List<CubeGeo.Face> faces = new ArrayList<>();
            // Bounds start at opposite extremes so the first corner sets both min and max.
            Vector3f min = new Vector3f(Float.MAX_VALUE);
            Vector3f max = new Vector3f(-Float.MAX_VALUE);

            for (int i = 0; i < Array.getLength(quads); i++) {
                Object quad = Array.get(quads, i);
                CubeGeo.Face face = quad == null ? null : face(quad);
                if (face == null) continue;
                for (Vector3f c : face.corners()) {
                    min.min(c);
                    max.max(c);
                }
                faces.add(face);
            }
            // Bounds are in blocks because face() has already scaled the corners.
            if (faces.isEmpty() || pointLike(max.x - min.x, max.y - min.y, max.z - min.z)) {
                return null;
            }
            return new CubeGeo(min, max, faces, new Matrix4f());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    @Nullable
    private static CubeGeo.Face face(Object quad) throws IllegalAccessException {
        Field vertsField = VERTICES.get(quad.getClass());
        Object verts = vertsField == null ? null : vertsField.get(quad);
        // A quad without exactly four vertices is dropped on its own; the rest of the cube is
        // still read.
        if (verts == null || !verts.getClass().isArray() || Array.getLength(verts) != 4) {
            return null;
        }
        Vector3f[] corners = new Vector3f[4];
        float[] us = new float[4];
        float[] vs = new float[4];
        for (int k = 0; k < 4; k++) {
            Object vert = Array.get(verts, k);
            if (vert == null) return null;
            Field pos = POSITION.get(vert.getClass());
            Field u = TEX_U.get(vert.getClass());
            Field v = TEX_V.get(vert.getClass());
            // A missing vertex, field or non-Vector3f position rejects only this quad.
            if (pos == null || u == null || v == null
                    || !(pos.get(vert) instanceof Vector3f p)) {
                return null;
            }
            // Positions are in model pixels; 16 to a block.
            corners[k] = new Vector3f(p).div(16f);
            us[k] = u.getFloat(vert);
            vs[k] = v.getFloat(vert);
        }

        Field normalField = NORMAL.get(quad.getClass());
        // A stored normal is copied; otherwise one is computed from the corners.
        Vector3f normal = normalField != null && normalField.get(quad) instanceof Vector3f n
                ? new Vector3f(n) : normalOf(corners);

        return new CubeGeo.Face(corners, us, vs, normal);
    }

    // A cube with fewer than two non-zero extents is treated as a point or a line.
    public static boolean pointLike(float dx, float dy, float dz) {
        // An extent counts only above 1e-4: (0.5, 0, 0.25) has two and is kept, while (0.5,
        // 0.00005, 0) has one and is point-like.
        int sized = (Math.abs(dx) > 1.0e-4f ? 1 : 0)
                + (Math.abs(dy) > 1.0e-4f ? 1 : 0)
                + (Math.abs(dz) > 1.0e-4f ? 1 : 0);
        return sized < 2;
    }

    /**
     * Normal is the normalised cross product of the first two edges, (c1-c0) x (c2-c1); corners
     * (0,0,0), (1,0,0), (1,0,1) give (0,-1,0). A squared length below 1e-12 falls back to +Y.
     */
    static Vector3f normalOf(Vector3f[] c) {
        Vector3f a = new Vector3f(c[1]).sub(c[0]);
        Vector3f b = new Vector3f(c[2]).sub(c[1]);
        Vector3f n = a.cross(b, new Vector3f());
        return n.lengthSquared() < 1.0e-12f ? n.set(0, 1, 0) : n.normalize();
    }
}
