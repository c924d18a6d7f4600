/*
 * Holds a built skeleton: its bones, the ragdoll they drive, and a map from each model part to the
 * rigid body it follows, with an offset. The lookup methods scan the bone list linearly and
 * compare by identity, so callers can go from a body, role or parent bone back to bones.
 */
package dev.tomer.visceral.client.skeleton;

import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

/**
 * The built skeleton: its bones, the ragdoll they drive, and the binding of each model part to a
 * rigid body.
 */
public final class Rig {

    public final PoseModel info;

    /**
     * A part attached to a rigid body. {@code rel} is its transform relative to that body.
     */
    public record Binding(RigidBody body, Matrix4f rel) {
    }

    public final Ragdoll ragdoll = new Ragdoll();
    public final List<Bone> bones = new ArrayList<>();
    /**
     * Keyed by identity, so two part keys that are equal but distinct objects get separate
     * bindings.
     */
    public final Map<Object, Binding> bindings = new IdentityHashMap<>();
    public Bone root;

    public Rig(PoseModel info) {
        this.info = info;
    }

    /**
     * Returns the first bone whose body is this exact instance, or null if no bone uses it.
     */
    @Nullable
    public Bone boneOf(RigidBody body) {
        for (Bone b : bones) {
            if (b.body == body) return b;
        }
        return null;
    }

    @Nullable
    public Bone firstWithRole(Bone.Role role) {
        for (Bone b : bones) {
            if (b.role == role) return b;
        }
        return null;
    }

    /**
     * Builds a new list on every call, in the order of bones, by scanning every bone for this
     * parent; an empty list means no children.
     */
    public List<Bone> childrenOf(Bone bone) {
        List<Bone> out = new ArrayList<>();
        for (Bone b : bones) {
            if (b.parent == bone) out.add(b);
        }
        return out;
    }
}
