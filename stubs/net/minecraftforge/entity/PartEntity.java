/*
 * Stand-in for the host's net.minecraftforge.entity.PartEntity: one part of a multipart entity, such
 * as a dragon's, that leads back to the whole.
 */
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() { return parent; }
}
