/*
 * Pure helpers for the streaming budget. choose picks which bodies one client receives in a tick,
 * bytesPerSecond estimates the bandwidth one body needs, and due spaces sends of a body to the HZ
 * rate.
 */
package dev.tomer.visceral.sync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which bodies actually cross the wire, and how often.
 *
 * <p>Kept pure - candidate in, set out - so the cap, the distance gate and the
 * ordering can be exercised without standing up a server.
 */
public final class StreamBudget {
    /** Most bodies sent to any one client in a tick. */
    public static final int MAX_BODIES = 8;

    /** Pose packets per second. */
    public static final int HZ = 15;
    /** Distance past which bodies other than your own are not streamed. */
    public static final double RANGE = 64.0;
    private static final int HEADER_BYTES = 39;

    /**
     * distSq is squared distance, compared directly against RANGE squared.
     */
    public record Candidate(int bodyId, double distSq, boolean own) {}

    private StreamBudget() {}

    /**
     * The bodies to send this tick: your own first, then the rest by distance,
     * up to {@code max}.
     */
    public static Set<Integer> choose(List<Candidate> candidates, int max) {
        // Anything past reach is dropped, not merely ranked last by the cap.
        double reach = RANGE * RANGE;
        List<Candidate> near = new ArrayList<>();
        // A player's own body passes the filter at any distance.
        for (Candidate c : candidates) if (c.own() || c.distSq() <= reach) near.add(c);
        // Own bodies sort before all others, and each group runs nearest first.
        near.sort(Comparator.<Candidate>comparingInt(c -> c.own() ? 0 : 1)
                .thenComparingDouble(Candidate::distSq));
        Set<Integer> out = new HashSet<>();
        // Own bodies take slots from max too; a max of zero or less returns an empty set, and a
        // repeated id adds nothing, so the loop keeps filling.
        for (int i = 0; i < near.size() && out.size() < max; i++) out.add(near.get(i).bodyId());
        return out;
    }

    public static int bytesPerSecond(int bones) {
        // Example: 10 bones gives 15 * (40 + 150) = 2850 bytes per second.
        return HZ * (40 + bones * 15);
    }

    /** True when a body last sent at {@code lastSent} is due to send again at {@code now}. */
    public static boolean due(double now, double lastSent) {
        // One interval at HZ, less a small tolerance so float error does not skip a send.
        return now - lastSent >= 0.06656666666666666;
    }
}
