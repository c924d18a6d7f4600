/*
 * Stand-in for the host's net.minecraft.client.resources.sounds.Sound: only the members the mod calls.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** One sound file a sound event may play. */
public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) { this.location = location; }

    public ResourceLocation getLocation() { return location; }
}
