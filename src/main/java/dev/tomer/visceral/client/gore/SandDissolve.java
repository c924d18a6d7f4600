/*
 * Runs a DustCrumble that starts at the head, driven by elapsed seconds. Each advance passes two
 * progress values from DustMath to the crumble. After lead plus run has passed, it calls finish
 * once. The done latch then turns further calls into no-ops.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.config.VisceralConfig;

import java.util.List;

/**
 * A head-down dust dissolve driven by a single clock.
 */
public final class SandDissolve {

    private final DustCrumble crumble;
    private boolean done;

    public SandDissolve(List<VoxelCarver> cubes, DustCrumble.Placer place, DustCrumble.Painter paint, int seed) {
        this.crumble = new DustCrumble(cubes, place, paint, VisceralConfig.DustStart.HEAD_DOWN, seed);
    }

    public int size() {
        return crumble.size();
    }

    /**
     * Advances the dissolve to {@code seconds} since it began and finishes it once the lead and run have passed.
     * Returns whether it is done.
     */
    public boolean advance(double seconds, DustCrumble.Sink sink) {
        if (done) return true;
        int n = crumble.size();
        // The dissolve finishes once seconds reaches 0.5 + 1.3 = 1.8.
        double lead = 0.5, run = 1.3;
        crumble.advance(DustMath.ashBy(seconds, lead, run, n), DustMath.goneBy(seconds, lead, run, n), sink);
        if (seconds >= lead + run) {
            crumble.finish(sink);
            done = true;
        }
        return done;
    }

    public boolean takeChanged(int part) {
        return crumble.takeChanged(part);
    }
}
