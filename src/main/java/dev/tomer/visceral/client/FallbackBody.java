/*
 * builds a three-box ragdoll from a hitbox. split cuts the hitbox into torso, head and legs boxes,
 * with mass shares that sum to 1. build adds them to a Ragdoll and hangs head and legs off the
 * torso with limited joints. build treats the first piece as the torso, which split's order
 * guarantees.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** a simple three-piece body (torso, head, legs) split from a hitbox's size. */
final class FallbackBody {
  /**
   * floor on every half extent, so thin hitboxes still give solid boxes.
   */
  private static final double MIN_HALF = 0.05;

  /** one box of the body, placed relative to the body's center, with its share of the mass. */
  record Piece(String name, Vector3d center, Vector3d half, double massShare) {
  }

  private FallbackBody() {
  }

  static List<Piece> split(double sizeX, double height, double sizeZ, double yawDegrees) {
    List<Piece> out = new ArrayList<>(3);
    double h = height;
    double bottom = -h / 2;
    // tall bodies stack vertically. e.g. 0.6 by 1.8: the legs span -0.9 to -0.144, the torso
    // reaches 0.504 and the head 0.9, with no gaps.
    if (h >= 1.2 * Math.max(sizeX, sizeZ)) {
      out.add(piece("torso", 0, bottom + h * 0.60, 0, sizeX / 2, h * 0.18, sizeZ / 2, 0.50));
      out.add(piece("head", 0, bottom + h * 0.89, 0, sizeX * 0.35, h * 0.11, sizeZ * 0.35, 0.15));
      out.add(piece("legs", 0, bottom + h * 0.21, 0, sizeX * 0.40, h * 0.21, sizeZ * 0.40, 0.35));
      return out;
    }
    /* low, wide bodies are laid out along their facing */
    double yaw = Math.toRadians(yawDegrees);
    double fx = -Math.sin(yaw), fz = Math.cos(yaw); // minecraft forward
    // the dominant axis of the facing carries the length, and sign puts the head in front.
    boolean alongX = Math.abs(fx) > Math.abs(fz);
    double sign = alongX ? Math.signum(fx) : Math.signum(fz);
    double length = alongX ? sizeX : sizeZ;
    double across = alongX ? sizeZ : sizeX;
    // along the length, torso and legs share the back three quarters and the head takes the front
    // quarter. vertically the legs fill the lower 40% and the torso the rest.
    out.add(along("torso", alongX, sign, -length * 0.125, bottom + h * 0.70,
      length * 0.375, h * 0.30, across / 2, 0.55));
    out.add(along("head", alongX, sign, length * 0.375, bottom + h * 0.725,
      length * 0.125, h * 0.275, across * 0.35, 0.15));
    out.add(along("legs", alongX, sign, -length * 0.125, bottom + h * 0.20,
      length * 0.375, h * 0.20, across * 0.40, 0.30));
    return out;
  }

  private static Piece along(String name, boolean alongX, double sign, double a, double y, double halfA, double halfY, double halfC, double share) {
    // along Z, the length and across extents swap places.
    return alongX ? piece(name, sign * a, y, 0, halfA, halfY, halfC, share)
      : piece(name, 0, y, sign * a, halfC, halfY, halfA, share);
  }

  private static Piece piece(String name, double x, double y, double z, double hx, double hy, double hz, double share) {
    return new Piece(name, new Vector3d(x, y, z),
      new Vector3d(Math.max(MIN_HALF, hx), Math.max(MIN_HALF, hy), Math.max(MIN_HALF, hz)), share);
  }

  /** adds the pieces as bodies and joints each one to the first (the torso). returns the torso. */
  static RigidBody build(Ragdoll ragdoll, Vector3d center, List<Piece> pieces, double totalMass) {
    RigidBody torso = null;
    for (Piece p : pieces) {
      // each body weighs at least 1.
      RigidBody b = ragdoll.addBody(new Vector3d(p.half()), Math.max(1, totalMass * p.massShare()));
      b.pos.set(center).add(p.center());
      // an empty list returns null.
      if (torso == null) {
        torso = b;
        continue;
      }
      /* the seam is the midpoint of the two faces, not one body's center */
      Vector3d onTorso = torso.clampToBox(b.pos, new Vector3d());
      Vector3d onChild = b.clampToBox(onTorso, new Vector3d());
      // anchor lies midway between the torso point nearest the child and the child point nearest
      // that.
      Vector3d anchor = onTorso.add(onChild).mul(0.5);
      Vector3d anchorA = torso.worldToLocal(anchor, new Vector3d());
      Vector3d anchorB = b.worldToLocal(anchor, new Vector3d());
      /* joint axis: from the seam toward the child's center */
      Vector3d dir = new Vector3d(anchorB).negate();
      if (dir.lengthSquared() < 1e-9) dir.set(0, -1, 0);
      // the same frame is used on both sides, rotating x onto the seam-to-child direction.
      Quaterniond frame = new Quaterniond().rotationTo(new Vector3d(1, 0, 0), dir.normalize());
      Joint joint = new Joint(torso, b, anchorA, anchorB, frame, new Quaterniond(frame));
      joint.swingLimit = Math.toRadians(p.name().equals("head") ? 30 : 20);
      joint.twistMin = Math.toRadians(-12);
      joint.twistMax = Math.toRadians(12);
      ragdoll.addJoint(joint);
    }
    return torso;
  }
}
