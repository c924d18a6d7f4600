/*
 * Keeps a pause deadline for each kind and a set of failure sites already logged, so repeated
 * exceptions for one mob kind disable only that kind for a while. Callers report exceptions
 * through fail, which sets or extends the deadline, and check paused before doing that kind's
 * work; paused removes entries once they have expired. oneLine and othersCode shrink a throwable
 * to a single log line that also names the first stack frame outside the game, the JDK and this
 * mod. Both collections are concurrent.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Cuts off code that keeps throwing for one kind of mob. One failing kind must cost only its own
 * model or gore, never everything afterwards: pause the kind and let the rest of the game go on.
 *
 * <p>The pause decays, so when the broken part is fixed the kind comes back on its own; each distinct
 * failure is logged once.
 */
public final class TypeGuard {
    /** The pause for a kind whose code just threw: 30 s, so going on costs nothing but the look. */
    public static final double PAUSE_SECONDS = 30.0;

    /** When each paused kind comes back, in {@link System#nanoTime()} units. */
    private final Map<Object, Long> pausedUntil = new ConcurrentHashMap<>();
    /**
     * Keys are where + "|" + kind, and entries are never removed, so each site-and-kind pair logs
     * at most once per guard instance.
     */
    private final Set<String> logged = ConcurrentHashMap.newKeySet();

    /**
     * Whether {@code kind} is paused at {@code nowNanos}. Clears the pause once it has decayed, so a
     * kind whose fault is gone comes straight back.
     */
    public boolean paused(Object kind, long nowNanos) {
        // Fast path: with nothing paused, the map lookup is skipped.
        if (pausedUntil.isEmpty()) return false;
        Long until = pausedUntil.get(kind);
        if (until == null) return false;
        // The subtraction compares deadlines in a way that stays correct if nanoTime values wrap,
        // as System.nanoTime's contract requires.
        if (nowNanos - until >= 0) {
            // Removing the expired entry lets anyPaused turn false again once every expired kind
            // has been checked.
            pausedUntil.remove(kind, until);
            return false;
        }
        return true;
    }

    /** Whether {@code kind} is paused right now. */
    public boolean paused(Object kind) {
        return paused(kind, System.nanoTime());
    }

    /** Whether anything is paused at all: a cheap check before doing any per-frame work. */
    public boolean anyPaused() {
        return !pausedUntil.isEmpty();
    }

    /**
     * Pauses {@code kind} for {@link #PAUSE_SECONDS} from {@code nowNanos}, and returns the one log
     * line to print for this {@code where} and kind, or null when it was already logged this session
     * (so a model that breaks every frame never floods the log).
     */
    public @Nullable String fail(Object kind, String where, Throwable e, long nowNanos) {
        // Every failure restarts the full span from now (30 × 1e9 = 3e10 ns), so a kind that fails
        // on every use stays paused.
        pausedUntil.put(kind, nowNanos + (long) (PAUSE_SECONDS * 1.0e9));
        // Set.add returns false for a repeated key, which suppresses the repeat line; the pause
        // above still takes effect.
        if (!logged.add(where + "|" + kind)) return null;
        return "Visceral: " + where + " failed for " + kind
                + "; left alone for " + (int) PAUSE_SECONDS + " s, other mobs go on: " + oneLine(e);
    }

    /**
     * {@link #fail} against the wall clock and the logger: a failure's first occurrence goes out as one
     * warning line, and the full trace follows at debug, so the log stays short while debug still has
     * the trace. Later failures in the same place log nothing.
     */
    public void fail(Object kind, String where, Throwable e) {
        // nanoTime is the same clock that paused(kind) reads, so the deadlines and the checks
        // agree.
        String line = fail(kind, where, e, System.nanoTime());
        if (line != null) {
            Visceral.LOGGER.warn(line);
            Visceral.LOGGER.debug("Visceral: stack trace of the failure above", e);
        }
    }

    /** A type's key for logging; the registry id when one exists, the type's own string otherwise. */
    public static String kindOf(EntityType<?> type) {
        ResourceLocation id = EntityType.getKey(type);
        // A null key falls back to the type's own string.
        return id == null ? type.toString() : id.toString();
    }

    /**
     * The single line a survived failure earns: what broke, where, and the first frame that belongs
     * to someone else's code, so one wrong model points at the mod to report to. Reflection and
     * future wrappers are unwrapped to the real cause; line breaks in the message are flattened to
     * spaces so it stays one line.
     */
    public static String oneLine(Throwable e) {
        Throwable t = e;
        // Unwraps reflective and future wrappers only while a distinct cause exists; the
        // self-cause check prevents an endless loop.
        while ((t instanceof InvocationTargetException
                || t instanceof ExecutionException) && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        StringBuilder out = new StringBuilder(t.getClass().getSimpleName());
        String msg = t.getMessage();
        // Blank messages are dropped, and CR and LF become spaces, so the result never spans
        // lines.
        if (msg != null && !msg.isBlank()) out.append(": ").append(msg.replace('\n', ' ').replace('\r', ' ').strip());
        StackTraceElement[] stack = t.getStackTrace();
        if (stack.length > 0) {
            out.append(" at ").append(stack[0]);
            // If the top frame already belongs to other code, it alone is shown. Otherwise the
            // first such frame deeper in the stack is appended in parentheses.
            if (!othersCode(stack[0].getClassName())) {
                for (StackTraceElement frame : stack) {
                    if (othersCode(frame.getClassName())) {
                        out.append(" (in ").append(frame).append(")");
                        break;
                    }
                }
            }
        }
        return out.toString();
    }

    static boolean othersCode(String className) {
        // A class counts as another party's code unless its name starts with one of these
        // prefixes: the JDK, this mod, the game, its libraries, or the Mixin framework.
        return !className.startsWith("java.") && !className.startsWith("jdk.") && !className.startsWith("sun.")
                && !className.startsWith("dev.tomer.visceral.")
                && !className.startsWith("net.minecraft.") && !className.startsWith("com.mojang.")
                && !className.startsWith("org.joml.") && !className.startsWith("org.spongepowered.");
    }

    /** The client's guard: models and the gore overlay. */
    public static final TypeGuard CLIENT = new TypeGuard();
}
