/*
 * Stand-in for the host's net.minecraft.core.particles.BlockParticleOption: a particle showing a block.
 */
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
    @Override public ParticleType<BlockParticleOption> getType() { return type; }
    public BlockState getState() { return state; }
}
