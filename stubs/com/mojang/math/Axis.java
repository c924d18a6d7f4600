/*
 * Stand-in for the host's com.mojang.math.Axis: only the members the mod calls.
 */
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XN = r -> new Quaternionf().rotationX(-r);
    Axis XP = r -> new Quaternionf().rotationX(r);
    Axis YN = r -> new Quaternionf().rotationY(-r);
    Axis YP = r -> new Quaternionf().rotationY(r);
    Axis ZN = r -> new Quaternionf().rotationZ(-r);
    Axis ZP = r -> new Quaternionf().rotationZ(r);

    static Axis of(Vector3f axis) { return r -> new Quaternionf().rotationAxis(r, axis); }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
