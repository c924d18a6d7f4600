/*
 * Stand-in for the host's net.minecraft.world.entity.Pose: only the members the mod calls.
 */
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, LONG_JUMPING, DYING, CROAKING, USING_TONGUE, SITTING, ROARING, SNIFFING, EMERGING, DIGGING;
}
