package dev.tomer.visceral.platform.event.entity;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity is added to a level, new or loaded from disk; canceling keeps it out. */
@Cancelable
public class EntityJoinLevelEvent extends EntityEvent
{
    private final Level level;
    private final boolean loadedFromDisk;

    /** An entity that is new to the level, not loaded from disk. */
    public EntityJoinLevelEvent(Entity entity, Level level)
    {
        this(entity, level, false);
    }

    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk)
    {
        super(entity);
        this.level = level;
        this.loadedFromDisk = loadedFromDisk;
    }

    public Level getLevel()
    {
        return level;
    }

    public boolean loadedFromDisk()
    {
        return loadedFromDisk;
    }
}
