package dev.tomer.visceral.api.grab;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Lets visceral's hand take hold of another mod's objects. Implement this and
 * {@link VisceralGrab#register register} it. An object that is not a
 * {@code GrabProvider} but carries the same method shapes is also accepted and
 * called through reflection.
 */
public interface GrabProvider {

    /**
     * Closest point a ray hits on a foreign object, or {@code null}.
     *
     * @return length {@link VisceralGrab#PICK_SIZE}: the id at
     *         {@link VisceralGrab#PICK_ID}, the hit point at
     *         {@link VisceralGrab#PICK_HIT}, the surface normal at
     *         {@link VisceralGrab#PICK_NORMAL} and the mass at
     *         {@link VisceralGrab#PICK_MASS}
     */
    @Nullable
    double[] pick(Vec3 eye, Vec3 look, double reach);

    /** Whether the object with this id may be taken hold of at the gripped point. */
    boolean grab(long id, Vec3 grippedPoint);

    /** Pull the gripped point of a held object with the given stiffness. */
    void grip(long id, Vec3 from, Vec3 to, double stiffness);

    /** Where the gripped point of a held object is at the given partial tick, or {@code null}. */
    @Nullable
    Vec3 gripPoint(long id, float partialTick);

    /** Let the held object go, carrying the held point at {@code velocity}. */
    void release(long id, Vec3 velocity);
}
