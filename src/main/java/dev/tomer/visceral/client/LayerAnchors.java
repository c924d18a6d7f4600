/*
 * Moves the items and blocks that render layers draw on a posed model so they follow the part they
 * were placed on, and skips them when that part is hidden. layersBegin pushes a Frame per
 * PoseRestore depth, holding the saved part states and a copy of the pose at that moment, and
 * renderEnd pops it. Between them, the partDraw, translated, placedByLayer and handPlaces hooks
 * record placements, and every beforeDraw must be matched by an afterDraw on the same pose.
 * beforeDraw asks judge to leave a draw, skip it, or rewrite its matrices and keep the old ones
 * for afterDraw to restore. All state is static and shared across nested renders.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.PartStates;
import dev.tomer.visceral.client.skeleton.PoseModel;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps the items and blocks that render layers draw on a posed model with the parts
 * they belong to: a draw placed on a part, or nearest to one, is moved along with that
 * part, and skipped when the part is gone.
 */
public final class LayerAnchors {
    /** One layer render, held until {@link #renderEnd}. Info and state travel together. */
    private record Frame(int depth, @Nullable ModelInfo info, @Nullable PartStates saved,
                @Nullable Matrix4f pose, @Nullable Matrix3f normal) {
        /**
         * A frame judges draws only when layersBegin found a saved PartStates for a ModelInfo;
         * otherwise it only marks the depth.
         */
        boolean judged() {
            return info != null;
        }
    }

    /**
     * One frame per open render, innermost on top.
     */
    private static final ArrayDeque<Frame> FRAMES = new ArrayDeque<>();

    /** Cheap common check for draws: is a layer being drawn for a moved body right now? */
    public static boolean active;

    /* For the layer being drawn: how deep in part draws it is, and its last placement. */
    private static int partDraws;
    private static boolean placed;
    /** The part of the last placement, or null. */
    @Nullable
    private static Object placedOn;

    /** Open draws: 0 = none, more = nested inside a judged draw. */
    private static int draws;
    /** One entry per open draw. NONE = no restoration. */
    private static final ArrayDeque<float[]> UNDO = new ArrayDeque<>();
    private static final float[] NONE = new float[0];
    /**
     * Poses that placements were made on, mapped to the part placed on, or to
     * {@link #NO_PART} for a placement without one.
     */
    private static final IdentityHashMap<PoseStack.Pose, Object> PLACED_POSES = new IdentityHashMap<>();
    private static final Object NO_PART = new Object();
    /** Open hand placements; while any is open, draws stay where they are. */
    private static int handScope;
    /** How far from a part's box centre a draw may be and still follow that part. */
    static final double MAX_ANCHOR_REACH = 1.5;

    private LayerAnchors() {
    }

    private static void drop(int depth) {
        // Removes every frame at this depth or deeper, so a render starting at a depth replaces
        // any frame still left there.
        while (!FRAMES.isEmpty() && FRAMES.peek().depth >= depth) {
            FRAMES.pop();
        }
    }

    private static void reset() {
        placed = false;
        placedOn = null;
        // Open draws may belong to an enclosing render, so they are only cleared with no frame left.
        if (FRAMES.isEmpty()) {
            draws = 0;
            UNDO.clear();
        }
        partDraws = 0;
        PLACED_POSES.clear();
        handScope = 0;
    }

    public static void layersBegin(PoseStack poseStack) {
        int depth = PoseRestore.depth();
        drop(depth);
        PoseModel posed = PoseRestore.currentPosed();
        // Only a ModelInfo with a saved PartStates is judged; anything else pushes an unjudged
        // frame, so renderEnd still has one to pop and inner frames do not leak outward.
        Object saved = posed instanceof ModelInfo ? PoseRestore.savedState(posed) : null;
        boolean ours = saved instanceof PartStates;
        // The matrices are copied so later pushes on the pose stack do not change the frame's
        // reference.
        FRAMES.push(ours
            ? new Frame(depth, (ModelInfo) posed, (PartStates) saved,
                new Matrix4f(poseStack.last().pose()), new Matrix3f(poseStack.last().normal()))
            : new Frame(depth, null, null, null, null));
        // Placement state belongs to one layer pass, so it starts empty.
        reset();
        active = ours;
    }

    public static void renderEnd() {
        drop(PoseRestore.depth());
        reset();
        Frame top = FRAMES.peek();
        // After popping, active follows the enclosing frame, so an outer judged render resumes
        // judging.
        active = top != null && top.judged();
    }

    /** Reload hygiene: judged matrices and undo stacks must not outlive the loop. */
    public static void clear() {
        FRAMES.clear();
        reset();
        active = false;
    }

    /**
     * Counts part draws in and out; a part's translation only counts as a placement
     * outside them. No-op outside a judgement.
     */
    public static void partDraw(boolean begins) {
        if (active) {
            // Clamped at zero so an unmatched end cannot leave later translations counted as
            // nested.
            partDraws = Math.max(0, partDraws + (begins ? 1 : -1));
        }
    }

    /** A layer starts: earlier placements no longer apply. */
    public static void layerStarts() {
        if (active) {
            partDraws = 0;
            placed = true == false;
            placedOn = null;
            // Pose records of earlier layers are dropped so placedBy cannot match them.
            PLACED_POSES.clear();
            handScope = 0;
        }
    }

    /** A hand placement opens: what is drawn until {@link #handDone} stays where it is. */
    public static void handPlaces() {
        if (active) {
            partDraws = 0;
            // A placement with no part: the next judged draw consumes it and stays where it is.
            placed = true;
            placedOn = null;
            // Counts nested hand placements; handDone lowers the count without going below zero.
            handScope++;
        }
    }

    /** Whether a hand placement is open. */
    static boolean inHandNow() {
        return handScope > 0;
    }

    public static void handDone() {
        if (handScope > 0) {
            handScope--;
        }
    }

    /** Whether this layer has placed its next draw. */
    static boolean placedNow() {
        return placed;
    }

    /** The part the last placement was made on. */
    @Nullable
    static Object placedOnNow() {
        return placedOn;
    }

    /** A part translated the pose for the layer's next draw. */
    public static void translated(ModelPart part) {
        translated(part, null);
    }

    /** {@code pose} is the pose the placement was made on; draws under it later find the part. */
    public static void translated(ModelPart part, @Nullable PoseStack.Pose pose) {
        // Only translations outside part draws count. Poses are recorded by identity, so only that
        // exact Pose object matches later.
        if (active && partDraws == 0) {
            placed = true;
            placedOn = part;
            if (pose != null) {
                PLACED_POSES.put(pose, part);
            }
        }
    }

    /** The layer placed its next draw itself, on no part. */
    public static void placedByLayer() {
        placedByLayer(null);
    }

    public static void placedByLayer(@Nullable PoseStack.Pose pose) {
        if (active) {
            placed = true;
            placedOn = null;
            if (pose != null) {
                // NO_PART marks a pose placed without a part, so placedBy finds it and judge
                // leaves the draw as is.
                PLACED_POSES.put(pose, NO_PART);
            }
        }
    }

    /** What the innermost recorded pose in the stack was placed on. */
    @Nullable
    static Object placedBy(PoseStack stack) {
        // Quick exit for the common case with nothing recorded.
        if (PLACED_POSES.isEmpty()) {
            return null;
        }
        // The first recorded pose from the innermost outward wins, so a nearer placement overrides
        // an outer one.
        Iterator<PoseStack.Pose> it = PoseStacks.posesInnermostFirst(stack);
        while (it.hasNext()) {
            Object on = PLACED_POSES.get(it.next());
            if (on != null) {
                return on;
            }
        }
        return null;
    }

    /** What exactly this pose was placed on. */
    @Nullable
    static Object placedBy(PoseStack.Pose pose) {
        return PLACED_POSES.isEmpty() ? null : PLACED_POSES.get(pose);
    }

    /** The layer is done: forget its placement. */
    public static void layerDone() {
        placed = false;
        placedOn = null;
    }

    public static float unposed(ModelPart part, int axis, float value) {
        Frame f = active ? FRAMES.peek() : null;
        // Only the top frame at the current depth with saved states answers; elsewhere the value
        // passes through unchanged.
        if (f == null || f.saved == null || f.depth != PoseRestore.depth()) {
            return value;
        }
        int i = f.saved.indexOf(part);
        // Parts unknown to the saved states keep the given value; known parts give their saved
        // placement on that axis.
        return i < 0 ? value : f.saved.place(i, axis);
    }

    /**
     * Before a layer draws an item or block on the pose; false means skip the draw.
     * {@code block} measures from the block's centre.
     */
    public static boolean beforeDraw(PoseStack.Pose pose, boolean block) {
        return beforeDraw(pose, block, null);
    }

    /** Same, but placements on any pose of the stack count. */
    public static boolean beforeDraw(PoseStack stack, boolean block) {
        return beforeDraw(stack.last(), block, stack);
    }

    private static boolean beforeDraw(PoseStack.Pose pose, boolean block, @Nullable PoseStack stack) {
        // Fast path: with no open draw and no judged layer there is nothing to track.
        if (draws == 0 && !active) {
            return true;
        }
        if (draws > 0) {
            // Nested inside a judged draw: judged once already
            draws++;
            // Every counted draw pushes onto UNDO, even unmoved ones, so afterDraw's pops stay
            // paired with beforeDraw calls.
            UNDO.push(NONE);
            return true;
        }
        float[] undo = NONE;

        try {
            Frame f = FRAMES.peek();
            if (f != null && f.judged() && f.depth == PoseRestore.depth()) {
                // Only the top frame at the current depth may judge. The stack form looks up
                // placements on any pose of the stack, the pose form only on this one.
                undo = judge(f, pose, block, stack == null ? placedBy(pose) : placedBy(stack));
            }
        } catch (RuntimeException e) {
            // A failure is logged once and the draw goes ahead unmoved.
            LogOnce.warn("moving a layer's block or item onto a body", e);
            undo = NONE;
        }
        // Skipped draws push nothing and leave the draws count unchanged.
        if (undo == null) {
            return false;
        }
        draws++;
        UNDO.push(undo);
        return true;
    }

    public static void afterDraw(PoseStack.Pose pose) {
        if (draws == 0) {
            return;
        }
        draws--;
        float[] undo = UNDO.isEmpty() ? NONE : UNDO.pop();
        if (undo != NONE) {
            // The first 16 floats restore the pose matrix and the next 9 the normal, undoing the
            // move made in judge.
            pose.pose().set(undo, 0);
            pose.normal().set(Arrays.copyOfRange(undo, 16, 25));
        }
        // Closing the outermost draw resets the part-draw count.
        if (draws == 0) {
            partDraws = 0;
        }
    }

    /**
     * The old pose when the draw was moved ({@code float[25]} = pose then normal),
     * NONE when it is left alone, null when it rests on a part that is gone.
     */
    @Nullable
    private static float[] judge(Frame f, PoseStack.Pose pose, boolean block, @Nullable Object placedHere) {
        // Order of precedence: a pending placement, then a recorded pose, then an open hand
        // placement, then the nearest part.
        if (placed) {
            // Consume the placement: the next draw needs its own
            Object on = placedOn;
            placed = false;
            placedOn = null;
            // Placed draws are never moved, only skipped when their part is gone; placements
            // without a part always stay.
            return on instanceof ModelPart part && goneHere(f, part) ? null : NONE;
        }
        if (placedHere != null) {
            return placedHere instanceof ModelPart part && goneHere(f, part) ? null : NONE;
        }
        if (handScope > 0) {
            return NONE;
        }
        // The draw's position in the frame's space
        Matrix4f local = new Matrix4f(f.pose).invert().mul(pose.pose());
        // Blocks are measured from their centre at 0.5 on each axis, items from their origin.
        Vector3f at = local.transformPosition(block ? new Vector3f(0.5F) : new Vector3f(), new Vector3f());
        Object part = nearest(f, at);
        if (part == null) {
            return NONE;
        }
        if (part instanceof ModelPart mp && goneHere(f, mp)) {
            return null;
        }
        // Delta carries the part from its saved placement to its current one: the current model
        // matrix times the inverse of the saved matrix.
        Matrix4f delta = f.info.modelMatrix(part, false, new Matrix4f())
            .mul(f.info.savedMatrix(part, f.saved, new Matrix4f()).invert());
        // A non-finite delta skips the draw rather than drawing with that matrix.
        if (!delta.isFinite()) {
            return null;
        }
        // Tiny corrections are ignored and the pose is left untouched.
        if (still(delta)) {
            return NONE;
        }
        // Pose in the first 16 slots and normal in the last 9, the layout afterDraw restores.
        float[] undo = new float[25];
        pose.pose().get(undo, 0);
        float[] n = new float[9];
        pose.normal().get(n);
        System.arraycopy(n, 0, undo, 16, 9);
        moved(f.pose, f.normal, delta, pose.pose(), pose.normal());
        return undo;
    }

    /** Moves a pose by {@code delta} within the frame; the normal takes only delta's rotation. */
    static void moved(Matrix4f frame, Matrix3f frameNormal, Matrix4f delta, Matrix4f pose, Matrix3f normal) {
        // The result is frame times delta times the inverse of frame times pose: the draw moves as
        // if attached to the part, within the frame's space.
        Matrix4f local = new Matrix4f(frame).invert().mul(pose);
        pose.set(frame).mul(delta).mul(local);
        Matrix3f localNormal = new Matrix3f(frameNormal).invert().mul(normal);
        // The normal gets only delta's rotation, since translation does not change normals.
        Matrix3f turn = new Matrix3f().set(PoseMath.rotationOf(delta, new Quaternionf()));
        normal.set(frameNormal).mul(turn).mul(localNormal);
    }

    /** Whether {@code delta} moves and turns too little to correct. */
    static boolean still(Matrix4f delta) {
        Vector3f t = delta.getTranslation(new Vector3f());
        float turn = PoseMath.rotationOf(delta, new Quaternionf()).angle();
        // The angle is folded so turns near a full circle count as small: 6.27 folds to about
        // 0.013, which is under 0.02.
        return t.length() < 0.01F && Math.abs(Math.min(turn, (float) (2 * Math.PI) - turn)) < 0.02F;
    }

    /** The part whose box centre is nearest to {@code at}, within reach, skipping undrawn parts. */
    @Nullable
    private static Object nearest(Frame f, Vector3f at) {
        Object best = null;
        // Starts at reach squared, 2.25, so parts farther than 1.5 are never picked.
        double bestD = MAX_ANCHOR_REACH * MAX_ANCHOR_REACH;
        Matrix4f m = new Matrix4f();
        Vector3f c = new Vector3f();
        List<Object> all = f.info.all;
        for (Object p : all) {
            // Parts without bounds cannot be measured and are passed over.
            float[] b = f.info.bounds(p);
            if (b == null) {
                continue;
            }
            int i = f.saved.indexOf((ModelPart) p);
            // Parts hidden in the saved state are skipped; parts not in the saved state are still
            // considered.
            if (i >= 0 && !f.saved.drawn(i)) {
                continue;
            }
            // The box centre is the midpoint of its two corners in the saved pose: bounds -4,0,-2
            // to 4,12,2 give 0,6,0.
            f.info.savedMatrix(p, f.saved, m).transformPosition(c.set(b[0] + b[3], b[1] + b[4], b[2] + b[5]).mul(0.5F));
            double d = c.distanceSquared(at);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Whether the part was drawn in the saved state but is no longer shown. */
    private static boolean goneHere(Frame f, ModelPart part) {
        int i = f.saved.indexOf(part);
        // Parts unknown to the saved state never count as gone.
        return i >= 0 && f.saved.drawn(i) && !f.info.isShown(part);
    }
}
