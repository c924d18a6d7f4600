/*
 * Forge living event recording a change in tie state on one spot of a body: whether it is now
 * tied, the cause, and the responsible entity if any. Values are stored exactly as passed.
 */
package dev.tomer.visceral.api;

import dev.tomer.visceral.tie.TieRules;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Posted when a body is tied or untied. */
public class TieEvent extends LivingEvent {
    /** What caused the change. */
    public enum Cause { TIED, UNTIED, CUT, BLAST, STRUGGLED, OTHER, SLIPPED }

    private final TieRules.Spot spot;
    private final boolean tied;
    private final Cause cause;
    /**
     * Null when no entity is responsible for the change.
     */
    @Nullable
    private final Entity by;

    public TieEvent(LivingEntity entity, TieRules.Spot spot, boolean tied,
                    Cause cause, @Nullable Entity by) {
        super(entity);
        this.spot = spot;
        this.tied = tied;
        this.cause = cause;
        this.by = by;
    }

    public TieRules.Spot getSpot() { return spot; }
    public boolean isTied() { return tied; }
    public Cause getCause() { return cause; }
    /** The entity responsible, or {@code null}. */
    @Nullable
    public Entity getBy() { return by; }
}
