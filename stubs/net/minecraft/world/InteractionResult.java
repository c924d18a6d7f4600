/*
 * Stand-in for the host's net.minecraft.world.InteractionResult: how a use of an item or block ended, only the members the mod calls.
 */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}
