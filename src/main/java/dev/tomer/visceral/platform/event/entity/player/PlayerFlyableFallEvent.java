/*
 * Holds the distance and multiplier for a landing by a player who may fly, both starting as the
 * caller's values and overwritable by any listener. Unlike LivingFallEvent it is not cancelable,
 * so changing these two numbers is the only lever.
 */
package dev.tomer.visceral.platform.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** A player who may fly lands; listeners may change the distance and the multiplier. */
public class PlayerFlyableFallEvent extends PlayerEvent
{
    private float distance;
    private float multiplier;

    public PlayerFlyableFallEvent(Player player, float distance, float multiplier)
    {
        super(player);
        this.distance = distance;
        this.multiplier = multiplier;
    }

    public float getDistance()
    {
        return distance;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public float getMultiplier()
    {
        return multiplier;
    }

    public void setMultiplier(float multiplier)
    {
        this.multiplier = multiplier;
    }
}
