/*
 * Carries one mount or dismount between two entities in a level, with isMounting true when getting
 * on and false when getting off. Every field is final and has no setter, so a listener can read
 * the pair and the level but can only affect the outcome by canceling.
 */
package dev.tomer.visceral.platform.event.entity;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** An entity gets on another, or off it; canceling keeps things as they were. */
@Cancelable
public class EntityMountEvent extends EntityEvent
{
    private final Entity entityMounting;
    private final Entity entityBeingMounted;
    private final Level level;
    private final boolean isMounting;

    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level level, boolean isMounting)
    {
        // The rider is passed up as the base entity, so getEntity and getEntityMounting return the
        // same object, and handlers that only read getEntity see the rider, never the entity being
        // ridden.
        super(entityMounting);
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting()
    {
        return entityMounting;
    }

    public Entity getEntityBeingMounted()
    {
        return entityBeingMounted;
    }

    public Level getLevel()
    {
        return level;
    }

    public boolean isMounting()
    {
        return isMounting;
    }
}
