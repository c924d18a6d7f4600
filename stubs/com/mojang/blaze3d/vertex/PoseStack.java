/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.PoseStack: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() { poseStack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) pose.normal.scale(-1.0F);
        } else {
            pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void mulPose(Quaternionf rotation) {
        Pose pose = last();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        Pose pose = last();
        pose.pose.mul(matrix);
        pose.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public void pushPose() { Pose top = last(); poseStack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal))); }
    public void popPose() { poseStack.removeLast(); }
    public Pose last() { return poseStack.getLast(); }
    public boolean clear() { return poseStack.size() == 1; }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Vector3f transformNormal(float x, float y, float z, Vector3f out) { return normal.transform(x, y, z, out).normalize(); }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
