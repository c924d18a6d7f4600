/*
 * Tells whether a player counts as prone, either through the Knockdowns crawling check or through
 * the swimming pose held out of any fluid and while not riding.
 */
package dev.tomer.visceral.hit;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Whether a player is lying down.
 */
public final class Prone {

    /**
     * Not instantiable; both checks are static.
     */
    private Prone() {
    }

    /**
     * Whether {@code entity} is a player that is crawling or lying down.
     *
     * @param entity the body hit
     * @return whether it is prone
     */
    public static boolean lying(final Entity entity) {
        // Anything other than a player is never prone; the crawling check is asked first, and lava
        // counts as fluid along with water.
        return entity instanceof final Player player
                && (Knockdowns.crawlingPlayer(player)
                        || lying(player.getPose(), player.isInWater() || player.isInLava(), player.isPassenger()));
    }

    /**
     * Whether a pose reads as lying down: the swimming pose, out of any fluid and not riding.
     *
     * @param pose the pose read this tick
     * @param inFluid whether the player is in water or lava
     * @param riding whether something is carrying the player
     * @return whether the player is lying down
     */
    public static boolean lying(final Pose pose, final boolean inFluid, final boolean riding) {
        // On land the swimming pose is the crawl pose; in water or lava it means real swimming,
        // and a passenger's pose is not its own.
        return pose == Pose.SWIMMING && !inFluid && !riding;
    }
}
