/*
 * Stand-in for the host's net.minecraft.client.sounds.WeighedSoundEvents: only the members the mod calls.
 */
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.client.resources.sounds.Sound;

/** The sound files one sound event picks among. */
public class WeighedSoundEvents {
    private final List<Sound> list;

    public WeighedSoundEvents(List<Sound> list) { this.list = list; }

    public Sound getSound() { return list.isEmpty() ? null : list.get(0); }
}
