/*
 * Stand-in for the host's net.minecraft.client.DeltaTracker: only the members the mod calls.
 */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return 0; }
        public float getGameTimeDeltaTicks() { return 0; }
        public float getRealtimeDeltaTicks() { return 0; }
    };
    DeltaTracker ONE = new DeltaTracker() {
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return 1; }
        public float getGameTimeDeltaTicks() { return 1; }
        public float getRealtimeDeltaTicks() { return 1; }
    };

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
    float getGameTimeDeltaTicks();
    float getRealtimeDeltaTicks();
}
