/*
 * Creates ClipContext objects for ray traces, using an entity-aware collision context when an
 * entity is given and the empty one otherwise.
 */
package dev.tomer.visceral.platform;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Builds {@link ClipContext}s for ray traces, with or without an entity.
 */
public final class Rays {

    private Rays() {}

    /** A trace with an empty collision context. */
    public static ClipContext noEntity(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid) {
        // The empty context carries no entity, so entity-dependent collision shapes are judged
        // without one.
        return new ClipContext(from, to, block, fluid, CollisionContext.empty());
    }

    /** A trace for the entity, or {@link #noEntity} when there is none. */
    @SuppressWarnings("deprecation")
    public static ClipContext of(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, @Nullable Entity entity) {
        // A null entity, such as for a trace that starts from a block, takes the empty-context
        // path.
        return entity == null ? noEntity(from, to, block, fluid) : new ClipContext(from, to, block, fluid, entity);
    }
}
