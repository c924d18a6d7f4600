/*
 * Holds the short names of the mod's advancements and grants or checks them per player. Each name
 * becomes a namespaced id through Visceral.id and is looked up on the player's server. award
 * silently skips non-players, unknown advancements and ones already done.
 */
package dev.tomer.visceral;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Names of the mod's advancements and helpers to grant and query them.
 */
public final class VisceralAdvancements {
    public static final String SEARCH_BODY = "search_body";
    public static final String REVIVE = "bring_someone_back";
    public static final String HANG = "hang_em";
    public static final String CLEAN_CUT = "clean_cut";
    public static final String HEAVY_LIFTER = "heavy_lifter";

    private VisceralAdvancements() {}

    /**
     * Grants every remaining criterion of the named advancement to {@code who}, if it is a
     * server player and the advancement exists and isn't done yet.
     */
    public static void award(Entity who, String name) {
        // Non-player entities and players with no server attached are ignored.
        if (!(who instanceof ServerPlayer p) || p.server == null) return;
        AdvancementHolder a = p.server.getAdvancements().get(Visceral.id(name));
        if (a == null) return;
        AdvancementProgress progress = p.getAdvancements().getOrStartProgress(a);
        if (progress.isDone()) return;
        // Awarding every remaining criterion in turn completes the advancement, so a second award
        // call returns at the isDone check.
        for (String criterion : progress.getRemainingCriteria()) {
            p.getAdvancements().award(a, criterion);
        }
    }

    /** Whether {@code p} has completed the named advancement. */
    public static boolean has(ServerPlayer p, String name) {
        // Unlike award, this reads p.server without a null check, so the caller must pass a player
        // attached to a server.
        AdvancementHolder a = p.server.getAdvancements().get(Visceral.id(name));
        return a != null && p.getAdvancements().getOrStartProgress(a).isDone();
    }
}
