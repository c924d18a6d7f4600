/*
 * Stand-in for the host's net.minecraft.client.player.Input: only the members the mod calls.
 */
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;
}
