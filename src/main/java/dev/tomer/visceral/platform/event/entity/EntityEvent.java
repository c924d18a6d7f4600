/*
 * The base of events about one entity. Size is posted where an entity takes a new size, and
 * carries the size and eye height that listeners may replace.
 */
package dev.tomer.visceral.platform.event.entity;

import dev.tomer.visceral.platform.event.Event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

public class EntityEvent extends Event
{
    private final Entity entity;

    public EntityEvent(Entity entity)
    {
        this.entity = entity;
    }

    public Entity getEntity()
    {
        return entity;
    }

    /** The entity's size is refreshed; the new size and eye height start as vanilla's. */
    public static class Size extends EntityEvent
    {
        private final Pose pose;
        private final EntityDimensions oldSize;
        private EntityDimensions newSize;
        private final float oldEyeHeight;
        private float newEyeHeight;

        public Size(Entity entity, Pose pose, EntityDimensions oldSize, EntityDimensions newSize, float oldEyeHeight, float newEyeHeight)
        {
            super(entity);
            this.pose = pose;
            this.oldSize = oldSize;
            this.newSize = newSize;
            this.oldEyeHeight = oldEyeHeight;
            this.newEyeHeight = newEyeHeight;
        }

        public EntityDimensions getNewSize()
        {
            return newSize;
        }

        /** With updateEyeHeight, the eye height becomes the new size's own. */
        public void setNewSize(EntityDimensions size, boolean updateEyeHeight)
        {
            this.newSize = size;
            if (updateEyeHeight)
            {
                this.newEyeHeight = size.eyeHeight();
            }
        }

        public float getNewEyeHeight()
        {
            return newEyeHeight;
        }

        public void setNewEyeHeight(float eyeHeight)
        {
            this.newEyeHeight = eyeHeight;
        }
    }
}
