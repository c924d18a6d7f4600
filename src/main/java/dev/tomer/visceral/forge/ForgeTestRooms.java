/*
 * Records the bounding boxes of passed game tests in a static list. When a batch is reported done,
 * it discards every non-player entity inside each box and empties the list. passed must be called
 * for a batch's rooms before that batch's batchDone.
 */
package dev.tomer.visceral.forge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Rooms of passed game tests, cleared of their entities once the batch
 * is done.
 *
 * <p>Players are left standing.
 */
public final class ForgeTestRooms {
    private static final List<AABB> PASSED = new ArrayList<>();

    private ForgeTestRooms() {
    }

    /** A room whose assertion held. */
    public static void passed(AABB room) {
        PASSED.add(room);
    }

    /** The batch is over: every non-player entity in a passed room is
     *  discarded. */
    public static void batchDone(ServerLevel level) {
        for (AABB room : PASSED) {
            // Matches every Entity subclass inside the box except players.
            level.getEntitiesOfClass(Entity.class, room, e -> !(e instanceof Player))
                    .forEach(e -> e.remove(Entity.RemovalReason.DISCARDED));
        }
        // Clearing lets the next batch start with no rooms, so a room is cleared again only if it
        // passes again.
        PASSED.clear();
    }
}
