/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.press.PressingBehaviour: only the
 * members the mod calls. A press's working cycle: start sets it running in a mode, and Create counts
 * runningTicks up through the cycle, the head reaching the bottom at tick 120 and back at 240.
 */
package com.simibubi.create.content.kinetics.press;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PressingBehaviour {
    /** The press the behaviour belongs to, as the behaviour asks it. */
    public interface PressingBehaviourSpecifics {
        float getKineticSpeed();
    }

    /** Where the pressed thing lies, and how far down the head goes for it, in blocks. */
    public enum Mode {
        WORLD(1f), BELT(1f);

        public final float headOffset;

        Mode(float headOffset) { this.headOffset = headOffset; }
    }

    public final PressingBehaviourSpecifics specifics;
    private final BlockEntity blockEntity;
    public Mode mode = Mode.WORLD;
    public boolean running;
    public int runningTicks;

    public PressingBehaviour(BlockEntity blockEntity, PressingBehaviourSpecifics specifics) {
        this.blockEntity = blockEntity;
        this.specifics = specifics;
    }

    public Level getWorld() { return blockEntity.getLevel(); }

    public BlockPos getPos() { return blockEntity.getBlockPos(); }

    public void start(Mode mode) {
        this.mode = mode;
        running = true;
        runningTicks = 0;
    }

    /** How far the head is down, from 0 at rest to 1 at the bottom of the cycle. */
    public float getRenderedHeadOffset(float partialTicks) {
        if (!running) return 0f;
        float ticks = runningTicks + partialTicks;
        return Math.max(0f, Math.min(ticks, 240f - ticks) / 120f);
    }
}
