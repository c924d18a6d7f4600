/*
 * Makes sure every model a render writes is put back when that render ends. begin pushes a frame
 * and returns its serial, saveOnce stores a model's state once in the top frame before it is
 * written, and end, close or unwindTo pop frames and restore them in reverse. Writes made with no
 * render open collect in LOOSE, which begin on an empty stack and frameStart put back and report.
 * After the outermost render closes, settle asks each model written since for parts left hidden.
 * The restoring flag keeps restores and checks from saving their own writes.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.skeleton.PoseModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Saves the state of every model written during a render and restores it when
 * that render ends, and reports models that were not put back.
 *
 * <p>Renders nest as a stack of frames. A model is saved once per frame, the
 * first time it is written. Writes made while no render is open go into a loose
 * frame, which is restored (and reported) when the next outermost render begins
 * or the next frame starts.
 *
 * <p>Once no render is open and nothing is loose, every model written since is
 * checked for parts left hidden, which are shown again.
 */
public final class PoseRestore {
    /** One render's saved states, restored together when its draw ends. */
    private static final class Frame {
        /**
         * Serials come from a counter that only increases, so close can find a frame by serial
         * even after other frames were pushed above it.
         */
        final int serial;
        final List<PoseModel> models = new ArrayList<>();
        /**
         * Lines up by index with models: states[i] is what models[i].saveState returned.
         */
        final List<Object> states = new ArrayList<>();
        /** The model this render poses, if any, and the entity the render is for. */
        @Nullable
        PoseModel posed;
        @Nullable
        LivingEntity entity;

        Frame(int serial) {
            this.serial = serial;
        }
    }

    /** Open renders, innermost on top; empty outside a draw. */
    private static final ArrayDeque<Frame> STACK = new ArrayDeque<>();
    /** Hands out {@link Frame#serial}: a unique token per render. */
    private static int serials;

    /** Everything written outside a render. */
    private static final Frame LOOSE = new Frame(-1);

    /** Every model saved since the last check, so each can be checked once. */
    private static final Set<PoseModel> TOUCHED = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Every report already logged, keyed "kind|model class", so each is logged once. */
    private static final Set<String> LOGGED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** A restore or check in progress; writes made during it are not saved. */
    private static boolean restoring;

    private PoseRestore() {}

    /**
     * Opens a render. Everything {@link #saveOnce} saves from here is restored by
     * the matching {@link #end()}. The returned serial names the render for
     * {@link #close}.
     */
    public static int begin() {
        return begin(null);
    }

    /** As {@link #begin()}, naming the entity the render is for. */
    public static int begin(@Nullable LivingEntity entity) {
        // Opening the outermost render first puts back writes made since the last one, so this
        // render saves the state as it was before those writes.
        if (STACK.isEmpty()) {
            healLoose();
        } else if (STACK.size() > 32) {
            // Renders this deep were opened and never ended; take them all down.
            slipped("render-left-open", STACK.peek().models);
            unwindTo(0);
        }
        // Pre-increment makes the first serial 1, so no render shares LOOSE's serial of -1.
        Frame frame = new Frame(++serials);
        frame.entity = entity;
        STACK.push(frame);
        return frame.serial;
    }

    /** Puts back what the innermost open render wrote, leaving any enclosing render open. */
    public static void end() {
        if (STACK.isEmpty()) return;
        restore(STACK.pop());
        // Models are checked for hidden parts only when the outermost render closes; nested ends
        // leave that check to it.
        if (STACK.isEmpty()) settle();
    }

    /** How many renders are open. */
    public static int depth() {
        return STACK.size();
    }

    /** Takes down every render deeper than {@code depth}, each exactly as {@link #end()} would. */
    public static void unwindTo(int depth) {
        boolean any = STACK.size() > depth;
        while (STACK.size() > depth) restore(STACK.pop());
        // Only settle when a render was actually taken down here.
        if (any && STACK.isEmpty()) settle();
    }

    /**
     * Takes down every render down to and including the one named {@code serial},
     * each exactly as {@link #end()} would. Does nothing if that render is not open.
     */
    public static void close(int serial) {
        // The check first stops a serial that is already closed, for example by unwindTo, from
        // popping unrelated renders opened since.
        if (!isOpen(serial)) return;
        // Frames above the named one are restored too, innermost first, so states unwind in
        // reverse of how they were saved.
        while (!STACK.isEmpty()) {
            Frame f = STACK.pop();
            restore(f);
            if (f.serial == serial) break;
        }
        if (STACK.isEmpty()) settle();
    }

    /** Whether the render a serial names is still open. */
    public static boolean isOpen(int serial) {
        for (Frame f : STACK) if (f.serial == serial) return true;
        return false;
    }

    /**
     * Begins a frame, putting back whatever the previous one left open or wrote
     * outside a render.
     */
    public static void frameStart() {
        // A render still open at frame start never ended. Its top frame's models are reported, and
        // every open render is restored.
        if (!STACK.isEmpty()) {
            slipped("render-left-open", STACK.peek().models);
            unwindTo(0);
        }
        healLoose();
        // Runs after healLoose, because settle does nothing while loose writes are still waiting.
        settle();
    }

    /** Restores and reports everything written outside a render. */
    private static void healLoose() {
        if (LOOSE.models.isEmpty()) return;
        slipped("written-outside-a-render", LOOSE.models);
        restore(LOOSE);
        LOOSE.posed = null;
    }

    /**
     * Saves this model the first time it is written, under the innermost open
     * render, or the loose frame when none is open. Later writes keep the first save.
     */
    public static void saveOnce(PoseModel info) {
        // Writes made by a restore or check must not be saved, or they would become the state that
        // is later restored.
        if (restoring) return;
        Frame frame = STACK.peek();
        if (frame == null) frame = LOOSE;
        List<PoseModel> models = frame.models;
        // A model already in the frame returns early, so the state kept is the one taken before
        // the render's first write.
        for (int i = models.size() - 1; i >= 0; i--) {
            if (models.get(i) == info) return;
        }
        models.add(info);
        // The state is read before the write lands, so callers must call saveOnce before they
        // change the model.
        frame.states.add(info.saveState());
        // TOUCHED keeps the model until settle checks it, even after its frame has been restored
        // and cleared.
        TOUCHED.add(info);
    }

    /** Whether this model is saved in the innermost open render. */
    static boolean savedNow(PoseModel info) {
        Frame frame = STACK.peek();
        if (frame == null) return false;
        // Only the top frame is searched, so a model saved only by an enclosing render gives
        // false; PlayerOverlays relies on this to write overlays only where the current render
        // will put them back.
        for (PoseModel m : frame.models) if (m == info) return true;
        return false;
    }

    /** Records that {@code info} is the model posed by the innermost render. */
    static void markPosed(PoseModel info) {
        Frame frame = STACK.peek();
        // With no render open the mark is dropped, and a later call inside the same render
        // replaces the earlier one.
        if (frame != null) frame.posed = info;
    }

    /** The entity the innermost render was given, or null when it carried none. */
    @Nullable
    static LivingEntity currentEntity() {
        Frame frame = STACK.peek();
        return frame == null ? null : frame.entity;
    }

    /** The state saved for this model in the innermost render, or null if none. */
    @Nullable
    static Object savedState(PoseModel info) {
        Frame frame = STACK.peek();
        if (frame == null) return null;
        // The index in models matches the index in states, so the state found is the one saved
        // before this render's first write of the model.
        for (int i = 0; i < frame.models.size(); i++) {
            if (frame.models.get(i) == info) return frame.states.get(i);
        }
        return null;
    }

    /** The model the innermost render poses, or null. */
    @Nullable
    static PoseModel currentPosed() {
        Frame frame = STACK.peek();
        return frame == null ? null : frame.posed;
    }

    /** How many models were written outside any render and not yet put back. */
    static int loose() {
        return LOOSE.models.size();
    }

    /** Restores one frame's saved states, most recent first, and forgets them. */
    private static void restore(Frame frame) {
        restoring = true;
        try {
            // Restoring in reverse of the save order means that where two saved models touch the
            // same part, the earlier save is written last.
            for (int i = frame.models.size() - 1; i >= 0; i--) {
                frame.models.get(i).restoreState(frame.states.get(i));
            }
        } finally {
            restoring = false;
            // Cleared in finally, so a restoreState that throws still leaves the frame empty and
            // it is not restored twice; the exception still propagates.
            frame.models.clear();
            frame.states.clear();
        }
    }

    /** Logs once per kind and model class that a model had to be put back. */
    private static void slipped(String kind, List<PoseModel> models) {
        for (PoseModel m : models) {
            String name = m.model.getClass().getName();
            // LOGGED.add returns false for a key already seen, so each kind and class is logged
            // only once.
            if (!LOGGED.add(kind + "|" + name)) continue;
            Visceral.LOGGER.info(
                    "Visceral: model {} was {}; put back",
                    name, kind.equals("render-left-open")
                            ? "left open by a render that did not end"
                            : "written outside a render of ours");
        }
    }

    private static void settle() {
        // Checks every model written since the last check for parts left hidden.
        if (TOUCHED.isEmpty()) return;
        // Not while loose writes are still waiting to be put back.
        if (!LOOSE.models.isEmpty()) return;
        restoring = true;
        try {
            for (Iterator<PoseModel> it = TOUCHED.iterator(); it.hasNext(); ) {
                PoseModel info = it.next();
                // Removed before the check, so a model whose check throws is not checked again
                // unless it is written again.
                it.remove();
                int shown;
                // showLeftHidden returns how many parts it made visible again. A throw is logged
                // once and the loop goes on to the next model.
                try { shown = info.showLeftHidden(); }
                catch (RuntimeException e) { LogOnce.warn("checking a model after its draw", e); continue; }
                if (shown > 0 && LOGGED.add("left-hidden|" + info.model.getClass().getName()))
                    Visceral.LOGGER.warn(
                            "Visceral: {} part(s) of model {} were left hidden after a draw; shown again "
                                    + "(further cases of this model are put right without a word)",
                            shown, info.model.getClass().getName());
            }
        } finally {
            restoring = false;
        }
    }
}
