/*
 * Holds the yaw rules for Epic Fight's third-person camera, plus the class and method descriptor
 * strings of its coupling hooks. couples and onlyMoving combine Epic Fight's answer with whether
 * the local player holds a grip, which handHolds reads. wantedYaw picks the target, turn steps the
 * body toward it at a capped rate, and bodyAfter and headYaw keep body and head together. Every
 * angle difference goes through wrap.
 */
package dev.tomer.visceral.client;

import net.minecraft.client.Minecraft;

/**
 * Turn rules for Epic Fight's third-person camera: whether the camera is
 * coupled to the player, and how body and head yaw follow it.
 */
public final class EfTurn {
  /** The Epic Fight camera-coupling event class. */
  public static final String COUPLE = "yesman.epicfight.api.client.event.types.CoupleTPSCamera";
  /** Descriptor of its coupling query. */
  public static final String SHOULD_COUPLE = "shouldCoupleCamera()Z";
  /** Descriptor of its only-moving query. */
  public static final String ONLY_MOVING = "isOnlyMoving()Z";

  /** How far, in degrees, the camera may stand off the body while decoupled. */
  public static final float DECOUPLED_RANGE = 51f;
  /** The most a body turns per tick. */
  public static final float TURN_PER_TICK = 30f;
  /** The most a body turns per tick when turning back. */
  public static final float BACK_PER_TICK = 15f;

  private EfTurn() {}

  /** Coupled when Epic Fight asks for it or while the player holds a grip. */
  public static boolean couples(boolean epicFight, boolean handHolds) {
    // Holding a grip forces coupling even when Epic Fight says no.
    return epicFight || handHolds;
  }

  /** Only-moving when Epic Fight asks for it and the player holds no grip. */
  public static boolean onlyMoving(boolean epicFight, boolean handHolds) {
    // A grip cancels only-moving even when Epic Fight asks for it.
    return epicFight && !handHolds;
  }

  public static boolean handHolds() {
    try {
      // With no local player, GrabArms is never asked.
      return Minecraft.getInstance().player != null && GrabArms.ownGrip() != null;
    } catch (RuntimeException e) {
      // Treated as no grip.
      return false;
    }
  }

  public static boolean shouldCouple(boolean epicFight) {
    return couples(epicFight, handHolds());
  }

  public static boolean isOnlyMoving(boolean epicFight) {
    return onlyMoving(epicFight, handHolds());
  }

  /**
   * The yaw a body turns towards: the aim when coupled, else the camera, unless
   * the camera is beyond the decoupled range, in which case the body stays.
   */
  public static float wantedYaw(float camera, float body, float aim, boolean coupled) {
    // Example: camera 100, body 40 gives an offset of 60, beyond 51, so an uncoupled body stays at
    // 40. A coupled body turns to aim whatever the offset.
    if (Math.abs(wrap(camera - body)) > EfTurn.DECOUPLED_RANGE && !coupled) return body;
    return coupled ? aim : camera;
  }

  /**
   * One tick's step from {@code yaw} toward {@code wanted}, capped at the
   * allowed rate and taken the shortest way round.
   */
  public static float turn(float yaw, float wanted, boolean back) {
    float step = back ? EfTurn.BACK_PER_TICK : EfTurn.TURN_PER_TICK;
    // Example: yaw 170, wanted -170 gives wrap(-340) = 20, within the 30 cap, so the result is
    // 190. The result is not wrapped.
    return yaw + Math.max(-step, Math.min(step, wrap(wanted - yaw)));
  }

  /**
   * The body's yaw after the head moved: kept within 75 degrees of the head,
   * and pulled a further 20% of the offset toward it once the offset exceeds
   * 50 degrees.
   */
  public static float bodyAfter(float body, float head) {
    // Example: head 100, body 0 gives an offset of 100, clamped to 75, so b = 25. Since 75 exceeds
    // 50, b rises by 15 to 40. With head 30 and body 0 the body stays at 0.
    float off = wrap(head - body);
    off = Math.max(-75f, Math.min(75f, off));
    float b = head - off;
    if (off * off > 50f * 50f) b += off * 0.2f;
    return b;
  }

  /**
   * The head's yaw: the camera when coupled or within the decoupled range of
   * the body, otherwise the given yaw.
   */
  public static float headYaw(float camera, float body, float yaw, boolean coupled) {
    if (coupled) return camera;
    // The comparison is inclusive, so an offset of exactly 51 still follows the camera.
    return Math.abs(wrap(camera - body)) <= EfTurn.DECOUPLED_RANGE ? camera : yaw;
  }

  /** Wraps an angle in degrees into [-180, 180). */
  static float wrap(float degrees) {
    // Java's % keeps the dividend's sign, so d starts in (-360, 360). For example, 190 becomes
    // -170, -190 becomes 170, and 180 becomes -180.
    float d = degrees % 360f;
    if (d >= 180f) d -= 360f;
    if (d < -180f) d += 360f;
    return d;
  }
}
