/*
 * Tracks one body heading across frames. step seeds it from the body yaw on first use. Each call
 * then picks a target from the motion, or from the look when still, and eases toward it with
 * CrawlAngles.approach, capped at TURN_MOVING or TURN_STILL. The yaw and the backing flag persist
 * between calls, and reset returns both to the unseeded state.
 */
package dev.tomer.visceral.client;

/**
 * The heading of a crawling body. While moving it follows the motion, turning around to back up
 * when the motion points far enough away from the look; while still it holds its yaw until the
 * look strays more than {@link #LOOK_LEAD} from it.
 */
public final class CrawlHeading {

  public static final double MOVING = 0.15; // below this motion speed the body counts as still

  /** Degrees between motion and look past which the body backs up instead of turning around. */
  public static final double BACKING = 112.5;

  /** Hysteresis on {@link #BACKING}, in degrees. */
  static final double BACKING_HOLD = 20.0;

  /** How far the look may stray from a still body's heading before the body turns, in degrees. */
  public static final double LOOK_LEAD = 60.0;

  static final double RATE = 4.0; // exponential approach rate, per second

  /** The most the heading turns while moving, in degrees per second. */
  public static final double TURN_MOVING = 110.0;

  /** The most the heading turns while still, in degrees per second. */
  public static final double TURN_STILL = 75.0;

  // The current heading in degrees; NaN until the first step.
  private double yaw = Double.NaN;

  /**
   * Kept across steps so the BACKING_HOLD hysteresis knows whether backing had already started.
   */
  private boolean backing;

  public void reset() {
    yaw = Double.NaN;
    backing = false;
  }

  /** Current yaw in degrees, or {@code NaN} if not yet initialized. */
  public double yaw() {
    return yaw;
  }

  /** Whether the last step chose to back up. */
  public boolean backing() {
    return backing;
  }

  /**
   * Steps the heading from the look yaw and the motion, and returns the new yaw in degrees.
   */
  public double step(
      double lookYaw, double moveX, double moveZ, double bodyYaw, double dt) {
    // Seed the heading from the body, or from the look if the body has none.
    if (Double.isNaN(yaw) || Double.isInfinite(yaw)) {
      yaw = CrawlAngles.wrap(Double.isFinite(bodyYaw) ? bodyYaw : lookYaw);
    }
    if (!Double.isFinite(lookYaw)) {
      return yaw; // no usable look: hold the heading
    }

    double speed = Math.sqrt(moveX * moveX + moveZ * moveZ);
    double want;
    double most;
    if (speed > MOVING) {
      // A speed above MOVING means a non-zero vector, so yawOf cannot return NaN here.
      double moveYaw = CrawlAngles.yawOf(moveX, moveZ);
      // How far the motion points from the look.
      double off = Math.abs(CrawlAngles.wrap(moveYaw - lookYaw));
      // Start backing past BACKING, stop once back under BACKING - BACKING_HOLD.
      backing = backing ? off > BACKING - BACKING_HOLD : off > BACKING;
      // Backing points the body opposite its motion, so it crawls backward. Example: an offset of
      // 100 keeps an existing back-up going but does not start one.
      want = backing ? moveYaw + 180.0 : moveYaw;
      most = TURN_MOVING;
    } else {
      backing = false;
      // Hold the heading while the look stays within LOOK_LEAD of it; otherwise turn just enough
      // to bring the look back to that edge.
      double off = CrawlAngles.wrap(lookYaw - yaw);
      // Example: heading 0 and look 80 give off 80, so the want is 20, leaving the look exactly 60
      // degrees off; a look at 50 leaves the heading at 0.
      want =
          Math.abs(off) > LOOK_LEAD
              ? lookYaw - Math.signum(off) * LOOK_LEAD
              : yaw;
      most = TURN_STILL;
    }
    // With rate 4 and dt 0.05 the eased step is about 0.18 of the remaining turn, capped at 5.5
    // degrees moving or 3.75 still.
    yaw = CrawlAngles.approach(yaw, want, RATE, most, dt);
    return yaw;
  }
}
