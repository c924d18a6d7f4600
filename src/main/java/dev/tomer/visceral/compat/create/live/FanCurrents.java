/*
 * A weak-keyed map records each air current with the game time of its latest tick, as reported
 * through ticked. running then lists the currents of one level ticked within the last ten ticks
 * and prunes stale entries while it iterates. Both methods hold the map's lock for their whole
 * update.
 */
package dev.tomer.visceral.compat.create.live;

import com.simibubi.create.content.kinetics.fan.AirCurrent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/** Client-side fan currents, recorded when they tick so the running ones can be found. */
public final class FanCurrents {

    // Weak keys so unloaded currents drop out on their own.
    private static final Map<AirCurrent, Long> TICKED = new WeakHashMap<>();

    private FanCurrents() {}

    public static void ticked(AirCurrent current) {
        Level world = current.source == null ? null : current.source.getAirCurrentWorld();
        // Currents with no source or world, or whose world fails isClientSide, are never recorded.
        if (world == null || !world.isClientSide()) {
            return;
        }
        synchronized (TICKED) {
            // A current that ticks again replaces its stored time rather than adding an entry.
            TICKED.put(current, world.getGameTime());
        }
    }

    /** Currents running in {@code level} right now; stale entries are dropped. */
    static List<AirCurrent> running(Level level) {
        List<AirCurrent> out = new ArrayList<>();
        long now = level.getGameTime();
        synchronized (TICKED) {
            Iterator<Map.Entry<AirCurrent, Long>> it = TICKED.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<AirCurrent, Long> entry = it.next();
                AirCurrent current = entry.getKey();
                Level world = current.source.getAirCurrentWorld();
                // Entries are removed when their time is more than 10 ticks from now in either
                // direction, when the source is removed, when there is no world, or when a
                // different world satisfies isClientSide.
                if (Math.abs(now - entry.getValue()) > 10
                        || current.source.isSourceRemoved()
                        || world == null
                        || (world != level && world.isClientSide())) {
                    it.remove();
                    continue;
                }
                // An entry from another world that fails isClientSide is kept but not returned, and
                // only currents with a direction and positive reach are listed.
                if (world == level && current.direction != null && current.maxDistance > 0f) {
                    out.add(current);
                }
            }
        }
        return out;
    }
}
