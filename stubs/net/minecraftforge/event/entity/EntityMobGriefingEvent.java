/*
 * Stand-in for the host's net.minecraftforge.event.entity.EntityMobGriefingEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

/** Its result answers whether the entity may grief: DEFAULT leaves the game rule. */
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) { super(entity); }

    @Override
    public boolean hasResult() { return true; }
}
