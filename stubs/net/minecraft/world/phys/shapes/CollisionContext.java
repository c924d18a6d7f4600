/*
 * Stand-in for the host's net.minecraft.world.phys.shapes.CollisionContext: who a collision is worked out for, only the members the mod calls.
 */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() {}; }
    static CollisionContext of(Entity entity) { return new CollisionContext() {}; }
}
