/*
 * Stand-in for the host's net.minecraft.world.entity.TraceableEntity: only the members the mod calls.
 */
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface TraceableEntity {
    @Nullable Entity getOwner();
}
