/*
 * Keeps, for each splat, the anchor it was first given on one texel map, so a splat seen again is
 * laid from that anchor and pixels painted later cannot move it. Each call to found walks the
 * current splats, looks each up by a key built from its fields, and calls SkinPaint.anchor only
 * for splats it has not kept yet. Anchors are dropped both when the map object changes and when
 * their splat is absent from a frame.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.blood.SplatMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

/**
 * The placed splats, with where each one sits. A drop placed on the armour found its place
 * because of the pixels that were painted at the time; once that drop has found its place, it
 * keeps it, and a pixel painted later does not move it.
 *
 * <p>So the place is kept from the moment the splat is found, and a seam painted in afterwards
 * does not move a splat that has already been seen. A splat that appears for the first time is
 * found from the pixels drawn for it at the time, and is kept from then on.
 */
final class ArmourAnchors {

    /** The places kept here are forgotten when the image they are about is changed. */
    static final class Kept {
        /**
         * Compared by reference in found, so a different map object, even one with equal contents,
         * drops every kept anchor.
         */
        @Nullable Object map;
        final Map<Long, SkinPaint.Anchor> byDrop = new HashMap<>();
        /** How many splats this frame found their place from the pixels drawn for them. */
        int fresh;
    }

    private ArmourAnchors() {}

    /**
     * The splats that have a place on the armour, each held where it sits.
     *
     * <p>A splat keeps the place it was given, for as long as it is kept; and a place is held
     * for as long as the splat it belongs to is kept. A splat that finds no place is left out.
     */
    static List<SkinPaint.Resolved> found(Kept kept, SkinPaint.TexelMap map, SplatMath.Coat drops,
                                          float bbW, float bbH, @Nullable IntPredicate parts,
                                          @Nullable Matrix4f frame) {
        if (kept.map != map) {
            kept.map = map;
            kept.byDrop.clear();
        }
        // Only anchors of splats present this frame go here, so replacing byDrop with it below
        // forgets splats that have disappeared.
        Map<Long, SkinPaint.Anchor> still = new HashMap<>();
        List<SkinPaint.Resolved> out = new ArrayList<>(drops.splats.size());
        kept.fresh = 0;
        for (SplatMath.Splat sp : drops.splats) {
            long key = key(sp);
            SkinPaint.Anchor a = kept.byDrop.get(key);
            if (a == null) {
                a = SkinPaint.anchor(map, null, null, sp, bbW, bbH, parts, frame);
                // fresh counts only the lookups that produced an anchor, not every splat that had
                // none kept.
                kept.fresh += a != null ? 1 : 0;
            }
            // A splat with no anchor is not stored, so anchoring is tried again for it next frame.
            if (a == null) continue;
            still.put(key, a);
            out.add(a.lay(map, sp));
        }
        kept.byDrop.clear();
        kept.byDrop.putAll(still);
        return out;
    }

    /** Identifies a splat by where on the model it lies, so it is held to the same place. */
    static long key(SplatMath.Splat s) {
        // Mixes the raw bits of six floats and the kind with wrapping multiplication; splats equal
        // in all seven fields get one key and share one anchor, and 0.0 and -0.0 give different
        // keys.
        long k = Float.floatToIntBits(s.h);
        k = k * 1000003L + Float.floatToIntBits(s.side);
        k = k * 1000003L + Float.floatToIntBits(s.depth);
        k = k * 1000003L + Float.floatToIntBits(s.dx);
        k = k * 1000003L + Float.floatToIntBits(s.dy);
        k = k * 1000003L + Float.floatToIntBits(s.dz);
        return k * 31L + s.kind;
    }
}
