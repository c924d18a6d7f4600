/*
 * Sends limp requests for the local player and asks to stand up again from movement keys. press
 * either sends LimpPacket 0 right away or, while DownBar reports limp and the own ragdoll is still
 * moving, stores a pending time that tick later sends once the ragdoll lands or MOST_WAIT seconds
 * pass. tick also tracks when limp began and whether all movement keys have been released since. A
 * movement press after that, once landed, sends LimpPacket 1, limited to one request per ASK_GAP.
 * landed and startMotion also provide pure calculations over ragdoll speed and starting velocity.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.net.LimpPacket;
import dev.tomer.visceral.physics.GiantRagdoll;
import dev.tomer.visceral.physics.RigidBody;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/// Your own limp, client side. The limp key asks the server to go limp (held back
/// until the ragdoll has landed, or a wait runs out); pressing movement keys after
/// letting them go asks to get back up.
final class ClientLimp {
    /// How long you must have been limp before movement asks to get up.
    static final double MOVE_UP_SECONDS = 0.75;
    /**
     * Minimum seconds between two get-up requests.
     */
    private static final double ASK_GAP = 0.5;

    /// Below this speed the ragdoll counts as landed.
    static final double STILL_ENOUGH = 1.5;
    /// Below this speed a ragdoll touching something counts as landed.
    static final double ROLLING = 4;
    /// Longest a held-back limp press waits for landing before it is sent anyway.
    static final double MOST_WAIT = 4;

    /**
     * Time limp was first seen by tick; -1 while not limp.
     */
    static private double since = -1;
    /**
     * Time of the last get-up request. Starting at -10 keeps the first request from being held
     * back by ASK_GAP.
     */
    static private double askedUp = -10;
    static private boolean keysLetUp;
    /**
     * Time of a deferred limp press; -1 when none is pending.
     */
    static private double upWaiting = -1;

    private ClientLimp() {
    }

    /// The limp key was pressed.
    static void press() {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) return;
        if (!ClientNet.serverHasMod()) {
            me.displayClientMessage(Component.translatable("visceral.limp.no_server"), true);
            return;
        }
        if (DownBar.limp() && !landed(me)) {
            upWaiting = RenderState.now();
            return;
        }
        // A press that goes through drops any pending one, so it is not sent a second time by
        // tick.
        upWaiting = -1;
        ClientNet.send(new LimpPacket((byte) 0));
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Leaving limp resets the timers, so the next limp starts fresh and a pending press is
        // dropped.
        if (mc.player == null || !DownBar.limp()) {
            since = -1;
            upWaiting = -1;
            return;
        }
        double now = RenderState.now();

        boolean landed = landed(mc.player);
        // Example: deferred at 10.0 while still tumbling; at 14.0 the wait equals MOST_WAIT, so it
        // is sent even if not landed.
        if (upWaiting >= 0 && (landed || now - upWaiting >= MOST_WAIT)) {
            upWaiting = -1;
            ClientNet.send(new LimpPacket((byte) 0));
        }

        // Keys held while a screen is open are not movement.
        boolean moving = mc.screen == null && moving(mc.options);
        // The first limp tick only records the start. Keys already held now leave keysLetUp false
        // until they are released.
        if (since < 0) {
            since = now;
            keysLetUp = !moving;
            return;
        }
        if (!moving) {
            keysLetUp = true;
            return;
        }
        // Keys that were already held when the limp began are not intent to stand.
        if (keysLetUp && landed && wantsUp(now - since, now - askedUp)) {
            askedUp = now;
            ClientNet.send(new LimpPacket((byte) 1));
        }
    }

    static boolean wantsUp(double limpFor, double sinceAsked) {
        return limpFor >= MOVE_UP_SECONDS && sinceAsked >= ASK_GAP;
    }

    private static boolean landed(LocalPlayer me) {
        Corpse c = RagdollManager.get().corpseOf(me);
        // No knocked-down ragdoll of our own: nothing to wait for.
        if (c == null || c.invalid || !c.knockdown) return true;
        double speed = 0;
        double mass = 0;
        boolean touching = false;
        Vector3d mean = new Vector3d();
        for (RigidBody b : c.ragdoll.bodies)
            if (!b.disabled) {
                // Sums mass times velocity. speed is then the centre-of-mass speed, so limbs
                // flailing in opposite directions count as slow. Disabled bodies are skipped; if
                // all are disabled, mass stays 0, speed 0, and the ragdoll counts as landed.
                mean.fma(b.mass, b.vel);
                mass += b.mass;
                touching |= b.touching;
            }
        if (mass > 0) speed = mean.length() / mass;
        return landed(c.settled, touching, speed, me.isInWater() || me.isInLava());
    }

    /**
     * Example: speed 3 while touching is landed (3 < 4). The same speed without touching is not (3
     * ≥ 1.5).
     */
    static boolean landed(boolean settled, boolean touching, double speed, boolean inWater) {
        return settled || inWater || speed < STILL_ENOUGH || touching && speed < ROLLING;
    }

    /// Largest per-tick move of a player that still counts as a step rather than a teleport.
    static final double TELEPORT_STEP = 4;
    /// Speed cap for the starting motion of a non-player body.
    static final double MOST_START = 12;
    /// Speed cap for the starting motion of a player body.
    static final double MOST_PLAYER_START = 30;

    static Vec3 startMotion(Vec3 delta, Vec3 moved, boolean player) {
        // Size 1 means the ragdoll's own scale.
        return startMotion(delta, moved, player, 1);
    }

    /// Starting velocity for a ragdoll from the entity's last per-tick motion,
    /// scaled by the ragdoll's time scale for its size.
    static Vec3 startMotion(Vec3 delta, Vec3 moved, boolean player, double size) {
        double t = GiantRagdoll.timeScale(size);
        Vec3 m = delta;
        // The teleport limit grows with t squared only when t is above 1; below that it stays at
        // TELEPORT_STEP.
        double teleport = TELEPORT_STEP * Math.max(1, t * t);
        // For players, the actual position change replaces delta when it is larger but not a
        // teleport.
        if (player && moved.lengthSqr() > delta.lengthSqr() && moved.lengthSqr() < teleport * teleport) m = moved;
        // Per-tick motion times 20 ticks per second gives per-second velocity.
        m = m.scale(20.0);
        double most = (player ? MOST_PLAYER_START : MOST_START) * t;
        // Example: a player at t = 1 who moved 2 per tick gets 40, capped to 30 in the same
        // direction.
        return m.lengthSqr() > most * most ? m.normalize().scale(most) : m;
    }

    /// forward/back/left/right/jump -- the movement keys only.
    private static boolean moving(Options o) {
        // Sneak is not counted, so crouching never asks to get up.
        if (o.keyUp.isDown() || o.keyDown.isDown() || o.keyLeft.isDown() || o.keyRight.isDown() || o.keyJump.isDown()) return true;
        return false;
    }
}
