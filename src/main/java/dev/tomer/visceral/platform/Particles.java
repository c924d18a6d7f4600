/*
 * Particle options and sends, built in one place so the common code names them the same way
 * whatever the game version's particle constructors are.
 */
package dev.tomer.visceral.platform;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Coloured dust and potion-effect particles, and particles sent to one player. */
public final class Particles {
  private Particles() {}

  /** Dust of the colour (each channel 0..1), at this scale. */
  public static DustParticleOptions dust(Vector3f rgb, float scale) {
    return new DustParticleOptions(rgb, scale);
  }

  /** The swirl of a potion effect, in this colour. */
  public static ParticleOptions effect(float r, float g, float b) {
    return ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, r, g, b);
  }

  /** Adds one still effect swirl of the colour at the point, on this side. */
  public static void addEffect(Level level, double x, double y, double z, double r, double g, double b) {
    level.addParticle(effect((float) r, (float) g, (float) b), x, y, z, 0, 0, 0);
  }

  /** Sends {@code count} particles spread by dx, dy, dz around the point to this one player. */
  public static void sendTo(ServerLevel level, ServerPlayer player, ParticleOptions type, double x, double y, double z,
                            int count, double dx, double dy, double dz, double speed) {
    level.sendParticles(player, type, false, x, y, z, count, dx, dy, dz, speed);
  }
}
