/*
 * Lets a server player toggle a self-ragdoll. request is the entry point for a client's byte. If
 * the player is already limp, it stands them up after a minimum wait and only when not tethered.
 * Otherwise, for TOGGLE, it checks refusal, stops creative flight, knocks the player down through
 * Knockdowns.goLimp for LIMP_TICKS and records the start tick. limp() only counts a player who has
 * a record and is still downed, so a knockdown that ends elsewhere ends the limp even before
 * forget drops the record. moved hands the record over through EntityKeys.move.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;

import java.util.Collections;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Lets a player go limp on request: TOGGLE drops them into a knockdown
 *  when nothing rules it out, and TOGGLE or UP stands them up again after a
 *  short wait. */
public final class GoLimp {

    /** Request bytes: TOGGLE goes limp or gets up, UP only gets up. */
    public static final byte TOGGLE = 0;
    public static final byte UP = 1;

    /** Ticks a player must stay limp before UP stands them. */
    public static final int MOVE_UP_TICKS = 15;

    private GoLimp() {}

    /** Limp players and the tick their limp began. Weak-keyed: a despawn
     *  takes the entry with it. */
    private static final Map<Entity, Long> LIMP =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Is this body self-limp right now? Only while it is still downed. */
    public static boolean limp(Entity player) {
        // Both the record and a live knockdown are required. If the knockdown ends on its own,
        // this becomes false without the record being touched.
        return !LIMP.isEmpty() && LIMP.containsKey(player) && Knockdowns.isDowned(player);
    }

    /** The translation key for why the player may not go limp, or null when
     *  they may. */
    static String refusal(ServerPlayer p) {
        // Returns a translation key rather than text, so the client shows it in its own language.
        if (!VisceralConfig.setting(VisceralConfig.COMMON.selfRagdoll)) return "visceral.limp.off";
        boolean held = !p.isAlive() || p.isSpectator() || p.isPassenger()
                || p.isVehicle() || p.isSleeping() || p.isInWater()
                || p.isInLava() || p.isFallFlying() || Dying.isDying(p)
                || HeroSerum.surging(p) || Knockdowns.isDowned(p);
        // Being already downed is among the refusals, so TOGGLE cannot stack a limp onto another
        // knockdown.
        return held ? "visceral.limp.refused" : null;
    }

    /** A client's limp request, received. Returns true if the player went
     *  limp or got up. Getting up waits MOVE_UP_TICKS for UP or TOGGLE_TICKS
     *  for TOGGLE, and never happens while tethered. */
    public static boolean request(ServerPlayer p, byte what) {
        long now = p.level().getGameTime();
        Long since = LIMP.get(p);
        if (limp(p)) {
            // since is non-null here because limp() just found the player's key.
            long down = now - since;
            // TOGGLE needs 5 ticks and UP needs 15 before standing. A tether blocks getting up
            // whatever the wait.
            if (down < (what == UP ? MOVE_UP_TICKS : TOGGLE_TICKS) || Knockdowns.isTethered(p)) return false;
            LIMP.remove(p);
            Knockdowns.releasePlayer(p);
            return true;
        }
        if (what != TOGGLE) return false; // already standing — nothing to fold
        // Tell the player why, on the action bar.
        String no = refusal(p);
        if (no != null) {
            p.displayClientMessage(Component.translatable(no), true);
            return false;
        }
        // Creative flight is switched off and the abilities update is sent before the knockdown
        // starts.
        if (p.getAbilities().flying) {
            // Stop flying and sync the abilities to the client.
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        Knockdowns.goLimp(p, LIMP_TICKS);
        // The record is written after the knockdown, stamped with the tick the limp began.
        LIMP.put(p, now);
        return true;
    }

    /** Drops a player's limp record. */
    static void forget(Entity player) {
        if (!LIMP.isEmpty()) LIMP.remove(player);
    }

    static void moved(Entity from, Entity to) {
        EntityKeys.move(LIMP, from, to);
    }

    /** How long a limp lasts unless the player gets up: thirty minutes. */
    static final int LIMP_TICKS = 36000;

    /** Least limp time before TOGGLE gets the player up. */
    static final int TOGGLE_TICKS = 5;
}
