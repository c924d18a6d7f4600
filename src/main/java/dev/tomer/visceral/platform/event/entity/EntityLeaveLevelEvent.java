package dev.tomer.visceral.platform.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity is removed from a level, or unloaded with its chunk. */
public class EntityLeaveLevelEvent extends EntityEvent
{
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level)
    {
        super(entity);
        this.level = level;
    }

    public Level getLevel()
    {
        return level;
    }
}
