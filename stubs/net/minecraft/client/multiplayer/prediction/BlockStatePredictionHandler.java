/*
 * Stand-in for the host's net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler: only the members the mod calls.
 */
package net.minecraft.client.multiplayer.prediction;

/** Counts nested block-change predictions; the stand-in keeps no predicted states. */
public class BlockStatePredictionHandler implements AutoCloseable {
    private int currentSequence;
    private boolean isPredicting;

    public BlockStatePredictionHandler startPredicting() {
        currentSequence++;
        isPredicting = true;
        return this;
    }

    public int currentSequence() { return currentSequence; }

    @Override
    public void close() { isPredicting = false; }
}
