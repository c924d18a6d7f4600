/*
 * Per-entity draw state shared by every stage of one body's render: the entity, plus the render
 * mode, corpse and posed flag, which reset captures from RenderState or clears.
 */
package dev.tomer.visceral.client.draw;

import dev.tomer.visceral.client.Corpse;
import dev.tomer.visceral.client.RenderState;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Per-entity drawing state, reused across frames and reset each time the
 * entity's context is requested.
 */
public final class DrawContext {
    public final LivingEntity entity;

    /** The corpse being drawn in corpse mode, otherwise null. */
    @Nullable
    public Corpse corpse;

    /** The render mode captured at the last reset. */
    public RenderState.Mode mode = RenderState.Mode.NORMAL;

    /** True once this body's {@code setupAnim} has posed the model since the last reset. */
    public boolean posed;

    DrawContext(LivingEntity entity) {
        this.entity = entity;
    }

    void reset() {
        mode = RenderState.mode;
        // corpse is taken only in corpse mode, so a leftover RenderState.corpse never reaches a
        // normal draw.
        corpse = mode == RenderState.Mode.CORPSE ? RenderState.corpse : null;
        posed = false;
    }

    @Override
    public String toString() {
        return "DrawContext[" + entity + ", " + mode + (corpse != null ? ", corpse" : "") + "]";
    }
}
