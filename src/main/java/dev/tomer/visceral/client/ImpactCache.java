/*
 * Keeps a short history of hits per entity id for client effects. add appends and trims each deque
 * to four, latest reads only the newest entry, and hasRecentServerImpact scans all of them. prune
 * drops entries older than KEEP_SECONDS, and removes ids left empty. Times come from the callers'
 * clock, and prune inspects only the front of each deque, so entries are expected to arrive in
 * time order.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.HitInfo;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Recent hits per entity — local predictions and server-confirmed ones.
 */
public final class ImpactCache {
	/** The retention horizon before pruning. */
	private static final double KEEP_SECONDS = 2.0;

	/**
	 * @param fromServer server-confirmed hit vs a local prediction
	 */
	public record Impact(HitInfo hit, double time, boolean fromServer, boolean local, int seed, byte gore) {
		/**
		 * Shorthand for a non-local impact; the chain fills seed 0 and gore 2.
		 */
		public Impact(HitInfo hit, double time, boolean fromServer) { this(hit, time, fromServer, false); }

		public Impact(HitInfo hit, double time, boolean fromServer, boolean local) {
			this(hit, time, fromServer, local, 0, (byte) 2);
		}
	}

	/** Impacts per entity, capped at four, oldest first. */
	private static final Map<Integer, ArrayDeque<Impact>> BY_ENTITY = new HashMap<>();

	private ImpactCache() {}

	static void add(int entityId, Impact impact) {
		ArrayDeque<Impact> list = BY_ENTITY.computeIfAbsent(entityId, id -> new ArrayDeque<>());
		list.addLast(impact);
		while (list.size() > 4) list.removeFirst();
	}

	@Nullable static Impact latest(int entityId, double now, double maxAge) {
		ArrayDeque<Impact> list = BY_ENTITY.get(entityId);
		if (list == null || list.isEmpty()) return null;
		Impact last = list.peekLast();
		// Only the newest entry is checked: if it is older than maxAge the result is null, even
		// though older entries cannot be newer.
		return now - last.time() <= maxAge ? last : null;
	}

	/** True while a server-confirmed hit is within {@code window} of {@code now}. */
	static boolean hasRecentServerImpact(int entityId, double now, double window) {
		ArrayDeque<Impact> list = BY_ENTITY.get(entityId);
		if (list == null) return false;
		// All entries are scanned because a server-confirmed hit may sit behind a newer local
		// prediction.
		for (Impact i : list) if (i.fromServer() && now - i.time() <= window) return true;
		return false;
	}

	static void prune(double now) {
		for (Iterator<ArrayDeque<Impact>> it = BY_ENTITY.values().iterator(); it.hasNext(); ) {
			ArrayDeque<Impact> list = it.next();
			while (!list.isEmpty() && now - list.peekFirst().time() > KEEP_SECONDS) list.removeFirst();
			if (list.isEmpty()) it.remove();
		}
	}

	static void clear() { BY_ENTITY.clear(); }
}
