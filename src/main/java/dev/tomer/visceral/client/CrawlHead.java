/*
 * Head aiming for crawling and prone bodies, built on clamping to the neck limits. proneHead turns
 * a relative yaw and pitch into model x and z rotations, and crawlLook limits a world look around
 * a horizontal heading. lookDir and lookOf turn entity angles into look vectors, and facing builds
 * the quaternion that turns a head model toward such a look. The entity overload of proneHead
 * blends the prone angles into a HumanoidModel by a weight.
 */
package dev.tomer.visceral.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Head orientation for crawling and prone corpses, limited to the neck's range. */
public final class CrawlHead {

  private CrawlHead() {}

  // --- planning -----------------------------------------------------------------------------------

  /** How far the head may look up, in degrees. */
  static final double MAX_UP = 45.0;

  /** How far the head may look down, in degrees. */
  static final double MAX_DOWN = 30.0;

  /** How far the head may turn from the body either way, in degrees. */
  static final double MAX_TURN = 70.0;

  /** The most counter-rotation against the body's pitch, in degrees. */
  static final double MAX_COUNTER = 60.0;

  /**
   * Head x and z rotations, in radians, for a prone body, from the head's yaw relative to the body
   * and its pitch, both in degrees.
   */
  static float[] proneHead(double netHeadYaw, double headPitch) {
    // Entity pitch is positive downward, hence the sign flip. Example: pitch -20 (looking up)
    // gives x = -110 degrees; pitch 50 is clamped to 30 down and gives x = -60 degrees.
    double up = clamp(-headPitch, -MAX_DOWN, MAX_UP);
    double turn = clamp(netHeadYaw, -MAX_TURN, MAX_TURN);
    return new float[] {(float) -Math.toRadians(90.0 + up), (float) -Math.toRadians(turn)};
  }

  /**
   * Where a crawling head looks: {@code view}, with its yaw limited around the horizontal
   * {@code heading} and its pitch limited to the neck's range.
   */
  static Vector3d crawlLook(Vector3d heading, Vector3d view) {
    double hx = heading.x;
    double hz = heading.z;
    double hl = Math.sqrt(hx * hx + hz * hz);
    if (hl < 1.0e-6) {
      return new Vector3d(view).normalize(); // no horizontal heading: look along the view
    }
    hx /= hl;
    hz /= hl;
    double flat = Math.sqrt(view.x * view.x + view.z * view.z);
    double yaw = 0.0;
    double pitch = 0.0;
    // A zero view leaves yaw and pitch at 0, so the head looks along the heading; a vertical view
    // keeps the heading's yaw and only pitches.
    if (flat > 1.0e-6 || Math.abs(view.y) > 1.0e-6) {
      double vx = flat > 1.0e-6 ? view.x / flat : hx;
      double vz = flat > 1.0e-6 ? view.z / flat : hz;
      // atan2 of the cross and dot products gives the signed angle from the heading to the view,
      // within (-180, 180].
      yaw = Math.toDegrees(Math.atan2(hx * vz - hz * vx, hx * vx + hz * vz));
      pitch = Math.toDegrees(Math.atan2(view.y, flat));
    }
    yaw = Math.toRadians(clamp(yaw, -MAX_TURN, MAX_TURN));
    pitch = Math.toRadians(clamp(pitch, -MAX_DOWN, MAX_UP));
    // The unit heading is rotated by the clamped yaw in the same sense it was measured: heading
    // (1, 0) with view (0, 1) measures +90, which is clamped to 70.
    double cx = hx * Math.cos(yaw) - hz * Math.sin(yaw);
    double cz = hz * Math.cos(yaw) + hx * Math.sin(yaw);
    return new Vector3d(cx * Math.cos(pitch), Math.sin(pitch), cz * Math.cos(pitch)).normalize();
  }

  /** The direction a living head's angles point, in the entity look convention: +z at zero. */
  static Vector3d lookDir(double xRot, double yaw) {
    double p = Math.toRadians(xRot);
    double y = Math.toRadians(yaw);
    double flat = Math.cos(p);
    // Entity pitch is positive looking down, hence the negated sine: xRot 90 gives (0, -1, 0).
    return new Vector3d(-Math.sin(y) * flat, -Math.sin(p), Math.cos(y) * flat);
  }

  /** A living head's look, interpolated between the entity's last two ticks. */
  static Vector3d lookOf(LivingEntity entity, float partialTick) {
    // rotLerp interpolates yaw the short way round, while pitch is lerped directly.
    return lookDir(Mth.lerp(partialTick, entity.xRotO, entity.getXRot()),
        Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot));
  }

  /**
   * The rotation that turns a head whose model faces {@code face} to face {@code look} in the
   * world, keeping the crown as close to world up as the look allows.
   *
   * @param face the model direction of the face.
   * @param crown the model direction of the top of the head.
   */
  static Quaterniond facing(Vector3d face, Vector3d crown, Vector3d look, Quaterniond dest) {
    Vector3d f = new Vector3d(look).normalize();
    // World up, made perpendicular to the look.
    Vector3d u = new Vector3d(0, 1, 0).fma(-f.y, f);
    if (u.lengthSquared() < 1.0e-8) {
      u.set(0, 0, 1).fma(-f.z, f); // looking straight up or down: use +z instead
    }
    u.normalize();
    // Make the model's crown perpendicular to its face so the local basis is orthonormal.
    Vector3d lf = new Vector3d(face).normalize();
    // crown must not be parallel to face, or nothing perpendicular is left to normalise.
    Vector3d lu = new Vector3d(crown).fma(-crown.dot(lf), lf).normalize();
    Matrix3d local = new Matrix3d(lf, lu, new Vector3d(lf).cross(lu));
    Matrix3d world = new Matrix3d(f, u, new Vector3d(f).cross(u));
    // Both matrices hold their basis vectors as columns, and local is orthonormal, so its
    // transpose is its inverse; world times local transposed maps face onto look and crown onto
    // the corrected up.
    return dest.setFromNormalized(world.mul(local.transpose()));
  }

  /** The body pitch to counter-rotate, in radians, clamped to {@link #MAX_COUNTER} degrees. */
  static double counterTip(double bodyPitch) {
    double max = Math.toRadians(MAX_COUNTER);
    return clamp(bodyPitch, -max, max);
  }

  private static double clamp(double v, double lo, double hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }

  /**
   * Blends the model's head toward the prone head pose by {@code fall}, using the entity's head yaw
   * relative to its body and its pitch, and copies the result to the hat.
   */
  static void proneHead(
      LivingEntity entity, HumanoidModel<?> model, float partialTick, float fall) {
    // A weight of 0 or less leaves the model untouched, 1 applies the prone pose fully, and values
    // between blend linearly.
    if (fall <= 0.0f) {
      return;
    }
    // The head's yaw relative to the body, wrapped to within 180 degrees, is what proneHead clamps
    // to the neck turn.
    double yaw =
        Mth.wrapDegrees(
            Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot)
                - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot));
    double pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
    float[] angles = proneHead(yaw, pitch);
    model.head.xRot = Mth.lerp(fall, model.head.xRot, angles[0]);
    // The head's own yRot is blended out; in the prone pose, turning is carried by zRot.
    model.head.yRot = Mth.lerp(fall, model.head.yRot, 0.0f);
    model.head.zRot = Mth.lerp(fall, model.head.zRot, angles[1]);
    // The hat layer copies the blended head so it stays on it.
    model.hat.copyFrom(model.head);
  }
}
