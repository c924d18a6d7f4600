/*
 * Adapts a GeckoLib BakedGeoModel to PoseModel. Each GeoInfo is built once per model and kept in a
 * weak cache that a registered callback can clear. Reads turn GeckoLib's 1/16-unit, X-negated bone
 * positions and ZYX Euler rotations into matrices, and writeLocal inverts that mapping back onto
 * the bones. Every mutator calls PoseRestore.saveOnce before changing a bone. saveState and
 * restoreState copy each bone's transform, visibility and change flags in the order of all.
 */
package dev.tomer.visceral.compat.geckolib;

import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.client.PoseMath;
import dev.tomer.visceral.client.PoseRestore;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * A structure snapshot of one GeckoLib model, cached per {@link BakedGeoModel}. The bone
 * hierarchy is taken from the model's top-level bones and their children.
 */
public final class GeoInfo extends PoseModel {
    /**
     * Reads and clears happen under the GeoInfo class lock, shared by the synchronized of and the
     * clear callback.
     */
    private static final Map<BakedGeoModel, GeoInfo> CACHE =
            EntityMaps.weakIdentity();

    static {
        // Synchronizes on the same lock as the static synchronized of, so a clear never
        // interleaves with a lookup.
        registerCache(() -> {
            synchronized (GeoInfo.class) { CACHE.clear(); }
        });
    }

    /** Per-bone cube-geometry bounds, computed once from the bone's cubes and cached. */
    private final Map<GeoBone, float[]>
            boundsCache = EntityMaps.weakIdentity();

    private GeoInfo(BakedGeoModel model) {
        super(model);
        // index() runs last, after topLevel and names are filled.
        topLevel.addAll(model.topLevelBones());
        nameAll(model.topLevelBones());
        index();
    }

    /**
     * Recurses depth-first, so every descendant bone gets a name entry keyed by the bone itself;
     * repeated names do not collide.
     */
    private void nameAll(List<GeoBone> bones) {
        for (GeoBone b : bones) {
            names.put(b, b.getName());
            nameAll(b.getChildBones());
        }
    }

    /**
     * Under the class lock, concurrent callers for one model get the same instance and the
     * constructor runs only once per model.
     */
    public static synchronized GeoInfo of(BakedGeoModel model) {
        return CACHE.computeIfAbsent(model, GeoInfo::new);
    }

    @Override public List<?> children(Object part) {
        return ((GeoBone) part).getChildBones();
    }

    @Override public boolean yUp() { return true; }

    @Override public boolean isShown(Object part) {
        GeoBone bone = (GeoBone) part;
        if (bone.isHidden()) return false;
        // Walks every ancestor up to the root. Example: a visible bone under visible A, under B
        // that hides children, returns false.
        for (GeoBone p = bone.getParent(); p != null; p = p.getParent()) {
            if (p.isHidingChildren()) return false;
        }
        return true;
    }

    @Nullable @Override protected float[] modelBounds(Object part) {
        GeoBone bone = (GeoBone) part;
        // computeIfAbsent stores nothing when computeBounds returns null, so bones without
        // vertices are recomputed on each call.
        return boundsCache.computeIfAbsent(bone, GeoInfo::computeBounds);
    }

    @Nullable private static float[] computeBounds(GeoBone bone) {
        // Layout is minX, minY, minZ, maxX, maxY, maxZ; the extreme starting values let the first
        // vertex set both ends.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        boolean any = false;
        Vector3f v = new Vector3f();
        for (GeoCube cube : bone.getCubes()) {
            if (cube.quads() == null) continue;
            Vec3 pv = cube.pivot();
            Vector3f pivot = new Vector3f((float) pv.x / 16f, (float) pv.y / 16f, (float) pv.z / 16f);
            Vec3 r = cube.rotation();
            // Rotation is built Z, then Y, then X, matching how GeckoLib stores cube rotation.
            Quaternionf rot = new Quaternionf().rotationZYX((float) r.z, (float) r.y, (float) r.x);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    // Rotates each vertex about the cube pivot. Example: pivot (0,1,0), vertex
                    // (0,2,0), 90° about Z gives offset (0,1,0) to (-1,0,0), so the vertex becomes
                    // (-1,1,0).
                    v.set(vertex.position()).sub(pivot);
                    rot.transform(v).add(pivot);
                    b[0] = Math.min(b[0], v.x); b[1] = Math.min(b[1], v.y); b[2] = Math.min(b[2], v.z);
                    b[3] = Math.max(b[3], v.x); b[4] = Math.max(b[4], v.y); b[5] = Math.max(b[5], v.z);
                    any = true;
                }
            }
        }
        // Null when no cube supplied a vertex.
        return any ? b : null;
    }

    private static Vector3f pivot(GeoBone bone) {
        return new Vector3f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    @Override public Vector3f pivot(Object part, Vector3f dest) {
        GeoBone bone = (GeoBone) part;
        return dest.set(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
    }

    @Override public Matrix4f localMatrix(Object part, Matrix4f dest) {
        GeoBone bone = (GeoBone) part;
        Vector3f pivot = pivot(bone);
        // GeckoLib moves pivot+position in render units (1/16), x negated; rotations are Euler.
        return dest.translation(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f)
                .translate(pivot)
                .rotate(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()))
                .scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
                .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    @Override public void writeLocal(Object part, Matrix4f local) {
        if (!local.isFinite()) return; // non-finite matrices are ignored
        // Saved before the first mutation so restoreState can undo this write.
        PoseRestore.saveOnce(this);
        GeoBone bone = (GeoBone) part;
        Vector3f t = local.getTranslation(new Vector3f());
        Vector3f s = local.getScale(new Vector3f());
        Quaternionf q = PoseMath.rotationOf(local, new Quaternionf());
        // A reflected matrix keeps its mirror as a negative x scale, as in PoseMath.writeFields.
        if (new Matrix3f(local).determinant() < 0f) s.x = -s.x;
        Vector3f c = pivot(bone);
        // R·S·c, the pivot after scaling and rotation, needed to cancel the pivot terms folded
        // into the translation.
        Vector3f rsc = q.transform(new Vector3f(c).mul(s));
        // local = T(p + c - R·S·c): recover GeckoLib's position (render units, x negated).
        Vector3f p = t.sub(c).add(rsc);
        Vector3f euler = PoseMath.eulerZYX(q); // Rz·Ry·Rx, GeckoLib's rotation order
        // Example: with identity rotation and scale, rsc equals c and p equals t, so a translation
        // x of 0.5 gives posX -8.
        bone.setPosX(-p.x * 16f);
        bone.setPosY(p.y * 16f);
        bone.setPosZ(p.z * 16f);
        bone.setRotX(euler.x);
        bone.setRotY(euler.y);
        bone.setRotZ(euler.z);
        bone.setScaleX(nearOne(s.x));
        bone.setScaleY(nearOne(s.y));
        bone.setScaleZ(nearOne(s.z));
    }

    /** Snaps values within float noise of 1 to exactly 1, so they don't read as a scale change. */
    private static float nearOne(float v) {
        // Example: 0.9995 becomes 1, while 0.998 stays.
        return Math.abs(v - 1f) < 1e-3f ? 1f : v;
    }

    @Override public Matrix4f bindLocal(Object part, Matrix4f dest) {
        GeoBone bone = (GeoBone) part;
        BoneSnapshot rest = bone.getInitialSnapshot();
        Vector3f pivot = pivot(bone);
        // Same layout as localMatrix, but from the initial snapshot's offsets and rotations, with
        // scale left at one.
        return dest.translation(-rest.getOffsetX() / 16f, rest.getOffsetY() / 16f, rest.getOffsetZ() / 16f)
                .translate(pivot)
                .rotate(new Quaternionf().rotationZYX(rest.getRotZ(), rest.getRotY(), rest.getRotX()))
                .translate(-pivot.x, -pivot.y, -pivot.z);
    }

    @Override public void setShown(Object part, boolean shown) {
        PoseRestore.saveOnce(this);
        GeoBone bone = (GeoBone) part;
        // Read before setHidden and written back after it, so only the bone's own hidden flag
        // changes.
        boolean children = bone.isHidingChildren();
        bone.setHidden(!shown);
        bone.setChildrenHidden(children); // preserve the source's child-hiding
    }

    @Override protected java.util.List<CubeGeo> modelCubes(Object part) {
        java.util.List<CubeGeo> out = new java.util.ArrayList<>();
        // Cubes with null quads, and quads without exactly four vertices, are skipped; a cube with
        // no usable face is left out.
        for (GeoCube cube : ((GeoBone) part).getCubes()) {
            if (cube.quads() == null) continue;
            java.util.List<CubeGeo.Face> faces = new java.util.ArrayList<>();
            Vector3f min = new Vector3f(Float.MAX_VALUE);
            Vector3f max = new Vector3f(-Float.MAX_VALUE);
            for (GeoQuad quad : cube.quads()) {
                if (quad == null || quad.vertices().length != 4) continue;
                Vector3f[] corners = new Vector3f[4];
                float[] us = new float[4];
                float[] vs = new float[4];
                for (int k = 0; k < 4; k++) {
                    GeoVertex vert = quad.vertices()[k];
                    corners[k] = new Vector3f(vert.position());
                    us[k] = vert.texU();
                    vs[k] = vert.texV();
                    min.min(corners[k]);
                    // The box spans raw vertex positions; the cube's rotation is carried
                    // separately in toPart.
                    max.max(corners[k]);
                }
                faces.add(new CubeGeo.Face(corners, us, vs, new Vector3f(quad.normal())));
            }
            if (faces.isEmpty()) continue;
            Vec3 pv = cube.pivot();
            Vector3f pivot = new Vector3f((float) pv.x / 16f, (float) pv.y / 16f, (float) pv.z / 16f);
            Vec3 r = cube.rotation();
            // Same pivot rotation that computeBounds applies directly to each vertex.
            Matrix4f toPart = new Matrix4f().translation(pivot)
                    .rotate(new Quaternionf().rotationZYX((float) r.z, (float) r.y, (float) r.x))
                    .translate(-pivot.x, -pivot.y, -pivot.z);
            out.add(new CubeGeo(min, max, faces, toPart));
        }
        return out;
    }

    @Override public Object saveState() {
        // One row per bone in all order; restoreState depends on that same order.
        float[][] state = new float[all.size()][];
        for (int i = 0; i < all.size(); i++) {
            GeoBone b = (GeoBone) all.get(i);
            // Fourteen values: position 0-2, rotation 3-5, scale 6-8, then hidden, children-hidden
            // and the three changed flags as 1 or 0.
            state[i] = new float[] {b.getPosX(), b.getPosY(), b.getPosZ(),
                    b.getRotX(), b.getRotY(), b.getRotZ(),
                    b.getScaleX(), b.getScaleY(), b.getScaleZ(),
                    b.isHidden() ? 1f : 0f, b.isHidingChildren() ? 1f : 0f,
                    b.hasPositionChanged() ? 1f : 0f, b.hasRotationChanged() ? 1f : 0f,
                    b.hasScaleChanged() ? 1f : 0f};
        }
        return state;
    }

    @Override public void restoreState(Object saved) {
        float[][] state = (float[][]) saved;
        // Bounded by both lengths, so a row count that differs from the bone count leaves the
        // extra bones untouched instead of throwing.
        for (int i = 0; i < all.size() && i < state.length; i++) {
            GeoBone b = (GeoBone) all.get(i);
            float[] s = state[i];
            b.setPosX(s[0]); b.setPosY(s[1]); b.setPosZ(s[2]);
            b.setRotX(s[3]); b.setRotY(s[4]); b.setRotZ(s[5]);
            b.setScaleX(s[6]); b.setScaleY(s[7]); b.setScaleZ(s[8]);
            b.setHidden(s[9] != 0f);
            b.setChildrenHidden(s[10] != 0f);
            // Restore the saved changed flags as well as the values.
            b.resetStateChanges();
            // Shorter rows leave the flags cleared; every row still needs at least eleven values.
            if (s.length > 13) {
                if (s[11] != 0f) b.markPositionAsChanged();
                if (s[12] != 0f) b.markRotationAsChanged();
                if (s[13] != 0f) b.markScaleAsChanged();
            }
        }
    }

}
