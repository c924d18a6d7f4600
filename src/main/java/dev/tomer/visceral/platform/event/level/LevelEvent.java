/*
 * A level is loaded or unloaded, on either side.
 */
package dev.tomer.visceral.platform.event.level;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.world.level.LevelAccessor;

/**
 * Holds a LevelAccessor, which can be a client level or a server level. Load and Unload add
 * nothing, so listeners tell them apart by type alone.
 */
public class LevelEvent extends Event
{
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level)
    {
        this.level = level;
    }

    public LevelAccessor getLevel()
    {
        return level;
    }

    public static class Load extends LevelEvent
    {
        public Load(LevelAccessor level)
        {
            super(level);
        }
    }

    public static class Unload extends LevelEvent
    {
        public Unload(LevelAccessor level)
        {
            super(level);
        }
    }
}
