/*
 * Draws a model through a vertex wrapper that shifts every v into the texture copy belonging to
 * the part being drawn. enter and exit push and pop parts on a fixed static stack; draw fills
 * copyOf from the part list and the atlas, sets active, renders, then checks that the stack came
 * back empty and no vertex fell outside a known part. All of this is static state that draw resets
 * before and after each model, so the stack and copyOf describe one draw at a time. A failing
 * model class is logged once and remembered in BROKEN.
 */
package dev.tomer.visceral.client.blood;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.VertexHooks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Draws a model part by part into a strip of copies of its texture, so that parts which share
 * the same pixels each land on their own copy.
 *
 * <p>Which part is being drawn is learnt from {@link #enter} and {@link #exit}, called around
 * {@link ModelPart#render}. A model whose draw does not fit that is reported once, and its blood
 * is painted as one picture.
 */
public final class AtlasDraw {

    /** The mixin's gate. Only while a map is being made does a part's call belong to us. */
    public static boolean active;

    /**
     * The parts whose {@code render} is in progress, innermost last. Calls nested deeper than
     * {@code DEPTH} are only counted in {@code over}.
     */
    private static final int DEPTH = 64;
    /**
     * Fixed depth of 64 with no growth; calls past that are counted in over instead of stored.
     */
    private static final ModelPart[] STACK = new ModelPart[DEPTH];
    private static int depth;
    private static int over;

    /** Which copy of the texture's map each of this model's parts is drawn into. */
    private static Map<Object, Integer> copyOf = Map.of();

    /** Vertices drawn outside every part that has a copy, in one model's draw. */
    private static int missed;

    /** Models that were not drawn part by part, so as to be reported only once. */
    private static final Set<Class<?>> BROKEN = Collections.newSetFromMap(new WeakHashMap<>());

    private AtlasDraw() {}

    /** Whether this model's class has been found not to draw part by part. */
    static boolean broken(EntityModel<?> model) {
        return BROKEN.contains(model.getClass());
    }

    /** Called when a model part starts to be drawn, at the top of {@link ModelPart#render}. */
    public static void enter(ModelPart part) {
        if (depth >= DEPTH) {
            over++;
            return;
        }
        STACK[depth++] = part;
    }

    /** The matching `RETURN` of {@link ModelPart#render}. */
    public static void exit() {
        // Mirrors enter: once the stack is full, exits first pay back the counted overflow, and an
        // exit with nothing to pop is ignored so depth never goes below zero.
        if (over > 0) {
            over--;
        } else if (depth > 0) {
            STACK[--depth] = null;
        }
    }

    /** The copy of the innermost part being drawn that has one, or -1. */
    static int copyNow() {
        // Searches from the innermost part outwards, so a part with no copy of its own uses its
        // nearest listed ancestor's; with stack [body, arm, sleeve], sleeve unlisted and arm at
        // copy 2, the result is 2.
        for (int i = depth - 1; i >= 0; i--) {
            Integer c = copyOf.get(STACK[i]);
            if (c != null) return c;
        }
        return -1;
    }

    /**
     * Draws {@code model} into {@code out}, moving each part's v onto the copy of the map that
     * {@code atlas} gives that part.
     *
     * @return whether every vertex fell inside a known part and the part calls came out balanced
     */
    static boolean draw(EntityModel<?> model, PoseStack poseStack, VertexConsumer out, int light,
                        SkinPaint.Atlas atlas, List<Object> parts) {
        // Keyed by identity, so parts match by reference, not equals; entry i of parts gets
        // copies[i], and any surplus in the longer of the two is ignored.
        Map<Object, Integer> by = new IdentityHashMap<>();
        int[] copies = atlas.copyOfPart();
        for (int i = 0; i < parts.size() && i < copies.length; i++) by.put(parts.get(i), copies[i]);
        copyOf = by;
        depth = 0;
        over = 0;
        missed = 0;
        active = true;
        try {
            Draw.model(model, poseStack, new Remap(out, atlas.copies()), light,
                    OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
        } finally {
            // Cleared even if the draw throws, so later part renders outside this method are not
            // counted.
            active = false;
        }
        // Judged before the reset below wipes depth and over; a leftover depth means an enter
        // without its exit.
        boolean ok = (depth == 0) && (over == 0) && (missed == 0);
        // Clearing every slot drops the references to this model's parts.
        for (int i = 0; i < DEPTH; i++) STACK[i] = null;
        depth = 0;
        over = 0;
        copyOf = Map.of();
        // add is true only for a class not yet in the set, so each model class is logged once; the
        // weak set does not keep the class loaded.
        if (!ok && BROKEN.add(model.getClass())) {
            Visceral.LOGGER.info("Visceral: blood on {}: its parts are not drawn one by one as the game "
                    + "draws them; its blood is painted as one picture (a part that shares its skin with "
                    + "another shows that one's blood too)", model.getClass().getSimpleName());
        }
        return ok;
    }

    /** Moves v onto copy {@code copy} of {@code copies} copies stacked in the strip. */
    static float remap(float v, int copy, int copies) {
        // With 4 copies, copy 1 and v 0.5 give 1.5 / 4 = 0.375, inside that copy's band from 0.25
        // to 0.5; a copy of -1 lands on copy 0, and one copy or fewer leaves v unchanged.
        return copies <= 1 ? v : (v + Math.max(0, copy)) / copies;
    }

    /** Passes vertices on, moving each v onto the copy of the part being drawn. */
    private static final class Remap extends VertexHooks {
        private final int copies;

        Remap(VertexConsumer out, int copies) {
            super(out);
            this.copies = copies;
        }

        /** Which copy this part is drawn into; a vertex outside every known part counts as missed. */
        private int copy() {
            // A vertex outside every listed part is drawn on copy 0 and counted, which makes draw
            // return false.
            int c = copyNow();
            if (c < 0) {
                missed++;
                return 0;
            }
            return c;
        }

        @Override
        protected float mapV(float v) {
            return AtlasDraw.remap(v, copy(), copies);
        }

        /** A bulk copy would carry the part's own uvs, so each vertex goes through mapV. */
        @Override
        protected boolean forwardBulk() {
            return false;
        }
    }
}
