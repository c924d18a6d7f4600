/*
 * Keeps per-level server state for three sources of dripping blood: beads hanging from ceilings,
 * wounds on living entities and bodies left on the ground. Callers register them through ceiling,
 * bleed, bodyBleeds and died. Each server tick steps every level's State, rolls a chance for each
 * source, and on success drip queues a record and launches one slow drop through SkinBlood. flush
 * then sends each player the queued drips near them and clears the queue, so a drip record lasts
 * only the tick it is made in. The DRIPS and TOLD counters are static and shared across all
 * levels.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.gore.BloodFlow;
import dev.tomer.visceral.client.gore.DripMath;
import dev.tomer.visceral.net.BloodDripPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blood, and everything that happens to it between the body and the floor.
 *
 * <p>The places blood drips from:</p>
 * <ul>
 *   <li>a wound a living entity is still bleeding from (its {@link SplatMath.Splat}s),</li>
 *   <li>beads gathering overhead, fed by blood that lands on a ceiling,</li>
 *   <li>a body left bleeding on the ground, drawn from the shared bodies.</li>
 * </ul>
 *
 * <p>Drips are collected each tick and sent to nearby players as a
 * {@link BloodDripPacket}.</p>
 */
public final class FallingBlood {

	/**
	 * Caps per level. Once a list or map is full, new sources are ignored rather than evicting
	 * existing ones.
	 */
	public static final int MAX_BEADS = 32;
	public static final int MAX_BLEEDERS = 64;
	public static final int MAX_BODIES = 32;

	/**
	 * Compared squared in flush, so the cutoff is 64 blocks of straight-line distance.
	 */
	public static final double SEND_RANGE = 64;
	/** Size of a single drip. */
	public static final float DRIP_SIZE = 1.1F;
	/**
	 * Set on every drip's drop, in place of Drop's default amount.
	 */
	public static final float DRIP_AMOUNT = 0.6F;
	/**
	 * Blood smaller than this that lands on a ceiling neither starts nor feeds a bead.
	 */
	static final float BEAD_SIZE = 0.9F;
	/** How far off the body's surface a wound's drip forms. */
	static final double OUT = 0.03;
	/**
	 * Most wounds tracked per entity; bleed evicts the one ending soonest to make room.
	 */
	static final int WOUNDS = 3;
	/** After death, the least time a body with open wounds keeps bleeding. */
	static final int BODY_BLEED_TICKS = 120;

	private FallingBlood() {
	}

	/**
	 * Where a wound's drip forms, just off the surface it sits in.
	 *
	 * <p>Lowered by the wound's run, and pushed out through the face of the
	 * body nearest to the wound, scaled by the body's own dimensions.</p>
	 */
	public static double[] dripFrom(double h, double side, double depth,
									double run, double fx, double fy, double fz,
									double width, double height, double yawDeg) {
		// The same floors as DropMath.toBody, so a position taken from toBody maps back
		// consistently.
		double half = Math.max(0.05, width * 0.5);
		double hh = Math.max(0.1, height);
		/* the trail runs down the body from where the wound sits */
		double low = Math.max(0.02, Math.min(1.0, h)
			- Math.max(0, run) / 16.0 / hh);
		// The unit-frame coordinate of a point OUT blocks past the surface: width 0.6 gives half
		// 0.3 and out 1.1.
		double out = 1.0 + OUT / half;
		/* off the surface nearest the wound, in the unit frame: the face chosen
		 * is the one pushed out, the other axis keeps its own value */
		double s = side, d = depth;
		// Side wins ties. Side 0.9 with depth 0.4 pushes side to 1.1 and keeps depth 0.4.
		if (Math.abs(s) < 0.2 && Math.abs(d) < 0.2) d = -out; // centre of the front
		else if (Math.abs(s) >= Math.abs(d)) s = Math.signum(s) * out;
		else d = Math.signum(d) * out;
		double[] w = DropMath.dirToWorld(s * half, 0.0, d * half, yawDeg);
		// low is kept at 0.02 or more, so the drip never forms at the feet. With h 0.8, run 8 and
		// height 1.8, low is about 0.52, about 0.94 blocks above the feet.
		return new double[]{fx + w[0], fy + low * hh, fz + w[2]};
	}

	/** A bead gathering at a ceiling, stepped with {@link DripMath}'s model. */
	private static final class Bead {
		/**
		 * A bead stays where it started; its volume and timing live in the DripMath.Bead.
		 */
		final double x;
		final double y;
		final double z;
		/**
		 * Only the low 24 bits, the RGB, are kept.
		 */
		final int colour;
		final DripMath.Bead bead;

		Bead(double x, double y, double z, int colour, DripMath.Bead bead) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.colour = colour;
			this.bead = bead;
		}
	}

	/**
	 * Body-frame position copied from the splat, with the game tick after which the wound is
	 * dropped.
	 */
	private static final class Wound {
		float h, side, depth;
		/** How far the trail runs, in sixteenths of a block. */
		float run;
		long until;
	}

	/**
	 * The colour is overwritten by each call to bleed.
	 */
	private static final class Bleeder {
		final List<Wound> wounds = new ArrayList<>(WOUNDS);
		int colour;
	}

	/**
	 * since is the tick of first registration; tick uses it to drop a body whose record never
	 * turns up.
	 */
	private static final class BodyBleed {
		long until;
		int colour;
		long since;
	}

	/**
	 * One per level, holding the three sources and the drips waiting for this tick's flush.
	 */
	private static final class State {
		final List<Bead> beads = new ArrayList<>();
		final Map<LivingEntity, Bleeder> bleeders = EntityKeys.weakMap();
		/**
		 * Keyed by entity id.
		 */
		final Map<Integer, BodyBleed> bodies = new HashMap<>();
		/** What is waiting for the next flush, as {x, y, z, colour, kind}. */
		final List<double[]> out = new ArrayList<>();
	}

	/**
	 * A WeakHashMap, so the state of a level no longer referenced elsewhere can be collected.
	 */
	private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();
	private static final Random RANDOM = new Random();

	/**
	 * Creates state on first use; stop, died and the queries use STATES.get so they never create
	 * it.
	 */
	private static State state(ServerLevel level) {
		return STATES.computeIfAbsent(level, l -> new State());
	}

	// ============================================================
	//  The blood coming off a ceiling
	// ============================================================

	/** Blood landing on a surface overhead: feeds a bead already close by, or
	 * starts a new one if there is room. */
	public static void ceiling(ServerLevel level, double x, double y, double z,
							   int colour, float size) {
		// A negative colour is ignored.
		if (size < BEAD_SIZE || colour < 0) return;
		State st = state(level);
		// Seconds, the clock the DripMath bead model is fed in tick as well.
		double now = level.getGameTime() / 20.0;
		double volume = DripMath.volumeOf(size);

		/* blood landing near an existing bead joins it */
		Bead near = null;
		// A join radius of 0.45 blocks, kept squared. The loop narrows it to find the nearest
		// bead, and later beads win ties.
		double best = 0.45 * 0.45;
		for (Bead b : st.beads) {
			double dx = b.x - x;
			double dy = b.y - y;
			double dz = b.z - z;
			double d = dx * dx + dy * dy + dz * dz;
			if (d <= best) {
				best = d;
				near = b;
			}
		}
		// Feeding adds volume but keeps the bead's own colour; the new blood's colour is not used.
		if (near != null) near.bead.feed(volume, now);
		else if (st.beads.size() < MAX_BEADS) {
			// With MAX_BEADS already present, the blood is simply lost.
			st.beads.add(new Bead(x, y, z, colour & 0xFFFFFF,
				new DripMath.Bead(volume, DripMath.threshold(RANDOM.nextDouble()), now)));
		}
	}

	// ============================================================
	//  The body that is still losing blood
	// ============================================================

	/** This entity has stopped bleeding, and should stop dripping. */
	public static void stop(LivingEntity e) {
		// Non-server levels are ignored, and a level without state has nothing to stop.
		if (!(e.level() instanceof ServerLevel level)) return;
		State st = STATES.get(level);
		if (st != null) st.bleeders.remove(e);
	}

	/**
	 * This entity is bleeding from a wound, for a while.
	 *
	 * <p>A wound close to one already open extends it; otherwise it is added,
	 * replacing the one that ends soonest once there are {@link #WOUNDS}.</p>
	 */
	public static void bleed(LivingEntity e, SplatMath.Splat wound, double seconds, int colour) {
		if (!(e.level() instanceof ServerLevel level)) return;
		// !(seconds > 0) also rejects NaN.
		if (wound == null || colour < 0 || !(seconds > 0)) return;

		State st = state(level);
		Bleeder b = st.bleeders.get(e);
		if (b == null) {
			// An untracked entity is turned away once the map is full; entities already tracked
			// still take new wounds.
			if (st.bleeders.size() >= MAX_BLEEDERS) return;
			b = new Bleeder();
			st.bleeders.put(e, b);
		}
		b.colour = colour & 0xFFFFFF;

		// Seconds become ticks, so 1.5 s ends 30 ticks from now.
		long until = level.getGameTime() + Math.round(seconds * 20.0);
		for (Wound w : b.wounds) {
			// A near match merges: its end time and run can only grow, while its position stays.
			if (Math.abs(w.h - wound.h) < 0.08F
				&& Math.abs(w.side - wound.side) < 0.15F
				&& Math.abs(w.depth - wound.depth) < 0.15F) {
				w.until = Math.max(w.until, until);
				w.run = Math.max(w.run, wound.run);
				return;
			}
		}

		// Evicts the wound with the earliest end time; the first one found wins ties.
		if (b.wounds.size() >= WOUNDS) {
			Wound oldest = b.wounds.get(0);
			for (Wound w : b.wounds) if (w.until < oldest.until) oldest = w;
			b.wounds.remove(oldest);
		}
		Wound w = new Wound();
		w.h = wound.h;
		w.side = wound.side;
		w.depth = wound.depth;
		w.run = wound.run;
		w.until = until;
		b.wounds.add(w);
	}

	// ============================================================
	//  The body that has been left
	// ============================================================

	/** This body is bleeding on the ground, until the given tick. */
	public static void bodyBleeds(ServerLevel level, int body, long until, int colour) {
		// since is set only when the entry is created, so a later refresh does not reset the grace
		// period in tick.
		if (colour < 0) return;
		State st = state(level);
		BodyBleed b = st.bodies.get(body);
		if (b == null) {
			if (st.bodies.size() >= MAX_BODIES) return;
			b = new BodyBleed();
			b.since = level.getGameTime();
			st.bodies.put(body, b);
		}
		// The end tick only ever grows, and the colour is replaced by the latest one.
		b.until = Math.max(b.until, until);
		b.colour = colour & 0xFFFFFF;
	}

	/**
	 * This entity is dead.
	 *
	 * <p>If it still had open wounds and no material form at death, its body
	 * keeps bleeding for as long as the wounds would have, and at least
	 * {@link #BODY_BLEED_TICKS}.</p>
	 */
	public static void died(LivingEntity e) {
		if (!(e.level() instanceof ServerLevel level)) return;
		State st = STATES.get(level);
		// The bleeder is removed first, so tick never drips from the dead entity again.
		Bleeder b = st == null ? null : st.bleeders.remove(e);
		if (b == null || b.wounds.isEmpty()) return;
		/* a body with a form at death does not bleed from here */
		if (MaterialForms.formAtDeath(e) != null) return;

		long now = level.getGameTime();
		long until = now + BODY_BLEED_TICKS;
		// Wounds ending at now + 60 and now + 300 give now + 300; with none beyond 120 ticks, now
		// + 120.
		for (Wound w : b.wounds) until = Math.max(until, w.until);
		// Keyed by e.getId(), the same key tick later passes to SharedBodies.body.
		bodyBleeds(level, e.getId(), until, b.colour);
	}

	// ============================================================
	//  Stepping
	// ============================================================

	public static void tick(MinecraftServer server) {
		// Nothing to step until some level has state.
		if (STATES.isEmpty()) return;
		LogOnce.guard("blood falling", () -> {
			for (ServerLevel level : server.getAllLevels()) {
				State st = STATES.get(level);
				if (st != null) tick(level, st);
			}
		});
	}

	static void tick(ServerLevel level, State st) {
		long tick = level.getGameTime();
		double now = tick / 20.0;

		/* beads coming off a ceiling */
		Iterator<Bead> beads = st.beads.iterator();
		while (beads.hasNext()) {
			Bead b = beads.next();
			// Each step draws a fresh threshold. A bead that drips stays in place and can drip
			// again; it is removed only once done reports true.
			boolean falls = b.bead.step(now, DripMath.threshold(RANDOM.nextDouble()));
			if (falls) drip(level, st, b.x, b.y, b.z, b.colour, (byte) 0, null);
			else if (b.bead.done(now)) beads.remove();
		}

		/* live wounds, while the entity is still alive */
		Iterator<Map.Entry<LivingEntity, Bleeder>> bleeders = st.bleeders.entrySet().iterator();
		while (bleeders.hasNext()) {
			Map.Entry<LivingEntity, Bleeder> en = bleeders.next();
			LivingEntity e = en.getKey();
			Bleeder b = en.getValue();
			// Expired wounds go first, so a bleeder whose wounds have all expired is removed
			// below.
			b.wounds.removeIf(w -> w.until < tick);
			/* back at full health, the wounds have closed */
			if (e != null && e.getHealth() >= e.getMaxHealth()) b.wounds.clear();
			// The null check covers a key that has gone; an entity that has changed level stops
			// bleeding here.
			if (e == null || e.isRemoved() || !e.isAlive() || e.level() != level || b.wounds.isEmpty()) {
				bleeders.remove();
				continue;
			}

			// Horizontal speed only; above 0.03 per tick the entity counts as moving.
			double speed = Math.sqrt(e.getDeltaMovement().x * e.getDeltaMovement().x
				+ e.getDeltaMovement().z * e.getDeltaMovement().z);
			// The fraction of health missing: 5 of 20 health gives 0.75. The floor of 1 on max
			// health prevents division by zero.
			float hurt = 1.0F - e.getHealth() / Math.max(1.0F, e.getMaxHealth());
			// At most one drip per bleeder per tick, from one wound picked at random.
			if (RANDOM.nextDouble() >= BloodFlow.dripChance(speed > 0.03, b.wounds.size(), hurt)) continue;

			Wound w = b.wounds.get(RANDOM.nextInt(b.wounds.size()));
			double[] at = dripFrom(w.h, w.side, w.depth, w.run,
				e.getX(), e.getY(), e.getZ(), e.getBbWidth(), e.getBbHeight(), e.yBodyRot);
			// Kind 1 passes the entity as the source of the flying drop.
			drip(level, st, at[0], at[1], at[2], b.colour, (byte) 1, e);
		}

		/* bodies that have been left behind */
		Iterator<Map.Entry<Integer, BodyBleed>> bodies = st.bodies.entrySet().iterator();
		while (bodies.hasNext()) {
			Map.Entry<Integer, BodyBleed> en = bodies.next();
			BodyBleed b = en.getValue();
			// Removed once its end tick has passed.
			if (b.until < tick) {
				bodies.remove();
				continue;
			}
			SharedBodies.Body body = SharedBodies.body(level, en.getKey());
			if (body == null || body.record == null) {
				/* the record may simply not have arrived yet; give it a moment */
				if (tick - b.since > 40) bodies.remove();
				continue;
			}
			// A body counts as moving only if it moved within the last 10 ticks and has not
			// settled; the wound count and hurt are fixed at 1 and 0.6.
			if (RANDOM.nextDouble() >= BloodFlow.dripChance(
				body.movedWithin(tick, 10) && !body.settled(), 1, 0.6F)) continue;
			double[] at = lowest(body);
			drip(level, st, at[0], at[1], at[2], b.colour, (byte) 2, null);
		}

		// Runs once, after all three sources, so every drip of the tick goes out together.
		flush(level, st);
	}

	/** Just under the lowest part of a body, skipping parts with flag 1 set;
	 * without parts, just under the body's centre. */
	static double[] lowest(SharedBodies.Body body) {
		List<RemainsPose.Bone> parts = SharedBodies.partsOf(body);
		RemainsPose.Bone low = null;
		if (parts != null) {
			for (RemainsPose.Bone p : parts) {
				// Parts with bit 1 of their flags set are never chosen.
				if ((p.flags() & 1) != 0) continue;
				if (low == null || p.y() < low.y()) low = p;
			}
		}
		// 0.25 below the lowest part, against 0.35 below the centre when no part is usable.
		if (low != null) return new double[]{low.x(), low.y() - 0.25, low.z()};
		/* no parts: drip from below the body's centre */
		Vec3 c = body.at();
		return new double[]{c.x, c.y - 0.35, c.z};
	}

	// ============================================================
	//  Delivery
	// ============================================================

	static void drip(ServerLevel level, State st, double x, double y, double z,
					 int colour, byte kind, @Nullable LivingEntity source) {
		// The sum is not finite if any coordinate is NaN or infinite, so such a drip is dropped
		// before it is queued.
		if (!Double.isFinite(x + y + z)) return;
		// Colour and kind are stored as doubles; any int fits exactly, so flush casts them back
		// unchanged.
		st.out.add(new double[]{x, y, z, colour, kind});
		/* the drip also flies as a single slow drop */
		DropMath.Drop d = new DropMath.Drop(x, y, z, 0, -0.02, 0, DRIP_SIZE);
		d.amount = DRIP_AMOUNT;
		SkinBlood.fly(level, source, new Vec3(x, y, z),
			List.of(d), colour);
		// Counts every drip made, whether or not any player receives it.
		DRIPS++;
	}

	/**
	 * Send what was collected, once, to the players it matters to.
	 *
	 * <p>Each player takes only the drips within {@link #SEND_RANGE}, at most 48.</p>
	 */
	static void flush(ServerLevel level, State st) {
		if (st.out.isEmpty()) return;
		for (ServerPlayer p : level.players()) {
			List<double[]> near = new ArrayList<>();
			for (double[] d : st.out) {
				// In queue order each player gets at most 48; later drips are left out for that
				// player only.
				if (p.distanceToSqr(d[0], d[1], d[2]) < SEND_RANGE * SEND_RANGE
					&& near.size() < 48) near.add(d);
			}
			if (near.isEmpty()) continue;

			// Positions are flattened into x, y, z triples, so the arrays line up index by index.
			double[] at = new double[near.size() * 3];
			int[] colours = new int[near.size()];
			byte[] kinds = new byte[near.size()];
			for (int i = 0; i < near.size(); i++) {
				double[] d = near.get(i);
				at[i * 3] = d[0];
				at[i * 3 + 1] = d[1];
				at[i * 3 + 2] = d[2];
				colours[i] = (int) d[3];
				kinds[i] = (byte) d[4];
			}
			VisceralNetwork.sendTo(p, new BloodDripPacket(at, colours, kinds));
		}
		// Counts the queued drips once per flush, however many players received them.
		TOLD += st.out.size();
		// Clearing makes the next tick start with an empty queue.
		st.out.clear();
	}

	// ============================================================
	//  Counters and queries, for the tests
	// ============================================================

	public static int DRIPS;
	public static int TOLD;

	/**
	 * Drops all level state but leaves the counters alone, unlike clearForTests.
	 */
	public static void clearAll() {
		STATES.clear();
	}

	public static void clearForTests() {
		STATES.clear();
		DRIPS = 0;
		TOLD = 0;
	}

	public static int beads(ServerLevel level) {
		State st = STATES.get(level);
		return st == null ? 0 : st.beads.size();
	}

	public static boolean bleeding(LivingEntity e) {
		State st = e.level() instanceof ServerLevel l ? STATES.get(l) : null;
		return st != null && st.bleeders.containsKey(e);
	}

	public static boolean bodyBleeding(ServerLevel level, int body) {
		State st = STATES.get(level);
		return st != null && st.bodies.containsKey(body);
	}
}
