/*
 * Static pass-throughs that unwrap a sound holder to its SoundEvent and read a sound event's
 * resource location.
 */
package dev.tomer.visceral.platform;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Sound references: unwrapping a holder and reading a sound's id.
 */
public final class SoundRefs {
  private SoundRefs() {}

  public static SoundEvent value(Holder<SoundEvent> sound) {
    return sound.value();
  }

  public static ResourceLocation id(SoundEvent sound) {
    return sound.getLocation();
  }
}
