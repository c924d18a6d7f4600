/*
 * Holds a crawling body's head look across frames. step clamps the wanted view to 70 degrees of
 * turn around the body heading and to 30 degrees down or 45 up. It then eases the held yaw and
 * pitch toward that target through CrawlAngles. reset clears the held angles, so the next step
 * snaps straight to the target.
 */
package dev.tomer.visceral.client;

import org.joml.Vector3d;

/**
 * Where a crawling body looks: the view direction, limited to what the neck can turn relative to
 * the body and eased toward over time.
 */
public final class CrawlGaze {

  public static final double BACK_HOLD = 45.0;

  static final double RATE = 14.0; // exponential approach rate, per second

  /** The most the held look may turn, in degrees per second. */
  public static final double MAX_SPEED = 360.0;

  // The held look; yaw is NaN until the first step.
  private double yaw = Double.NaN;
  /**
   * Degrees, positive upward, as measured from the view's y component.
   */
  private double pitch = 0.0;

  public void reset() {
    yaw = Double.NaN;
    pitch = 0.0;
  }

  /**
   * Moves the held look toward {@code view}, limited to the neck's range around the body's
   * heading, and writes the resulting direction into {@code out}.
   *
   * @param bodyFwd the body's heading.
   * @param view the direction the view wants to look.
   * @return {@code out}, holding the look direction.
   */
  public Vector3d step(Vector3d bodyFwd, Vector3d view, double dt, Vector3d out) {
    double bodyYaw = CrawlAngles.yawOf(bodyFwd.x, bodyFwd.z);
    if (Double.isNaN(bodyYaw)) {
      // With no horizontal body heading there is nothing to limit against, so the view passes
      // through and the held look is left as it was.
      return out.set(view).normalize();
    }
    // A vertical view has no yaw of its own; use the body's.
    double flat = Math.sqrt(view.x * view.x + view.z * view.z);
    double viewYaw = flat > 1.0e-6 ? CrawlAngles.yawOf(view.x, view.z) : bodyYaw;
    double viewPitch =
        Double.isFinite(view.y) ? Math.toDegrees(Math.atan2(view.y, flat)) : 0.0;

    double rel = CrawlAngles.wrap(viewYaw - bodyYaw);
    if (Double.isNaN(rel)) {
      rel = 0.0;
    }
    double turn = 70.0; // how far the head turns from the body either way
    if (!Double.isNaN(yaw)) {
      // A view nearly behind the body stays on the side the head is already turned to, rather than
      // swinging across to the other side.
      double now = CrawlAngles.wrap(yaw - bodyYaw);
      // Example: body at 0, head held at +40, view at -150: the view is behind and on the other
      // side, so the want becomes +70 and the head stays turned to its side.
      if (Math.abs(rel) > 135.0 && Math.abs(now) > 1.0
          && Math.signum(now) != Math.signum(rel)) {
        rel = Math.signum(now) * turn;
      }
    }
    double wantYaw = bodyYaw + CrawlAngles.clamp(rel, -turn, turn);
    double wantPitch = CrawlAngles.clamp(viewPitch, -30.0, 45.0);
    // The first step, and the first after reset, snaps to the target without easing.
    if (Double.isNaN(yaw)) {
      yaw = CrawlAngles.wrap(wantYaw);
      pitch = wantPitch;
    } else {
      yaw = CrawlAngles.approach(yaw, wantYaw, RATE, MAX_SPEED, dt);
      pitch = CrawlAngles.approachLinear(pitch, wantPitch, RATE, MAX_SPEED, dt);
    }
    // Keep the held yaw within the neck's range of the body.
    yaw = CrawlAngles.wrap(bodyYaw + CrawlAngles.clamp(CrawlAngles.wrap(yaw - bodyYaw), -turn, turn));
    double y = Math.toRadians(yaw);
    double p = Math.toRadians(pitch);
    // Unit vector in the yawOf convention: yaw 0 faces +z, yaw -90 faces +x, and positive pitch
    // points up.
    return out.set(-Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p));
  }
}
