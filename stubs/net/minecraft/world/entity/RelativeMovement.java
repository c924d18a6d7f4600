/*
 * Stand-in for the host's net.minecraft.world.entity.RelativeMovement: only the members the mod calls.
 */
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z, Y_ROT, X_ROT;
}
