/*
 * Watches for a world whose frames have stopped. beat, called each frame on the render thread,
 * stamps the time and starts one daemon thread the first time. That thread wakes every second,
 * measures the time since the last beat, and logs stack traces of the render thread and the
 * integrated server thread for up to three stalls. It logs a second line when frames come back.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;

import java.util.Map;

import net.minecraft.client.Minecraft;

/** Logs where the game is when no frame has been drawn for a while in a world. A separate
    thread watches, so a frozen render thread can still be reported. */
final class FreezeWatch {

    private FreezeWatch() {}

    /** Properly hung by this, not caught up on a dropped frame. */
    static final double STALL_SECONDS = 8.0;
    /** How many freezes get reported at most. */
    static final int MOST_TOLD = 3;
    /**
     * The watch thread sleeps this long between checks, so a stall is seen up to a second late.
     */
    static final long LOOK_EVERY_MS = 1000;

    /** When the last frame was drawn. */
    private static volatile long lastBeat;
    /**
     * Volatile because the render thread writes these and the watch thread reads them.
     */
    private static volatile Thread renderThread;
    private static volatile boolean started;

    /**
     * Written and read only on the watch thread. toldAt holds the last beat before the open stall,
     * or 0 when none is open.
     */
    private static long toldAt;
    private static int told;

    /** Called once a frame on the render thread; the first call starts the watch. */
    static void beat() {
        lastBeat = System.nanoTime();
        // The unlocked check keeps the per-frame cost low; start checks again under the lock, so
        // two racing callers still start only one thread.
        if (!started) start(Thread.currentThread());
    }

    private static synchronized void start(Thread render) {
        if (started) return;
        started = true;
        renderThread = render;
        Thread watch = new Thread(FreezeWatch::run, "Visceral freeze watch");
        // A daemon thread doesn't keep the JVM alive at exit.
        watch.setDaemon(true);
        // a log line must never be what stands between someone and the exit.
        watch.setPriority(Thread.MIN_PRIORITY);
        watch.start();
    }

    @SuppressWarnings("InfiniteLoopStatement") // a daemon that lives and dies with the game
    private static void run() {
        while (true) {
            try {
                // Interruption ends the thread. A RuntimeException is handed to LogOnce.warn and
                // the loop keeps watching.
                Thread.sleep(LOOK_EVERY_MS);
                look(System.nanoTime());
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                LogOnce.warn("watching for a frozen game", e);
            }
        }
    }

    private static void look(long now) {
        // Nanoseconds to seconds.
        double since = (now - lastBeat) * 1.0e-9;
        if (stalled(since, inWorld())) {
            // One stall is reported once, and after three reports no more are logged.
            if (toldAt == 0 && told < MOST_TOLD) {
                toldAt = lastBeat;
                told++;
                tell(since);
            }
        } else if (toldAt != 0 && since < 1) {
            Visceral.LOGGER.warn("Visceral freeze watch: frames drawn again after {} s",
                    String.format("%.1f", (now - toldAt) * 1.0e-9));
            toldAt = 0;
        }
    }

    /** Frozen long enough to report? Only in a world: the same stall on the title screen is
        noise. */
    static boolean stalled(double since, boolean inWorld) {
        return inWorld && since >= STALL_SECONDS;
    }

    private static boolean inWorld() {
        Minecraft mc = Minecraft.getInstance();
        // Returns false when the client instance is null.
        return mc != null && mc.level != null && mc.player != null;
    }

    private static void tell(double since) {
        StringBuilder out = new StringBuilder();
        out.append("Visceral freeze watch: no frame drawn for ")
                .append(String.format("%.1f", since)).append(" s. Where the game is (please send this log):");
        Thread render = renderThread;
        // The render thread's trace is read from the watch thread while the render thread is
        // stuck.
        if (render != null) stack(out, render, render.getStackTrace());
        // the integrated server's thread, in single player.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // The server thread is found by its name alone.
            if ("Server thread".equals(e.getKey().getName())) stack(out, e.getKey(), e.getValue());
        }
        Visceral.LOGGER.warn(out.toString());
    }

    private static void stack(StringBuilder out, Thread t, StackTraceElement[] frames) {
        out.append(System.lineSeparator()).append("  \"").append(t.getName()).append("\" ").append(t.getState());
        // At most 80 frames per thread: a 120-frame stack prints 80 plus "... 40 more".
        int n = Math.min(frames.length, 80);
        for (int i = 0; i < n; i++) out.append(System.lineSeparator()).append("    at ").append(frames[i]);
        if (frames.length > n) out.append(System.lineSeparator()).append("    ... ")
                .append(frames.length - n).append(" more");
    }
}
