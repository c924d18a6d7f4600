/*
 * Entity event whose hasResult override always returns true, marking it as an event that carries a
 * result for listeners to set.
 */
package dev.tomer.visceral.platform.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityMobGriefingEvent extends EntityEvent
{
    public EntityMobGriefingEvent(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean hasResult()
    {
        return true;
    }
}
