/*
 * Math for aiming crawl arms. Frame builds an orthonormal right/up/ahead basis from a body
 * rotation, and Pose holds per-arm directions in that basis. armFor maps the matching arm's
 * direction to world space by which side of the body the shoulder lies on. fromModelAngles,
 * proneAngles, vanillaSwing and vanillaPose convert between model angles and directions. reachable
 * keeps a local arm direction within 150 degrees of local +x, and limitTurn caps how far a
 * rotation moves in one call; these two write into their dest and side arguments, while the other
 * methods work on copies.
 */
package dev.tomer.visceral.client;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Arm directions for the crawl: body frames, per-arm poses, and limits on how far an arm reaches. */
public final class CrawlArms {
  /** How much of the arm plan is applied, on [0,1]. */
  public static final double STRENGTH = 1.0;

  private CrawlArms() {}

  /**
   * An orthonormal basis from the body rotation: {@code lead} rotated is forward, {@code dorsal}
   * rotated and made perpendicular to it is up, and right is their cross product.
   *
   * @param torsoRot the body rotation.
   * @param lead the forward reference direction in the body's frame.
   * @param dorsal the up reference direction in the body's frame.
   */
  public record Frame(Vector3d right, Vector3d up, Vector3d ahead) {
    public static Frame of(Quaterniond torsoRot, Vector3d lead, Vector3d dorsal) {
      Vector3d ahead = torsoRot.transform(new Vector3d(lead)).normalize();
      Vector3d up = torsoRot.transform(new Vector3d(dorsal));
      // Removing up's component along ahead makes it perpendicular, so the three axes come out
      // orthonormal and right is unit length.
      up.fma(-up.dot(ahead), ahead);
      if (up.lengthSquared() < 1.0e-10) {
        // Up is parallel to forward; pick any axis perpendicular to forward.
        up = Math.abs(ahead.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
        up.fma(-up.dot(ahead), ahead);
      }
      up.normalize();
      // right = ahead x up, so inBasis's forward = up x right gives back ahead for the same pair.
      Vector3d right = new Vector3d(ahead).cross(up).normalize();
      return new Frame(right, up, ahead);
    }

    /** A direction named in {right, up, ahead} coordinates, dropped back into the world's. */
    public Vector3d toWorld(Vector3d standing) {
      return new Vector3d(right).mul(standing.x).fma(standing.y, up).fma(standing.z, ahead);
    }
  }

  /**
   * Where each arm points, in the body's frame. {@code null} for a side the pose has nothing for.
   */
  public record Pose(@Nullable Vector3d right, @Nullable Vector3d left) {
    /**
     * The world direction for the arm whose shoulder sits at {@code shoulder}, chosen by which side
     * of {@code centre} it lies on, or null if the pose has nothing for that side.
     */
    public @Nullable Vector3d armFor(Frame frame, Vector3d shoulder, Vector3d centre) {
      // A shoulder exactly on the centre plane counts as right. The pose direction is normalised
      // before and after mapping, so the result is a unit vector or null.
      boolean onRight = new Vector3d(shoulder).sub(centre).dot(frame.right()) >= 0.0;
      Vector3d d = onRight ? right : left;
      if (d == null || d.lengthSquared() < 1.0e-10) {
        return null;
      }
      return frame.toWorld(new Vector3d(d).normalize()).normalize();
    }
  }

  /** The direction a model arm points when posed by the given angles. */
  public static Vector3d fromModelAngles(float xRot, float yRot, float zRot, boolean yUp) {
    // The rest direction is -y when yUp and +y otherwise, turned by the Z, Y, X angle rotation;
    // the return then mirrors only z when yUp and negates every component otherwise.
    Vector3d dir = new Quaterniond()
        .rotationZYX(zRot, yRot, xRot)
        .transform(new Vector3d(0, yUp ? -1 : 1, 0));
    return yUp ? new Vector3d(dir.x, dir.y, -dir.z) : new Vector3d(-dir.x, -dir.y, -dir.z);
  }

  /** The model x and z angles that point a biped arm or leg along {@code standing} when prone. */
  public static float[] proneAngles(Vector3d standing) {
    Vector3d unit = new Vector3d(standing).normalize();
    double mx = -unit.x;
    double my = -unit.z;
    double mz = unit.y;
    // Clamping keeps rounding just past 1 from making asin return NaN. Example: standing along -z
    // gives {0, 0, 0}; straight up gives x = π/2 and z = atan2(0, 0) = 0.
    double x = Math.asin(Math.max(-1.0, Math.min(1.0, mz)));
    double z = Math.atan2(-mx, my);
    return new float[] {(float) x, 0.0f, (float) z};
  }

  /**
   * Re-express {@code v} in the orthonormal basis built from {@code up} and {@code right} (made
   * perpendicular to up), with forward as their cross product.
   */
  public static Vector3d inBasis(Vector3d v, Vector3d right, Vector3d up) {
    Vector3d unitUp = new Vector3d(up).normalize();
    // Only right's part perpendicular to up is kept, so up is honoured exactly; right must not be
    // parallel to up.
    Vector3d unitRight = new Vector3d(right).fma(-right.dot(unitUp), unitUp).normalize();
    Vector3d forward = new Vector3d(unitUp).cross(unitRight);
    // The axes are orthonormal, so the dot products are the coordinates; for a matching basis this
    // undoes Frame.toWorld.
    return new Vector3d(v.dot(unitRight), v.dot(unitUp), v.dot(forward));
  }

  /**
   * The arm angles {x, y, z} the vanilla attack swing adds at {@code attackTime}; zeros outside an
   * active swing.
   */
  public static float[] vanillaSwing(float attackTime, float headXRot, boolean left) {
    // An attackTime of 0 or less, or 1 or more, means no swing is active.
    if (attackTime <= 0.0f || attackTime >= 1.0f) {
      return new float[] {0.0f, 0.0f, 0.0f};
    }
    float bodyY = (float) Math.sin(Math.sqrt(attackTime) * Math.PI * 2) * 0.2f;
    if (left) {
      bodyY = -bodyY;
    }
    // Quartic ease-out, eased = 1 - (1 - t)^4, for example 0.9375 at t = 0.5. The arc's sine
    // therefore peaks near t = 0.16 and is back near zero by the end.
    float eased = 1.0f - attackTime;
    eased *= eased;
    eased *= eased;
    eased = 1.0f - eased;
    float arc = (float) Math.sin(eased * Math.PI);
    float drift = (float) Math.sin(attackTime * Math.PI) * -(headXRot - 0.7f) * 0.75f;
    float x = -(arc * 1.2f + drift) + (left ? bodyY : 0.0f);
    float y = bodyY + bodyY * 2.0f;
    float z = (float) Math.sin(attackTime * Math.PI) * -0.4f;
    return new float[] {x, y, z};
  }

  // --- reach --------------------------------------------------------------------------------------

  /**
   * The side an arm direction leans to, in the arm's y-z plane. Falls back to {@code outward}'s
   * side, then to +z, when the direction lies along the arm axis.
   */
  public static Vector3d firstSide(Vector3d local, Vector3d outward) {
    Vector3d d = new Vector3d(local).normalize();
    Vector3d perp = new Vector3d(0.0, d.y, d.z);
    // A y-z length above 0.2 means the direction is more than about 11.5 degrees off the arm axis,
    // far enough for its own side to be reliable.
    if (perp.length() > 0.2) {
      return perp.normalize();
    }
    Vector3d out = new Vector3d(0.0, outward.y, outward.z);
    return out.lengthSquared() < 1.0e-12 ? new Vector3d(0.0, 0.0, 1.0) : out.normalize();
  }

  /** The largest angle an arm direction may make with the local +x axis. */
  public static final double REACH = Math.toRadians(150.0);

  /** Past this angle from the local +x axis, a direction is eased toward its side hint. */
  public static final double CAP_START = Math.toRadians(120.0);

  /**
   * Limits a local arm direction to within {@link #REACH} of +x, easing it toward the side hint in
   * {@code side} past {@link #CAP_START}. The side used is written back into {@code side}; the
   * result goes into {@code dest}.
   */
  public static Vector3d reachable(Vector3d local, Vector3d side, Vector3d dest) {
    Vector3d d = new Vector3d(local).normalize();
    Vector3d axis = new Vector3d(1.0, 0.0, 0.0);
    Vector3d hint = new Vector3d(0.0, side.y, side.z);
    if (hint.lengthSquared() < 1.0e-12) {
      hint.set(0.0, 0.0, 1.0);
    }
    hint.normalize();
    double angle = axis.angle(d);
    Vector3d v = new Vector3d(d);
    if (angle > CAP_START) {
      // Smoothstep blend toward the hint as the direction nears the far pole.
      double t = Math.min(1.0, (angle - CAP_START) / (Math.PI - CAP_START));
      // Example: a direction 150 degrees from +x gives t = 0.5 and smoothstep weight 0.5; at 180
      // degrees the full unit hint is added.
      v.fma(t * t * (3.0 - 2.0 * t), hint);
      // A direction pointing against the hint can cancel out; the hint itself is used then.
      if (v.lengthSquared() < 1.0e-12) {
        v.set(hint);
      }
      v.normalize();
    }
    Vector3d perp = new Vector3d(0.0, v.y, v.z);
    if (perp.lengthSquared() < 1.0e-12) {
      perp.set(hint);
    }
    perp.normalize();
    if (axis.angle(v) > REACH) {
      // Pull back onto the reach cone, on the same side.
      v.set(axis).mul(Math.cos(REACH)).fma(Math.sin(REACH), perp);
    }
    // Past CAP_START the hint is written back, so a caller that passes side again keeps the same
    // side near the pole; otherwise the direction's own side replaces it.
    side.set(angle > CAP_START ? hint : perp);
    return dest.set(v).normalize();
  }

  /** A turn limit of 720 degrees, in radians. */
  public static final double POSED_TURN = Math.toRadians(720.0);

  /**
   * The rotation from {@code from} toward {@code to}, taken the short way around and turning at
   * most {@code maxTurn} radians.
   */
  public static Quaterniond limitTurn(
      Quaterniond from, Quaterniond to, double maxTurn, Quaterniond dest) {
    Quaterniond a = new Quaterniond(from).normalize();
    Quaterniond b = new Quaterniond(to).normalize();
    // q and -q are the same rotation; flipping b when the dot is negative makes the slerp take the
    // shorter path.
    if (a.dot(b) < 0.0) {
      b.set(-b.x, -b.y, -b.z, -b.w);
    }
    // Example: a 90-degree difference with maxTurn of 30 degrees slerps a third of the way; a
    // negative maxTurn disables the limit.
    double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(a.dot(b))));
    if (angle > maxTurn && maxTurn >= 0.0) {
      return dest.set(a).slerp(b, maxTurn / angle).normalize();
    }
    return dest.set(b);
  }

  /** The vanilla swing as a pose, on the attacking arm only. */
  public static Pose vanillaPose(float attackTime, float headXRot, boolean leftArmAttacks) {
    float[] a = vanillaSwing(attackTime, headXRot, leftArmAttacks);
    Vector3d d = fromModelAngles(a[0], a[1], a[2], false);
    // Only the attacking side gets a direction, so armFor returns null for the other arm.
    return leftArmAttacks ? new Pose(null, d) : new Pose(d, null);
  }
}
