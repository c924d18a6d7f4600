/*
 * These are the pure numbers behind reanimated bodies: the slow fraction, the chase speed
 * modifier, the bite damage, the colour tint and the sun-burn test. Each method clamps or defaults
 * its input so that non-positive or NaN values still give a usable result.
 */
package dev.tomer.visceral.chem;

/**
 * The reanimated body's numbers — pure and dependency-free: tint, chase pace, bite damage and the
 * sun-burn rule.
 */
public final class ReanimatedRules {
   /** How much slower the body moves on top of its own pace (a total multiplier). */
   public static final double SLOWER = 0.25;
   /** The pace the chase speed aims at, relative to the host's base movement speed. */
   static final double CHASE_PACE = 0.23;

   private ReanimatedRules() {}

   /** The bite of a mob without an attack-damage attribute: a tenth of its max health plus one, kept
    * between 2 and 6. */
   public static float biteDamage(float maxHealth) {
      // The negated test also catches NaN, which is not greater than 0.
      if (!(maxHealth > 0)) return 2.0f; // no usable max health
      // Max health 20 gives 1 + 2 = 3; 5 gives 1.5, raised to 2; 100 gives 11, capped at 6.
      return Math.max(2.0f, Math.min(6.0f, 1.0f + maxHealth * 0.1f));
   }

   /** The tint per channel: {@code 0 R · 1 G · 2 B}. */
   public static float tint(int channel) {
      // Any channel other than 0 or 1 gets the 0.44 factor, not only 2.
      return channel == 1 ? 0.70f : channel == 0 ? 0.52f : 0.44f;
   }

   public static float tinted(float value, int channel) {
      return value * tint(channel);
   }

   /** The chase speed modifier: {@link #CHASE_PACE} over the base speed, kept between 0.5 and 1.0. */
   public static double chaseSpeed(double base) {
      // The negated test also catches NaN, which returns 1.0.
      if (!(base > 0)) return 1.0; // no usable base speed
      // A base of 0.15 gives about 1.53, capped at 1.0; a base of 0.375 gives about 0.61; a base
      // of 0.5 gives 0.46, raised to 0.5.
      return Math.max(0.5, Math.min(1.0, CHASE_PACE / base));
   }

   /** Burns in daytime under open sky when brightness is above 0.5, unless wet, wearing a helmet or
    * fire-immune. */
   public static boolean burnsInSun(boolean day, boolean seesSky, float brightness, boolean wet, boolean headCovered, boolean fireImmune) {
      // The brightness test is strict, so exactly 0.5 does not burn.
      return day && seesSky && brightness > 0.5f && !wet && !headCovered && !fireImmune;
   }
}
