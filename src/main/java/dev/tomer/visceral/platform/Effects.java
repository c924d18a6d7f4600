/*
 * Turns the forms an effect arrives in into Holder<MobEffect> for calls that need one. It also
 * unwraps instances back to bare effects for comparisons.
 */
package dev.tomer.visceral.platform;

import dev.tomer.visceral.platform.registry.RegistryObject;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** Mob effects and the things that hold them. */
public final class Effects {

  private Effects() {}

  /** The holder of a registered effect. */
  public static Holder<MobEffect> ref(RegistryObject<MobEffect> effect) {
    return effect.holder();
  }

  /** An effect that is already a holder. */
  public static Holder<MobEffect> ref(Holder<MobEffect> effect) {
    return effect;
  }

  /** A bare vanilla effect object, wrapped as a holder of the built-in registry. */
  public static Holder<MobEffect> ref(MobEffect effect) {
    // Wrapping goes through BuiltInRegistries, so the holder refers to the effect's entry in the
    // built-in effect registry.
    return net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
  }

  /** The bare effect object of an instance, or null for none. */
  @Nullable
  public static MobEffect of(@Nullable MobEffectInstance instance) {
    return instance == null ? null : instance.getEffect().value();
  }

  /** Whether the instance is of this effect, compared by identity of the bare effect. */
  public static boolean is(@Nullable MobEffectInstance instance, MobEffect effect) {
    // Compares bare effects with ==, so an instance built from a holder matches the same effect
    // passed bare; a null instance is never a match.
    return instance != null && of(instance) == effect;
  }
}
