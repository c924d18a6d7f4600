/*
 * Angle arithmetic in degrees, used by CrawlGaze and CrawlHeading. wrap normalises an angle and
 * yawOf turns a horizontal vector into a yaw. approach and approachLinear each take one eased,
 * speed-capped step from the elapsed seconds.
 */
package dev.tomer.visceral.client;

/**
 * Yaw helpers for the crawl: wrapping, the yaw of a horizontal direction, and eased, speed-capped
 * approaches toward a target angle.
 */
public final class CrawlAngles {

  private CrawlAngles() {}

  /** Wrap a yaw to {@code [-180, 180)}. */
  public static double wrap(double degrees) {
    // Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360) and one
    // correction suffices: 190 becomes -170, 180 becomes -180, and -180 stays.
    double wrapped = degrees % 360.0;
    if (wrapped >= 180.0) {
      wrapped -= 360.0;
    } else if (wrapped < -180.0) {
      wrapped += 360.0;
    }
    return wrapped;
  }

  /**
   * The yaw of a horizontal direction, in the entity convention: {@code atan2(-x, z)}, zero at +z,
   * -90 at +x. {@code NaN} when the direction has no length.
   */
  public static double yawOf(double x, double z) {
    if (x * x + z * z < 1.0e-12) {
      return Double.NaN;
    }
    return wrap(Math.toDegrees(Math.atan2(-x, z)));
  }

  /**
   * Bring {@code from} toward {@code to} the short way round, easing exponentially at {@code rate}
   * and moving at most {@code maxSpeed * dt} degrees.
   */
  public static double approach(double from, double to, double rate, double maxSpeed, double dt) {
    if (!(dt > 0.0)) {
      return wrap(from); // no time passed, or dt is NaN
    }
    // Wrapping the difference picks the short way: from 170 toward -170 gives +20, not -340.
    double left = wrap(to - from);
    // The eased fraction depends on dt, so the motion does not depend on frame rate. With rate 14
    // and dt 0.05 it is about 0.50: 100 degrees left asks for 50, and a maxSpeed of 360 caps that
    // at 18.
    double step = left * (1.0 - Math.exp(-rate * dt));
    double most = maxSpeed * dt;
    step = Math.max(-most, Math.min(most, step));
    return wrap(from + step);
  }

  /** The same exponential approach without wrapping: {@code to} is chased where it is. */
  public static double approachLinear(
      double from, double to, double rate, double maxSpeed, double dt) {
    if (!(dt > 0.0)) {
      return from;
    }
    double step = (to - from) * (1.0 - Math.exp(-rate * dt));
    double most = maxSpeed * dt;
    return from + Math.max(-most, Math.min(most, step));
  }

  /** Clamp to {@code [lo, hi]}. */
  public static double clamp(double v, double lo, double hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }
}
