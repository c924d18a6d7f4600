/*
 * Forge player event for one eating act, carrying the server player, the mob eaten from (possibly
 * null), an amount, and whether the bite was whole; every value is fixed at construction.
 */
package dev.tomer.visceral.api;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * An iron carnivore ate from something. {@link #isWhole()} tells whether it was a whole bite.
 */
public class CarnivoreEatEvent extends PlayerEvent {
    @Nullable private final LivingEntity eaten;
    private final double volume;
    private final boolean whole;

    public CarnivoreEatEvent(ServerPlayer player, @Nullable LivingEntity eaten,
                             double volume, boolean whole) {
        super(player);
        this.eaten = eaten;
        this.volume = volume;
        this.whole = whole;
    }

    /**
     * The cast always succeeds because the constructor accepts only a ServerPlayer and hands it to
     * the superclass.
     */
    public ServerPlayer getPlayer() { return (ServerPlayer) getEntity(); }
    /** The mob eaten from, or {@code null}. */
    @Nullable public LivingEntity getEaten() { return eaten; }
    public double getVolume() { return volume; }
    public boolean isWhole() { return whole; }
}
