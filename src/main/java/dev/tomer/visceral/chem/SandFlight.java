/*
 * Grants and ends a slow flight for sand players on the server. The flying speed from before the
 * grant is kept in persistent data under TAG, and that key's presence is the only record that a
 * grant is active. set(e, true) writes the key and turns on mayfly, and set(e, false) reads the
 * key, removes it and puts the speed back. The login, logout and respawn handlers call set(p,
 * false) to end grants left over. On login, a player who is still dispersed keeps the grant.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Slow flight granted to a sand player. The flying speed from before the grant
 * is stashed in the player's persistent data, so landing restores it.
 */
public final class SandFlight {

    /**
     * The key's presence marks an active grant, and its float value is the speed the player had
     * before the grant.
     */
    static final String TAG = "visceral_sand_fly";

    // A slow drift, below vanilla's default flying speed of 0.05.
    public static final float FLY_SPEED = 0.035F;

    private SandFlight() {}

    /** Take off or land. {@code on} only does anything the first time, so it never double-boosts the speed. */
    static void set(LivingEntity e, boolean on) {
        // Any entity that isn't a ServerPlayer, including every client-side player, is ignored.
        if (!(e instanceof ServerPlayer p)) return;
        var a = p.getAbilities();
        var d = p.getPersistentData();
        if (on) {
            // Already granted (a flight from another source, or a double call): leave it alone.
            if (d.contains(TAG) || a.mayfly) return;
            // Stash what was there so landing can restore it as it was.
            d.putFloat(TAG, a.getFlyingSpeed());
            // mayfly only allows flight; setting the flying speed makes every grant drift at the
            // same slow rate.
            a.mayfly = true;
            a.setFlyingSpeed(FLY_SPEED);
            // Sends the changed abilities to the client, so its flight matches the server's.
            p.onUpdateAbilities();
        } else {
            // Nothing was granted (never airborne, or already landed): leave it be.
            if (!d.contains(TAG)) return;
            float was = d.getFloat(TAG);
            // The key goes before the abilities change, so a second landing call finds no key and
            // returns early.
            d.remove(TAG);
            // Only stand flight down when it wasn't someone's real ability:
            // creative and spectator keep it.
            if (!p.isCreative() && !p.isSpectator()) {
                a.mayfly = false;
                a.flying = false;
            }
            // A stored speed of zero or less falls back to 0.05. For example, a stored 0.0 lands
            // at 0.05, and a stored 0.1 comes back as 0.1.
            a.setFlyingSpeed(was > 0f ? was : 0.05F);
            // Clears the fall distance built up while drifting, so landing doesn't count as a fall
            // from that height.
            p.fallDistance = 0f;
            p.onUpdateAbilities();
        }
    }

    /** Whether we're currently flying someone on sand's behalf. */
    public static boolean given(ServerPlayer p) {
        return p.getPersistentData().contains(TAG);
    }

    // A grant is re-checked when the player logs in, logs out or respawns.

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A player who is still dispersed keeps the grant.
        if (given(p) && !SandForm.dispersed(p)) set(p, false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Unlike login, logout always ends the grant, even for a dispersed player.
        if (given(p)) set(p, false);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Whatever we gave them died with them.
        if (given(p)) set(p, false);
    }
}
