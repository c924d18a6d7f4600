/*
 * Stand-in for the host's net.minecraft.sounds.SoundEvent: a sound by its id, only the members the mod calls.
 */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game's class, a sound here never has a fixed range, so getRange always gives 16, or
 * 16 times any volume above 1.
 */
public final class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }
    public float getRange(float volume) { return volume > 1.0F ? 16.0F * volume : 16.0F; }
    public ResourceLocation getLocation() { return location; }
    @Override public boolean equals(Object o) { return o instanceof SoundEvent s && s.location.equals(location); }
    @Override public int hashCode() { return location.hashCode(); }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
