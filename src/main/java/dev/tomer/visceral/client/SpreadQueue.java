/*
 * Rations work to a fixed number of units per tick and parks the rest in a bounded first-in,
 * first-out backlog. take counts units against the tick passed in and starts a fresh count
 * whenever that tick changes. admit and drain both spend through take, so new work and backlog
 * share one instance's budget. Callers admit each item as it arrives and call drain once per tick
 * to run what was held; removeIf prunes entries that no longer matter.
 */
package dev.tomer.visceral.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * A per‑tick budget with a small overflow queue.
 *
 * <p>Work that exceeds the budget is held and run on a later tick, oldest first,
 * instead of being run at once. The class owns only the bookkeeping; the caller
 * still decides what work costs and what "done" means.</p>
 *
 * <p>The waiting list is <b>bounded</b>: once it is full, the oldest entries are
 * discarded and counted in {@link #dropped()}.</p>
 */
public final class SpreadQueue<T> {

	private final ArrayDeque<T> waiting = new ArrayDeque<>();
	private final int maxWaiting;

	/**
	 * Long.MIN_VALUE marks that no tick has been seen, so the first call with any other tick
	 * starts a fresh count.
	 */
	private long tick = Long.MIN_VALUE;
	private int used;

	/** Total entries discarded because the waiting list was full. */
	private int dropped;

	/** @param maxWaiting the longest backlog tolerated; 0 means "no waiting" */
	public SpreadQueue(int maxWaiting) {
		this.maxWaiting = Math.max(0, maxWaiting);
	}

	/**
	 * Spends one unit of the current tick's budget.
	 *
	 * @param now     the current tick
	 * @param perTick how much budget a tick holds (at least 1)
	 * @return false if the budget is spent for this tick
	 */
	public boolean take(long now, int perTick) {
		// Ticks are compared only for equality, so any change, forward or backward, resets the
		// count.
		if (now != tick) {
			tick = now;
			used = 0;
		}
		// A perTick of 0 or less is treated as 1. With perTick 3, the first three calls in a tick
		// succeed and the fourth returns false.
		if (used >= Math.max(1, perTick)) {
			return false;
		}
		used++;
		return true;
	}

	// ─────────────────────────────────── spending ────────────────────────

	/**
	 * Returns true if {@code item} may run now; otherwise holds it for a later tick.
	 * Nothing jumps ahead of an existing backlog.
	 */
	public boolean admit(T item, long now, int perTick) {
		// The backlog is checked first to keep order: while anything waits, a new item queues
		// behind it even if budget remains, and take is not called, so no unit is spent.
		if (waiting.isEmpty() && take(now, perTick)) {
			return true;
		}
		waiting.addLast(item);
		// Over the limit, the oldest entries are discarded.
		while (waiting.size() > maxWaiting) {
			waiting.pollFirst();
			dropped++;
		}
		return false;
	}

	/**
	 * Runs as much of the backlog as the budget allows, oldest first.
	 *
	 * @param run receives each entry taken off the backlog
	 */
	public void drain(long now, int perTick, Consumer<? super T> run) {
		// take is reached only while the backlog is non-empty, so an empty queue spends no budget.
		while (!waiting.isEmpty() && take(now, perTick)) {
			run.accept(waiting.pollFirst());
		}
	}

	/** Discards every waiting entry matching {@code gone}. */
	public void removeIf(Predicate<? super T> gone) {
		Iterator<T> it = waiting.iterator();
		while (it.hasNext()) {
			if (gone.test(it.next())) {
				it.remove();
			}
		}
	}

	public int waiting() {
		return waiting.size();
	}

	public int dropped() {
		return dropped;
	}

	/**
	 * A copy of the given items sorted by ascending {@code age}.
	 */
	public static <E> List<E> oldestFirst(List<E> all, ToDoubleFunction<E> age) {
		// The input list is left unchanged, and List.sort is stable, so items of equal age keep
		// their input order.
		List<E> sorted = new ArrayList<>(all);
		sorted.sort(Comparator.comparingDouble(age));
		return sorted;
	}

	/**
	 * dropped is not reset here, so it keeps counting across clears.
	 */
	public void clear() {
		waiting.clear();
		used = 0;
		tick = Long.MIN_VALUE;
	}
}
