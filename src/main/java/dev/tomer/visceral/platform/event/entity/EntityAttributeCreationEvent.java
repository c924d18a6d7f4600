/*
 * Fired once at start-up so the mod can give each of its living entity types its attributes. Each
 * put goes straight to the sink the loader supplies.
 */
package dev.tomer.visceral.platform.event.entity;

import dev.tomer.visceral.platform.event.Event;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public class EntityAttributeCreationEvent extends Event
{
    private final BiConsumer<EntityType<? extends LivingEntity>, AttributeSupplier> sink;

    public EntityAttributeCreationEvent(BiConsumer<EntityType<? extends LivingEntity>, AttributeSupplier> sink)
    {
        this.sink = sink;
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map)
    {
        sink.accept(entity, map);
    }
}
