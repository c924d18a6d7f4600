/*
 * Reads explosion data for common code. The damage source comes through a cast to a mixin
 * accessor, which needs that accessor to be applied to Explosion.
 */
package dev.tomer.visceral.platform;

import javax.annotation.Nullable;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

/** Reads of an explosion's data. */
public final class Explosions {
  private Explosions() {}

  public static Vec3 center(Explosion explosion) {
    return explosion.center();
  }

  @Nullable
  public static net.minecraft.world.entity.Entity exploder(Explosion explosion) {
    return explosion.getDirectSourceEntity();
  }

  public static net.minecraft.world.damagesource.DamageSource damageSource(Explosion explosion) {
    return ((dev.tomer.visceral.mixin.ExplosionAccessor) explosion).visceral$damageSource();
  }

  public static boolean ignores(net.minecraft.world.entity.Entity entity, Explosion explosion) {
    return entity.ignoreExplosion(explosion);
  }

  /** An explosion knockback value scaled down by the entity's explosion knockback resistance. */
  public static double knockback(net.minecraft.world.entity.LivingEntity entity, double base) {
    // The resistance is subtracted from 1 as a fraction: base 2.0 with resistance 0.25 gives 1.5,
    // and resistance 1 gives 0.
    return base * (1.0 - entity.getAttributeValue(
        net.minecraft.world.entity.ai.attributes.Attributes.EXPLOSION_KNOCKBACK_RESISTANCE));
  }
}
