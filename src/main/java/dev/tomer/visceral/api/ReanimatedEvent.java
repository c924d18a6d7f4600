/*
 * Forge living event for a mob that has risen, carrying its reanimation mark and whether a player
 * raised it. The raiser's UUID is read from the mark rather than stored separately.
 */
package dev.tomer.visceral.api;

import dev.tomer.visceral.chem.ReanimatedMark;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Fired when a mob is reanimated. */
public class ReanimatedEvent extends LivingEvent {
    private final ReanimatedMark mark;
    private final boolean fromPlayer;

    public ReanimatedEvent(Mob risen, ReanimatedMark mark, boolean fromPlayer) {
        super(risen);
        this.mark = mark;
        this.fromPlayer = fromPlayer;
    }

    /**
     * The cast always holds because the constructor accepts only a Mob.
     */
    public Mob getRisen() { return (Mob) super.getEntity(); }
    /** The full reanimation mark. */
    public ReanimatedMark getMark() { return mark; }
    /** Whether a player raised it. */
    public boolean isFromPlayer() { return fromPlayer; }
    /** The raiser's UUID, if any. */
    @Nullable public java.util.UUID getRaisedBy() { return mark.by(); }
}
