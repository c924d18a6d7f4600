/*
 * Holds a cloud of blood in water as a caller-owned map from packed cell keys to Cell, each cell
 * carrying an amount, a colour and its cached water. add puts blood into a cell, mixing colours
 * and evicting the faintest cells at the cap. step thins every cell and works out each cell's
 * outflow to thinner neighbours and downstream from World's water and flow. It then applies the
 * gathered moves through add and prunes empty or faint cells. concentration and strength read how
 * visible a cell is.
 */
package dev.tomer.visceral.blood;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blood dissolved in water, spreading and thinning over time. All of it is pure maths with no
 * game classes.
 *
 * <p>A cloud is held per cell as an <i>amount</i> of blood. Amount divided by the water in that
 * cell is the <b>concentration</b>, and how the cloud looks is read off the concentration.
 *
 * <p>New blood mixes its colour into a cell by its share of the cell's amount, so a cell's colour
 * keeps being pulled toward whatever blood comes through.
 *
 * <p>One rule moves blood: it goes to a neighbouring cell only when that cell's concentration is
 * lower, and the amount moved scales with the difference. Sideways and vertical spread use the
 * same rule at different rates, and a water current carries blood downstream at a fraction of the
 * flow speed. Every cell also thins over time on its own.
 */
public final class WaterCloudMath
{
	
	private WaterCloudMath() {}
	
	/** A cell is this many blocks on a side. */
	public static final int   CELL       = 4;
	/** Concentration at which a cloud shows at full strength. */
	public static final float FULL       = 0.12F;
	/** Fraction of {@link #FULL} a cell must reach before it shows at all. */
	public static final float SHOW       = 0.08F;
	/** Time constant, in seconds, of a cloud thinning out on its own. */
	public static final float THIN_SECONDS = 110F;
	/** Sideways spread rate toward a lower concentration, per second. */
	public static final float SPREAD       = 0.12F;
	/** Vertical spread rate, slower than sideways. */
	public static final float SPREAD_UP    = 0.05F;
	/** Share of a cell carried downstream per second at full flow speed. */
	public static final float CARRY        = 0.35F;
	/** A cell with less than this amount and a concentration under {@link #THIN_ENOUGH} is dropped. */
	public static final float MIN_AMOUNT       = 0.03F;
	public static final int   MAX_CELLS        = 384;
	public static final float THIN_ENOUGH = 0.0023999999F;
	
	/**
	 * Where water is, and how it flows.
	 *
	 * Keys here are blocks divided by {@link #CELL}, packed by {@link #key}.
	 */
	public interface World
	{
		/** Water in the cell at this key. Zero means there is nowhere for blood to go. */
		int water(long key);
		
		/** Horizontal direction and strength of the water in that cell, or null if there is none. */
		float[] flow(long key);
	}
	
	public static long keyOfBlock(int x, int y, int z) {
		// floorDiv keeps negative blocks in the right cell: block -1 is in cell -1 and block 4 is
		// in cell 1, where plain division would put block -1 in cell 0.
		return key(Math.floorDiv(x, CELL), Math.floorDiv(y, CELL), Math.floorDiv(z, CELL));
	}
	
	/** 26 bits each for x and z and 12 bits for y, sign-extended back when read. */
	public static long key(int cx, int cy, int cz) {
		// cx sits in bits 38..63, cz in bits 12..37 and cy in bits 0..11. Cells therefore range
		// over -2^25..2^25-1 sideways and -2048..2047 vertically, and values outside those ranges
		// wrap.
		return ((long) (cx & 0x3FFFFFF) << 38) | ((long) (cz & 0x3FFFFFF) << 12) | (cy & ((1L << 12) - 1));
	}
	
	/**
	 * Arithmetic right shifts restore the sign: cy moves its 12 bits to the top and back down, and
	 * cz moves bit 37 to the top before shifting right by 38.
	 */
	public static int cx(long key) { return (int) (key >> 38); }
	public static int cy(long key) { return (int) ((key << 52) >> 52); }
	public static int cz(long key) { return (int) ((key << 26) >> 38); }
	
	public static long offset(long key, int dx, int dy, int dz) {
		// The offset unpacks and repacks the key, so a step past the edge of a field wraps within
		// that field instead of spilling into the next one.
		return key(cx(key) + dx, cy(key) + dy, cz(key) + dz);
	}
	
	/** Amount over water; zero when the cell has no water. */
	public static float concentration(Cell c) {
		return c.water <= 0 ? 0 : c.amount / c.water;
	}
	
	/**
	 * How strongly this cell shows, {@code 0..1}: 0 below {@link #SHOW} of {@link #FULL}, 1 at
	 * {@link #FULL} and above.
	 */
	public static float strength(Cell c) {
		return strengthOf(concentration(c));
	}
	
	public static float strengthOf(float concentration) {
		// Example: concentration 0.06 gives s = 0.5 and a strength of (0.5 - 0.08) / 0.92, about
		// 0.46. Below 0.0096, which is 0.08 of FULL, the strength is 0.
		float s = concentration / FULL;
		if (s < SHOW) return 0;
		return Math.min(1F, (s - SHOW) / (1F - SHOW));
	}
	
	// -----------------------------------------------------------------------------------
	//  building the cloud
	// -----------------------------------------------------------------------------------
	
	/**
	 * Adds blood to a cell, mixing its colour into whatever is already there by its share of the
	 * total amount. Returns the cell, or the existing one (possibly null) if the amount is not
	 * positive.
	 */
	public static Cell add(Map<Long, Cell> cells, long key, float amount, int colour) {
		// Zero, negative and NaN amounts change nothing.
		if (!(amount > 0F)) return cells.get(key);
		Cell c = cells.get(key);
		if (c == null) {
			// At the cap the faintest cells are evicted until one slot is free, so the map holds
			// MAX_CELLS after the put.
			if (cells.size() >= MAX_CELLS) {
				// The cell with the least blood goes first.
				dropFaintest(cells, cells.size() - MAX_CELLS + 1);
			}
			c = new Cell(amount, colour);
			cells.put(key, c);
			return c;
		}
		float total = c.amount + amount;
		// The new blood's weight is its share of the total: adding 0.5 to 1.0 passes 0.5 / 1.5, a
		// third.
		c.colour = CoatMath.mix(c.colour, colour & 0xFFFFFF, amount / total);
		c.amount = total;
		return c;
	}
	
	// -----------------------------------------------------------------------------------
	//  One step of a cloud
	// -----------------------------------------------------------------------------------
	
	/**
	 * Advances every cloud by {@code seconds}: thins each cell, moves blood toward thinner
	 * neighbours and downstream, then drops cells that are empty or too faint.
	 */
	public static void step(Map<Long, Cell> cells, World world, float seconds) {
		// Does nothing for an empty map or for zero, negative or NaN seconds.
		if (cells.isEmpty() || !(seconds > 0F)) return;
		
		// Thin every cell, and look up its water the first time it is seen.
		float thin = (float) Math.exp(-seconds / THIN_SECONDS);
		// Thinning is exponential, so one second keeps exp(-1/110), about 0.991. This map caches
		// each key's water for the step, so the world is asked at most once per key.
		Map<Long, Integer> water = new HashMap<>();
		List<Map.Entry<Long, Cell>> now = new ArrayList<>(cells.entrySet());
		for (Map.Entry<Long, Cell> e : now) {
			Cell c = e.getValue();
			if (c.water < 0) c.water = world.water(e.getKey());
			water.put(e.getKey(), c.water);
			c.amount *= thin;
		}
		
		// Move toward each neighbour that is thinner, in proportion to the difference. The four
		// sides and up and down follow the same rule, vertical at a slower rate.
		Map<Long, float[]> moved = new HashMap<>();
		for (Map.Entry<Long, Cell> e : now) {
			long k = e.getKey();
			Cell c = e.getValue();
			// Cells with no water or no blood send nothing.
			if (c.water <= 0 || c.amount <= 0F) continue;
			float conc = c.amount / c.water;
			
			// At most this much of a cell leaves it in one step, spread and current together.
			float budget = c.amount * 0.6F;
			float out    = 0F;
			
			for (int d = 0; d < 6; d++) {
				// d runs over +x, -x, +y, -y, +z, -z.
				int dx = d == 0 ? 1 : d == 1 ? -1 : 0;
				int dy = d == 2 ? 1 : d == 3 ? -1 : 0;
				int dz = d == 4 ? 1 : d == 5 ? -1 : 0;
				long n   = offset(k, dx, dy, dz);
				int  nw  = water.computeIfAbsent(n, key -> {
					// Reuse a tracked cell's known water before asking the world.
					Cell there = cells.get(key);
					return there != null && there.water >= 0 ? there.water : world.water(key);
				});
				if (nw <= 0) continue;
				Cell there = cells.get(n);
				float nc = there == null || there.water <= 0 ? 0F : there.amount / there.water;
				// Blood only moves toward lower concentration, so neighbours at equal or higher
				// concentration are skipped.
				if (nc >= conc) continue;
				float rate = dy != 0 ? SPREAD_UP : SPREAD;
				float share = Math.min(c.water, nw);
				// The move is scaled by the smaller water of the two cells and then halved.
				// Example: concentrations 0.1 and 0, both cells with water 64, one second
				// sideways: 0.12 * 0.1 * 64 * 0.5 = 0.384.
				float give  = rate * seconds * (conc - nc) * share * 0.5F;
				// Clamped to what is left of the 60% budget, so the six faces and the current
				// together never take more than that.
				give = Math.min(give, budget - out);
				if (give <= 0F) continue;
				out += give;
				float[] m = moved.computeIfAbsent(n, key -> new float[2]);
				// Moves are gathered here and added to their targets only after every cell has
				// given.
				weigh(m, give, c.colour);
			}
			
			// and once more with the current, pushing it the way the water goes.
			float[] flow = world.flow(k);
			if (flow != null) {
				float fx = flow[0], fz = flow[1];
				// Flow speed is capped at 1, and below 0.05 there is no current.
				float speed = (float) Math.min(1.0, Math.sqrt(fx * fx + fz * fz));
				if (speed > 0.05F) {
					// The current goes to one neighbour on the stronger axis, with x winning a
					// tie. Example: flow (0.3, -0.6) carries into the cell at z - 1.
					int dx = Math.abs(fx) >= Math.abs(fz) ? (int) Math.signum(fx) : 0;
					int dz = dx == 0 ? (int) Math.signum(fz) : 0;
					long n  = offset(k, dx, 0, dz);
					int  nw = water.computeIfAbsent(n, key -> {
						Cell there = cells.get(key);
						return there != null && there.water >= 0 ? there.water : world.water(key);
					});
					if (nw > 0) {
						// Example: amount 2 at speed 0.5 for one second carries 2 * 0.35 * 0.5 =
						// 0.35, limited by the remaining budget.
						float carry = Math.min(c.amount * CARRY * speed * seconds, budget - out);
						if (carry > 0F) {
							out += carry;
							weigh(moved.computeIfAbsent(n, key -> new float[2]), carry, c.colour);
						}
					}
				}
			}
			
			// The outflow leaves this cell now and arrives at the targets in the loop below.
			c.amount -= out;
		}
		for (Map.Entry<Long, float[]> m : moved.entrySet()) {
			float amount = m.getValue()[0];
			// The colour was carried as a float. An RGB value fits in 24 bits, which a float holds
			// exactly, so the cast back loses nothing.
			int   colour = (int) m.getValue()[1];
			Cell  c      = add(cells, m.getKey(), amount, colour);
			// A cell created by a move takes the water already looked up for its key. Without one
			// it stays -1 and is looked up on the next step.
			if (c != null && c.water < 0) {
				Integer w = water.get(m.getKey());
				c.water = w == null ? -1 : w;
			}
		}
		
		// Removes cells with no water, and cells that are both small in amount and thin in
		// concentration. The max with 1 keeps a not-yet-looked-up water of -1 from flipping the
		// sign.
		cells.values().removeIf(c -> c.water == 0 || (c.amount < MIN_AMOUNT && c.amount / Math.max(1, c.water) < THIN_ENOUGH));
		// Trims back to MAX_CELLS if the map is still above it.
		if (cells.size() > MAX_CELLS) dropFaintest(cells, cells.size() - MAX_CELLS);
	}
	
	/** Adds an amount to a pending move, mixing colour by its share of the total. */
	private static void weigh(float[] m, float amount, int colour) {
		// An empty pending move takes the colour as given, and later additions mix in by their
		// share, as add does.
		if (m[0] <= 0F) {
			m[0] = amount;
			m[1] = colour;
			return;
		}
		float total = m[0] + amount;
		m[1] = CoatMath.mix((int) m[1], colour, amount / total);
		m[0] = total;
	}
	
	/** Drops the {@code n} cells with the least blood. */
	static void dropFaintest(Map<Long, Cell> cells, int n) {
		if (n <= 0) return;
		List<Map.Entry<Long, Cell>> all = new ArrayList<>(cells.entrySet());
		// Sorted by amount, smallest first, so the faintest go. An n larger than the map removes
		// every cell.
		all.sort((a, b) -> Float.compare(a.getValue().amount, b.getValue().amount));
		for (int i = 0; i < n && i < all.size(); i++) cells.remove(all.get(i).getKey());
	}
	
	/** Total amount of blood over all cells. */
	public static float total(Map<Long, Cell> cells) {
		float t = 0F;
		for (Cell c : cells.values()) t += c.amount;
		return t;
	}
	
	/** One cell. Colour is mutable because {@link #add} mixes new blood into it. */
	public static final class Cell
	{
		/** Amount of blood dissolved in the cell. */
		public  float amount;
		/** RGB, 0x00RRGGBB. */
		public  int   colour;
		/** Water in the cell, or -1 until it has been looked up. */
		public  int   water = -1;
		
		public Cell(float amount, int colour) {
			this.amount = amount;
			// Alpha bits are masked off so that only RGB is kept.
			this.colour = colour & 0xFFFFFF;
		}
	}
}
