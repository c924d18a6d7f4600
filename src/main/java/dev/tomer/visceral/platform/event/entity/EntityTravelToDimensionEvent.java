package dev.tomer.visceral.platform.event.entity;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity is about to change dimension; canceling keeps it where it is. */
@Cancelable
public class EntityTravelToDimensionEvent extends EntityEvent
{
    private final ResourceKey<Level> dimension;

    public EntityTravelToDimensionEvent(Entity entity, ResourceKey<Level> dimension)
    {
        super(entity);
        this.dimension = dimension;
    }
}
