/*
 * Builds and caches the texel maps and atlases that blood painting uses for an entity model, by
 * turning the model's cube faces at rest pose into textured quads and handing them to SkinPaint.
 * Results are cached weakly per model instance, keyed by texture size and age. A NONE entry
 * records a build that gave nothing, so it is not tried again. When rastering the cubes gives
 * nothing, needsCapture asks for a fallback: capture draws the model once through a Catcher, with
 * PartTrack moving each vertex back to rest pose, and stores that map under the same key.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.VertexHooks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Texel maps and atlases read from a model's geometry, cached per model, texture size and age.
 */
final class TexelMaps {

    private TexelMaps() {
    }

    // Keyed weakly by model instance, then by texture size and age.
    private static final java.util.Map<Object, java.util.Map<Long, Object>> MAPS = new java.util.WeakHashMap<>();
    /**
     * Sentinel cached for a build that failed or gave null, so the same request is not retried;
     * get and atlas turn it back into null.
     */
    private static final Object NONE = new Object();

    // Packs texture width, height and the model's age into one cache key.
    private static long key(int w, int h, boolean young) {
        // The upper 32 bits hold w, the low 31 bits hold h, and bit 31 holds the age flag, which
        // the mask leaves clear before the XOR. For example, 64x32 young gives
        // 0x00000040_80000020.
        return ((long) w << 32 | (h & 0x7fffffffL)) ^ (young ? 0x80000000L : 0L);
    }

    /**
     * The flat map of whatever age the model is currently drawn at.
     */
    @Nullable
    static SkinPaint.TexelMap get(EntityModel<?> model, int w, int h) {
        return get(model, w, h, model.young);
    }

    /**
     * The map for a specific age, rastered on first request with the model
     * temporarily set to that age.
     */
    @Nullable
    static SkinPaint.TexelMap get(EntityModel<?> model, int w, int h, boolean young) {
        var bySize = MAPS.computeIfAbsent(model, k -> new java.util.HashMap<>());
        var m = bySize.get(key(w, h, young));
        if (m == null) {
            SkinPaint.TexelMap made = null;
            // The model's age is switched so that cubeFaces reads the geometry for the requested
            // age, and the finally block restores it even when rasterize throws.
            boolean was = model.young;
            try {
                model.young = young;
                made = SkinPaint.rasterize(w, h, cubeFaces(model));
            } catch (RuntimeException | LinkageError e) {
                LogOnce.warn("reading a model's skin for blood", e);
            } finally {
                model.young = was;
            }
            // Failures and null results alike are cached as NONE for this size and age.
            m = made == null ? NONE : made;
            bySize.put(key(w, h, young), m);
        }
        return m instanceof SkinPaint.TexelMap t ? t : null;
    }

    // The shared-texture atlas of a model. Only non-player models built wholly of
    // ModelParts are split into copies; otherwise the flat map stands as a single copy.
    @Nullable
    static SkinPaint.Atlas atlas(EntityModel<?> model, int w, int h, boolean young) {
        var bySize = ATLASES.computeIfAbsent(model, k -> new java.util.HashMap<>());
        var m = bySize.get(key(w, h, young));
        if (m == null) {
            SkinPaint.Atlas made = null;
            // The atlas is built on the flat map, so a model with no flat map also gets NONE here.
            SkinPaint.TexelMap flat = get(model, w, h, young);
            if (flat != null) {
                boolean was = model.young;
                try {
                    model.young = young;
                    var info = infoOf(model);
                    // Player models, and models whose parts are not all ModelParts or that have no
                    // parts, skip splitting and fall back to a single copy.
                    boolean ours = !(model instanceof PlayerModel)
                            && !info.all.isEmpty()
                            && info.all.stream().allMatch(p -> p instanceof ModelPart);
                    var a = ours ? SkinPaint.atlas(w, h, cubeFaces(model)) : null;
                    // An atlas with one copy adds nothing over the flat map.
                    made = a != null && a.copies() > 1 ? a
                            : new SkinPaint.Atlas(flat, 1,
                                    a == null ? new int[0] : a.copyOfPart());
                } catch (RuntimeException | LinkageError e) {
                    LogOnce.warn("reading a model's shared skin for blood", e);
                    // Unlike get, a failure here still caches a usable single-copy atlas, because
                    // the flat map already exists.
                    made = new SkinPaint.Atlas(flat, 1, new int[0]);
                } finally {
                    model.young = was;
                }
            }
            m = made == null ? NONE : made;
            bySize.put(key(w, h, young), m);
        }
        return m instanceof SkinPaint.Atlas a ? a : null;
    }

    /**
     * Uses the same key scheme as MAPS. It is only read when a method runs, so declaring it after
     * atlas is fine.
     */
    private static final java.util.Map<Object, java.util.Map<Long, Object>> ATLASES = new java.util.WeakHashMap<>();

    /**
     * True when rastering the model's cubes gave no map for its current age
     * and the model has not been captured yet.
     */
    static boolean needsCapture(EntityModel<?> model, int w, int h) {
        // Uses get rather than computeIfAbsent, so a query never adds entries. It returns false
        // when no map was ever requested, because m is then null, not NONE.
        var bySize = MAPS.get(model);
        var m = bySize == null ? null : bySize.get(key(w, h, model.young));
        // A model captured once is not captured again, whatever age it is drawn at.
        return m == NONE && !CAPTURED.containsKey(model);
    }

    // Models that have already been captured.
    private static final java.util.Map<Object, Boolean> CAPTURED = new java.util.WeakHashMap<>();

    /**
     * Catches the quads the model actually draws in this pose and rasterizes them.
     */
    @Nullable
    static SkinPaint.TexelMap capture(EntityModel<?> model, com.mojang.blaze3d.vertex.PoseStack poseStack,
                                      int light, int w, int h) {
        // The model is marked before drawing, so a capture that throws is not attempted again
        // either.
        CAPTURED.put(model, Boolean.TRUE);
        var catcher = new Catcher();
        // PartTrack maps the drawn vertices back to rest pose while the model draws.
        PartTrack.begin(poseStack.last().pose());
        // PartTrack.end sits in a finally block, so tracking never stays open past this draw.
        try {
            Draw.model(model, poseStack, catcher, light, OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
        } finally {
            PartTrack.end();
        }

        // Every quad faces away from the centre of all caught vertices.
        float mx = 0, my = 0, mz = 0;
        int n = 0;
        for (var q : catcher.quads) {
            for (int c = 0; c < 4; c++) {
                mx += q[c * 5];
                my += q[c * 5 + 1];
                mz += q[c * 5 + 2];
                n++;
            }
        }
        List<SkinPaint.Quad> quads = new ArrayList<>();
        for (var q : catcher.quads) {
            // Math.max(1, n) avoids dividing by zero, and the part index -1 marks these quads as
            // tied to no part.
            quads.add(SkinPaint.Quad.awayFrom(q, mx / Math.max(1, n), my / Math.max(1, n), mz / Math.max(1, n), -1));
        }

        var map = SkinPaint.rasterize(w, h, quads);
        // This replaces the entry for the current age only; other ages keep whatever they held.
        MAPS.computeIfAbsent(model, k -> new java.util.HashMap<>()).put(key(w, h, model.young), map == null ? NONE : map);
        // The atlas for this age is dropped so that it is rebuilt on the new flat map.
        ATLASES.getOrDefault(model, new java.util.HashMap<>()).remove(key(w, h, model.young));
        return map;
    }

    /**
     * Dropping all three caches makes the next requests rebuild and lets models be captured again.
     */
    static void clear() {
        MAPS.clear();
        ATLASES.clear();
        CAPTURED.clear();
    }

    /**
     * Citadel models are read through CitadelInfo and all others through ModelInfo; the rest of
     * this class relies only on the parts list, modelMatrix and everyCube.
     */
    static dev.tomer.visceral.client.skeleton.PoseModel infoOf(EntityModel<?> model) {
        return dev.tomer.visceral.compat.citadel.CitadelInfo.isCitadel(model)
                ? dev.tomer.visceral.compat.citadel.CitadelInfo.of(model)
                : ModelInfo.of(model);
    }

    /**
     * Each part's current transform relative to its rest pose; null entries for
     * parts that don't move. Null when no part moves or the model can't be read.
     */
    @Nullable
    static Matrix4f[] partMoves(EntityModel<?> model) {
        try {
            var info = infoOf(model);
            if (info.all.isEmpty()) return null;
            var out = new Matrix4f[info.all.size()];
            var now = new Matrix4f();
            var rest = new Matrix4f();
            boolean any = false;
            for (int p = 0; p < out.length; p++) {
                var part = info.all.get(p);
                info.modelMatrix(part, false, now);
                info.modelMatrix(part, true, rest);
                // now times the inverse of rest carries a point from rest pose to its current
                // place. invert changes rest in place, which does no harm because modelMatrix
                // refills it on the next loop.
                var m = new Matrix4f(now).mul(rest.invert());
                // Moves within 1e-5 of identity, or with non-finite entries, stay null.
                if (m.isFinite() && !m.equals(new Matrix4f(), 1e-5f)) {
                    out[p] = m;
                    any = true;
                }
            }
            return any ? out : null;
        } catch (RuntimeException | LinkageError e) {
            LogOnce.warn("reading a model's pose for blood", e);
            return null;
        }
    }

    /**
     * Every four-cornered cube face of the model at rest pose, tagged with its part index.
     */
    static List<SkinPaint.Quad> cubeFaces(EntityModel<?> model) {
        var info = infoOf(model);
        List<SkinPaint.Quad> quads = new ArrayList<>();
        var partM = new Matrix4f();
        var cubeM = new Matrix4f();
        var p = new Vector3f();
        for (int pi = 0; pi < info.all.size(); pi++) {
            var part = info.all.get(pi);
            var cubes = info.everyCube(part);
            if (cubes.isEmpty()) continue;
            // The part's rest matrix, then each cube's own transform within the part.
            info.modelMatrix(part, true, partM);
            for (var cube : cubes) {
                // cubeM = partM * cubeToPart, so corners go from cube space to part space to model
                // space.
                cubeM.set(partM).mul(cube.cubeToPart());
                // Faces point away from the cube's own centre.
                var mid = cubeM.transformPosition(new Vector3f(cube.min()).add(cube.max()).mul(0.5f),
                        new Vector3f());
                for (var f : cube.faces()) {
                    // Only four-cornered faces fit the twenty-float quad layout.
                    if (f.corners().length != 4) continue;
                    // Five floats per corner, as x, y, z, u, v.
                    var q = new float[20];
                    for (int c = 0; c < 4; c++) {
                        cubeM.transformPosition(f.corners()[c], p);
                        q[c * 5] = p.x;
                        q[c * 5 + 1] = p.y;
                        q[c * 5 + 2] = p.z;
                        q[c * 5 + 3] = f.u()[c];
                        q[c * 5 + 4] = f.v()[c];
                    }
                    // Tagging with the part index pi is what lets an atlas tell the parts apart.
                    quads.add(SkinPaint.Quad.awayFrom(q, mid.x, mid.y, mid.z, pi));
                }
            }
        }
        return quads;
    }

    /**
     * Vertex sink that collects the quads a model draws, moved back to rest pose,
     * as x, y, z, u, v per corner.
     */
    static final class Catcher extends VertexHooks {
        final List<float[]> quads = new ArrayList<>();
        /**
         * Fills up one corner at a time and is handed to the list whole.
         */
        private float[] quad = new float[20];
        /**
         * Counts 0 to 3 and assumes the vertices arrive in groups of four.
         */
        private int corner;
        private final org.joml.Vector3f p = new org.joml.Vector3f();

        /**
         * Most quads kept; any drawn after this are dropped.
         */
        static final int QUAD_CAP = 20_000;

        Catcher() {
            super(null);
        }

        @Override
        protected void onVertex(float x, float y, float z, float u, float v) {
            // Undo the part's current move so the corner lands at rest pose.
            PartTrack.toRest().transformPosition(p.set(x, y, z));
            quad[corner * 5] = p.x;
            quad[corner * 5 + 1] = p.y;
            quad[corner * 5 + 2] = p.z;
            quad[corner * 5 + 3] = u;
            quad[corner * 5 + 4] = v;
            if (++corner == 4) {
                // Once QUAD_CAP is reached, finished quads are simply dropped.
                if (quads.size() < QUAD_CAP) quads.add(quad);
                // A fresh array is needed because the old one is now held in quads and reusing it
                // would overwrite that stored quad.
                quad = new float[20];
                corner = 0;
            }
        }
    }
}
