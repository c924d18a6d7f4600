/*
 * Rebuilds joints on new body pairs while keeping their world pose, and cuts joints while keeping
 * body drives consistent. rehang chains rejoint, the break of the old joint, the add of the new
 * one and the retarget of the child's drive, so the old joint stays listed but broken.
 */
package dev.tomer.visceral.physics;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Moving joints between ragdoll bodies and cutting them. */
public final class RagdollSplit {
    private RagdollSplit() {}

    /**
     * A copy of {@code j} between {@code a} and {@code b}: anchored at the midpoint of
     * {@code j}'s world anchors, with {@code j}'s world frames, type and limits.
     */
    public static Joint rejoint(Joint j, RigidBody a, RigidBody b) {
        // Midpoint of both world anchors, so a joint whose anchors had drifted apart starts its
        // copy at their mean.
        Vector3d w = j.worldAnchorA(new Vector3d()).add(j.worldAnchorB(new Vector3d())).mul(0.5);
        Quaterniond worldA = new Quaterniond(j.a.rot).mul(j.frameA);
        Quaterniond worldB = new Quaterniond(j.b.rot).mul(j.frameB);
        // Each local frame is conj(new body rot)·old world frame, so the new joint measures the
        // same world frames from the new bodies.
        Joint out = new Joint(a, b,
            a.worldToLocal(w, new Vector3d()), b.worldToLocal(w, new Vector3d()),
            new Quaterniond(a.rot).conjugate().mul(worldA),
            new Quaterniond(b.rot).conjugate().mul(worldB));
        out.type = j.type;
        out.swingLimit = j.swingLimit;
        out.twistMin = j.twistMin; out.twistMax = j.twistMax;
        out.hingeMin = j.hingeMin; out.hingeMax = j.hingeMax;
        return out;
    }

    /**
     * Rebuild {@code old} between {@code parent} and {@code child}, add it to
     * {@code ragdoll}, break {@code old} and retarget the child's drive to the parent.
     *
     * @return the rebuilt joint, listed in {@code ragdoll}
     */
    public static Joint rehang(Ragdoll ragdoll, Joint old, RigidBody parent, RigidBody child) {
        Joint moved = rejoint(old, parent, child);
        old.broken = true;
        ragdoll.addJoint(moved);
        retarget(child, parent);
        return moved;
    }

    /**
     * Break a joint, and stop the drive of its second body when that drive followed
     * the first body.
     */
    public static void sever(Joint j) {
        j.broken = true;
        // A drive that follows any other body is left running.
        if (j.b.driveParent == j.a) {
            j.b.driveParent = null;
            j.b.driveStrength = 0;
        }
    }

    /**
     * Re-aim the motor driving {@code child} so it follows {@code parent} instead (the
     * orientation it holds relative to the new parent is kept). No-op when nothing
     * drives {@code child}.
     */
    public static void retarget(RigidBody child, RigidBody parent) {
        if (child.driveParent == null) return;
        child.driveParent = parent;
        // Sets driveRel to conj(parent.rot)·child.rot, the child's present rotation in the
        // parent's frame.
        child.driveRel.set(parent.rot).conjugate().mul(child.rot);
    }
}
