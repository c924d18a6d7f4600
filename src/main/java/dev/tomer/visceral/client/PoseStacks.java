/*
 * Reads and repairs a PoseStack's internal deque of poses. deque tries the PoseStackAccessor
 * interface first and otherwise a reflectively found poseStack field that is looked up once. Every
 * public method treats an unreadable deque as unknown and leaves the stack as it is. run and
 * unwindTo bring a stack back to a depth recorded before a draw, and evenBeforeCheck trims the
 * world stack down to one pose. Popped poses add up in UNWOUND, and each of the two repair paths
 * warns only once.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.mixin.client.PoseStackAccessor;

import java.lang.reflect.Field;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads a pose stack's depth and pops poses a failed draw left pushed.
 *
 * <p>The stack's deque is read through the {@link PoseStackAccessor} mixin, or
 * reflectively through the {@code poseStack} field. When it cannot be read,
 * nothing is popped.
 */
public final class PoseStacks {
    /**
     * Result of the reflective lookup; looked makes a failed lookup stay null instead of being
     * tried again.
     */
    private static Field field;
    private static boolean looked;

    private static final AtomicInteger UNWOUND = new AtomicInteger();
    private static volatile boolean told;
    private static volatile boolean toldLevel;

    private PoseStacks() {}

    /**
     * The stack's poses, innermost first, or only the last pose when the stack
     * cannot be read.
     */
    static Iterator<PoseStack.Pose> posesInnermostFirst(PoseStack stack) {
        Deque<PoseStack.Pose> deque = deque(stack);
        if (deque != null) return deque.descendingIterator();
        // Without the deque only the top pose can be reached, so callers get a one-element
        // sequence.
        return List.of(stack.last()).iterator();
    }

    /** How many poses are pushed, or -1 when the stack cannot be read. */
    public static int depth(PoseStack stack) {
        Deque<PoseStack.Pose> deque = deque(stack);
        return deque == null ? -1 : deque.size();
    }

    /**
     * Brings the stack back to {@code depth}; when the depth is unknown (below one),
     * pops a single pose instead.
     */
    public static void popTo(PoseStack stack, int depth) {
        // depth() gives -1 for an unreadable stack, and this path then pops exactly once, matching
        // a single push.
        if (depth < 1) { stack.popPose(); return; }
        // The caller's own push is popped plainly: only what a failed draw left above it is put right.
        unwindTo(stack, depth + 1);
        stack.popPose();
    }

    /**
     * Pops poses until the stack is {@code depth} deep, never below one pose, and
     * logs the first time it has to. Does nothing for an unknown depth.
     */
    public static void unwindTo(PoseStack stack, int depth) {
        if (depth < 1) return;
        Deque<PoseStack.Pose> deque = deque(stack);
        if (deque == null) return;
        int left = 0;
        // With a recorded depth of 3 and a draw that left 5, two poses are popped and left ends at
        // 2.
        while (deque.size() > depth && deque.size() > 1) {
            stack.popPose();
            left++;
        }
        if (left > 0) {
            UNWOUND.addAndGet(left);
            // UNWOUND counts every pop, but told makes only the first repair log a warning.
            if (!told) {
                told = true;
                Visceral.LOGGER.warn(
                        "Visceral: a draw that failed left {} pose(s) pushed; put right (logged once)", left);
            }
        }
    }

    /**
     * Runs {@code action}, putting the stack back to the depth it held before,
     * whether it returns or throws.
     */
    public static void run(String where, PoseStack stack, Runnable action) {
        // When the deque cannot be read, depth is -1 and unwindTo then does nothing, leaving the
        // stack as the action left it.
        int depth = depth(stack);
        try { Safe.run(where, action); } finally { unwindTo(stack, depth); }
    }

    /**
     * Pops the world's pose stack back down to one pose, unless repairPoseStack is
     * turned off in the client config.
     */
    public static void evenBeforeCheck(PoseStack stack) {
        // If reading the config throws, the repair goes ahead as if it were turned on.
        try { if (!VisceralConfig.CLIENT.repairPoseStack.get()) return; } catch (RuntimeException e) { /* config not loaded: repair anyway */ }
        Deque<PoseStack.Pose> deque = deque(stack);
        if (deque == null || deque.size() <= 1) return;
        // Counted before popping, so a stack 4 deep pops 3 and adds 3 to UNWOUND.
        int left = deque.size() - 1;
        while (deque.size() > 1) stack.popPose();
        UNWOUND.addAndGet(left);
        if (!toldLevel) {
            toldLevel = true;
            Visceral.LOGGER.warn("Visceral: the world's pose stack was left {} pose(s) deep by a draw "
                    + "that failed (it would have stopped the game with \"Pose stack not empty\"); put right. "
                    + "Set repairPoseStack off in visceral-client.toml to find the mod (logged once)", left);
        }
    }

    /** Poses popped so far. */
    public static int unwound() { return UNWOUND.get(); }

    private static Deque<PoseStack.Pose> deque(PoseStack stack) {
        if (stack == null) return null;
        Object poses = null;
        // Prefer the mixin accessor; fall back to reflection.
        if (stack instanceof PoseStackAccessor p) poses = p.visceral$poses();
        else {
            Field f = field();
            if (f == null) return null;
            try {
                poses = f.get(stack);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        // The cast is unchecked, and any value that is not a Deque reads as unreadable.
        return poses instanceof Deque<?> d ? (Deque<PoseStack.Pose>) d : null;
    }

    private static Field field() {
        if (!looked) {
            looked = true;
            try {
                // The field is looked up by name at runtime. If it is missing or cannot be made
                // accessible, the lookup fails once and is never tried again.
                Field f = PoseStack.class.getDeclaredField("poseStack");
                f.setAccessible(true);
                field = f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                field = null;
            }
        }
        return field;
    }
}
