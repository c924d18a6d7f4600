/*
 * Re-colours ARGB texel arrays onto a material's shade ramp. range builds a luminance histogram
 * over texels that are at least SEEN_ALPHA opaque and takes three percentiles. position maps each
 * luminance onto the ramp piecewise around the median, shade adds the tiled grain offset and
 * rounds to a colour, and statueIn runs this over every visible texel. reveal then cross-fades a
 * finished statue back to the original colours with a per-texel stagger. The ramps and grain tiles
 * are built once in static initialisers.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.MaterialForm;

import javax.annotation.Nullable;

/**
 * The hard materials as looks.
 *
 * <p>A texture is re‑shaded onto a material's palette: each texel's luminance, scaled
 * around the texture's own median, picks a shade on the material's ramp, and a fixed
 * 16×16 grain nudges that pick by whole shades. Transparency is kept as it was.</p>
 */
public final class StatueLook {

	// ─────────────────────────────── the tables ──────────────────────────

	private StatueLook() {
	}

	/**
	 * One material as a look.
	 *
	 * @param colors the shades, dark to light, RGB
	 * @param base   where the texture's median lands on the ramp
	 * @param grain  a 16-by-16 tile, row-major, one byte per texel: an offset in shades,
	 *               positive the lighter way
	 */
	public record Ramp(int[] colors, int base, byte[] grain) {
		/**
		 * The number of shades; valid indexes run 0..size()-1.
		 */
		public int size() {
			return colors.length;
		}
	}

	static final int[] STONE = {5395026, 6381921, 6842472, 7631988, 8355711, 9408399, 10921638, 11579568};

	static final int[] IRON = {
			6184542, 7500402, 8553090, 11053224, 11645104, 12171705, 12698049, 13750223, 14474460, 15132390, 15527148, 15921906,
	};

	static final int[] DIAMOND = {1334867, 1143418, 1872282, 1747623, 1426118, 4055269, 4976102, 6682083, 7404528, 10419947, 14024694};

	/*
	 * Grain tiles, one string per row:
	 *  '+': one shade lighter
	 *  '-': one shade darker
	 *  '*': two shades lighter
	 *  '.': unchanged
	 */
	private static final String[] STONE_GRAIN = {"++..-.....+...-.", "+...--.....++...", ".-...-..+...+..-", "..++.......--...", ".-.+..-.+......+", "......--.-..++..", "+..+.......-....", "..--....+.....-.", "+.......++..-...", "..-.+.......--..", ".--.+..-..+.....", "......+.--....+.",
			"-..+.........+..", "+..--..+..-.....", ".+.....-.+..++.-", "...++.....-....."};

	private static final String[] IRON_GRAIN = {
			"+++++.+++++++.++", "................", "................", "--.------.----.-", "......+++++.....", "................",
			"-----.---.------", "................", "++.++++++++.+++.", "................", "................", ".----.-----.---.",
			"..+++++.....++++", "................", "---.------.-----", "................",
	};

	private static final String[] DIAMOND_GRAIN = {
			"+..-...*..-...+.", ".+..-...+..-...+", "..+..-...+..-...", "-..+..-...+..-..", ".-..+..-...*..-.", "..-..+..-...+..-",
			"...-..+..-...+..", "+...-..*..-...+.", ".+...-..+..-...+", "..+...-..+..-...", "...+...-..+..-..", "-...*...-..+..-.",
			".-...+...-..+..-", "..-...+...-..*..", "...-...+...-..+.", "*...-...+...-..+",
	};

	static final int[] SAND = {10784610, 12100730, 13219466, 13811342, 14404252, 14930854, 15392179, 15918784};

	private static final String[] SAND_GRAIN = {
			".+..-..+.-..+..-", "-..+...-..+..-..", "..-..+..+...-..+", "+...-..-..+...-.", ".-.+...+.-...+..", "..+..-...+..-..-",
			"-...+..-...+...+", "..-...+..-..+.-.", "+..-.+...+.-....", ".+...-..-...+..-", "...+...+..-...+.", "-.+..-....+.-...",
			"..-.+..-.+...+.-", "+....-.+...-..+.", ".-.+...-.+..-...", "..+..+...-..+..-",
	};

	/**
	 * base is an index into colors. STONE has 8 shades and base 4, which leaves 4 shades below the
	 * median and 3 above it.
	 */
	public static final Ramp STONE_RAMP = new Ramp(STONE, 4, grain(STONE_GRAIN));
	public static final Ramp SAND_RAMP = new Ramp(SAND, 4, grain(SAND_GRAIN));
	public static final Ramp IRON_RAMP = new Ramp(IRON, 6, grain(IRON_GRAIN));
	public static final Ramp DIAMOND_RAMP = new Ramp(DIAMOND, 6, grain(DIAMOND_GRAIN));

	// ─────────────────────────── the transformation ──────────────────────

	/** How far one grain step moves the ramp position, in shades. */
	static final double GRAIN = 0.6;

	/**
	 * The floor on the luminance spread used for scaling, so a nearly flat texture is
	 * not stretched across the whole ramp.
	 */
	static final int MIN_SPREAD = 24;

	/** Texels less opaque than this do not count toward a texture's luminance range. */
	static final int SEEN_ALPHA = 16;

	/** How much the per-texel noise staggers the reveal front, as a share of the whole. */
	static final double REVEAL_GRAIN = 0.4;

	// ──────────────────────────── the tables ──────────────────────────────

	/** Turns 16 rows of grain characters into a 256-byte tile. */
	private static byte[] grain(String[] rows) {
		// The ramps call this from static field initialisers, so a tile of the wrong size fails
		// class initialisation.
		if (rows.length != 16) {
			throw new IllegalStateException("a grain is 16 rows");
		}
		byte[] out = new byte[256];
		for (int y = 0; y < 16; y++) {
			if (rows[y].length() != 16) {
				throw new IllegalStateException("a grain row is 16 texels: " + rows[y]);
			}
			for (int x = 0; x < 16; x++) {
				char c = rows[y].charAt(x);
				// Any character other than '+', '-' or '*' becomes 0, so '.' has no special
				// handling.
				out[y * 16 + x] = (byte) (c == '+' ? 1 : c == '-' ? -1 : c == '*' ? 2 : 0);
			}
		}
		return out;
	}

	/** The ramp for a hard form, or null for anything else. */
	@Nullable
	public static Ramp ramp(@Nullable MaterialForm form) {
		if (form == null) {
			return null;
		}
		// SAND has no case here and yields null; statue picks SAND_RAMP itself.
		return switch (form) {
			case STONE -> STONE_RAMP;
			case IRON -> IRON_RAMP;
			case DIAMOND -> DIAMOND_RAMP;
			default -> null;
		};
	}

	/** Rounded Rec. 601 luminance, 0..255. */
	public static int luminance(int rgb) {
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;
		// The integer weights sum to 1000, and adding 500 rounds to the nearest value: white gives
		// (255*1000+500)/1000 = 255.
		return (r * 299 + g * 587 + b * 114 + 500) / 1000;
	}

	/** The 3rd, 50th and 97th luminance percentiles of a texture. */
	public record Range(int lo, int mid, int hi) {
	}

	/** @return null for a texture with no texel at least {@link #SEEN_ALPHA} opaque */
	@Nullable
	public static Range range(int[] argb) {
		int[] hist = new int[256];
		int n = 0;
		for (int c : argb) {
			// This parses as (c >>> 24) & 0xff, the alpha byte.
			if ((c >>> 24 & 0xff) < SEEN_ALPHA) {
				continue;
			}
			hist[luminance(c)]++;
			n++;
		}
		if (n == 0) {
			return null;
		}
		// lo ≤ mid ≤ hi holds because each value is the first level whose cumulative count reaches
		// a target that does not shrink.
		return new Range(percentile(hist, n, 0.03), percentile(hist, n, 0.50), percentile(hist, n, 0.97));
	}

	private static int percentile(int[] hist, int n, double share) {
		// The target count is rounded and raised to at least 1. With n = 10, the 3rd percentile
		// wants 1 texel (round(0.3) = 0, raised to 1), the median 5, and the 97th 10 (round(9.7)).
		long want = Math.max(1, Math.round(n * share));
		long seen = 0;
		for (int l = 0; l < 256; l++) {
			seen += hist[l];
			if (seen >= want) {
				return l;
			}
		}
		// Not reached from range, because there n equals the histogram total and the cumulative
		// count reaches it by level 255.
		return 255;
	}

	/**
	 * The continuous ramp coordinate: the median lands on the ramp's base, the low
	 * percentile toward 0 and the high percentile toward the top shade.
	 */
	public static double position(int lum, Range r, Ramp ramp) {
		// Each half is scaled separately: below the median t runs -1..0 and maps to 0..base, and
		// above it t runs 0..1 and maps to base..top. For stone (base 4, top 7), range (40, 100,
		// 160) and lum 130, the spread is 60, t is 0.5, and the position is 4 + 0.5*3 = 5.5.
		int top = ramp.size() - 1;
		if (lum <= r.mid()) {
			// With mid 100 and lo 95 the spread becomes 24 rather than 5, so a texel 12 below the
			// median moves only halfway toward 0.
			double spread = Math.max(MIN_SPREAD, r.mid() - r.lo());
			double t = Math.max(-1, (lum - r.mid()) / spread);
			return ramp.base() + t * ramp.base();
		}
		double spread = Math.max(MIN_SPREAD, r.hi() - r.mid());
		double t = Math.min(1, (lum - r.mid()) / spread);
		return ramp.base() + t * (top - ramp.base());
	}

	/** The grain offset at a texel, the tile repeating every 16 texels.
	 * @return -1, 0, 1 or 2 */
	public static int grainAt(Ramp ramp, int x, int y) {
		// floorMod keeps negative coordinates in 0..15, so the tile repeats seamlessly across the
		// origin.
		return ramp.grain()[Math.floorMod(y, 16) * 16 + Math.floorMod(x, 16)];
	}

	/** One texel's colour: ramp position plus scaled grain, rounded and clamped to the ramp. */
	public static int shade(int lum, int x, int y, Range r, Ramp ramp) {
		// A grain step does not always change the rounded index. Position 5.0 with '+' rounds 5.6
		// to 6 instead of 5, but 5.5 rounds to 6 with or without it.
		double at = position(lum, r, ramp) + GRAIN * grainAt(ramp, x, y);
		int i = (int) Math.round(at);
		// Clamping keeps grain at either end of the ramp from leaving the array: a '*' on the top
		// shade stays on the top shade.
		return ramp.colors()[Math.max(0, Math.min(ramp.size() - 1, i))];
	}

	/**
	 * Blends from the statue's colours back to the texture's own, texel by texel, with a
	 * repeatable per-texel stagger so the reveal does not happen all at once. Alpha is
	 * taken from {@code own}.
	 *
	 * @param own    the texture's own colours
	 * @param statue the statue's colours
	 * @param share  how far the reveal has gone, 0..1
	 * @return the blended colours
	 */
	@Nullable
	public static int[] reveal(int[] own, int[] statue, int w, int h, double share) {
		int[] out = new int[own.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int idx = y * w + x;
				// per-texel hash in 0..1, the same on every rebuild
				double n = (((x * 73856093) ^ (y * 19349663)) & 1023) / 1023.;
				// A texel with hash n starts fading at share 0.4n and finishes at 0.4n + 0.6, so
				// share 0 gives all statue and share 1 gives all own colour. For example, n = 0.5
				// and share 0.5 give t = (0.5 − 0.2)/0.6 = 0.5.
				double t = Math.max(0, Math.min(1, (share - REVEAL_GRAIN * n) / (1 - REVEAL_GRAIN)));
				int a = own[idx];
				int b = statue[idx];
				int r = (int) Math.round(((b >> 16) & 0xff) * (1 - t) + ((a >> 16) & 0xff) * t);
				int g = (int) Math.round(((b >> 8) & 0xff) * (1 - t) + ((a >> 8) & 0xff) * t);
				int bl = (int) Math.round((b & 0xff) * (1 - t) + (a & 0xff) * t);
				// Each channel is a blend of two bytes, so it stays in 0..255 and the shifts
				// cannot collide. The alpha comes from own.
				out[idx] = (a & 0xff000000) | (r << 16) | (g << 8) | bl;
			}
		}
		return out;
	}

	/**
	 * The statue look of a texture.
	 *
	 * @param argb the texture, ARGB8
	 * @return a look the same size, or {@code null} when the form has no look or the
	 * array is shorter than {@code w * h}
	 */
	@Nullable
	public static int[] statue(int[] argb, int w, int h, @Nullable MaterialForm form) {
		// Sand is resolved here because ramp does not map it, so this covers both the hard forms
		// and sand.
		return statueIn(argb, w, h, form == MaterialForm.SAND ? SAND_RAMP : ramp(form));
	}

	/**
	 * Re-shades a texture onto the given ramp. Fully transparent texels are left as they
	 * were; a texture with nothing visible comes back as an unchanged copy.
	 */
	@Nullable
	public static int[] statueIn(int[] argb, int w, int h, @Nullable Ramp ramp) {
		if (ramp == null || argb.length < w * h) {
			return null;
		}
		// Cloning first lets skipped texels keep their values and makes a texture with nothing
		// visible come back as a copy rather than the input array.
		int[] out = argb.clone();
		Range r = range(argb);
		if (r == null) {
			return out;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				int a = (c >>> 24) & 0xff;
				// Only alpha 0 is skipped, while range ignores texels below SEEN_ALPHA. Faint
				// texels are therefore shaded against a range they did not contribute to.
				if (a == 0) {
					continue;
				}
				// shade returns RGB without alpha, so the texel's own alpha is ORed back in.
				out[y * w + x] = (a << 24) | shade(luminance(c), x, y, r, ramp);
			}
		}
		return out;
	}
}
