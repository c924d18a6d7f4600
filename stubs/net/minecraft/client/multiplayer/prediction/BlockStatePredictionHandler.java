/*
 * Stand-in for the host's net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler: only the members the mod calls.
 */
package net.minecraft.client.multiplayer.prediction;

public class BlockStatePredictionHandler {
}
