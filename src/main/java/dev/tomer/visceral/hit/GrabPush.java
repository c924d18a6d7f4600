/*
 * Handles a player's request to push away an entity by id, with a per-player cooldown that starts
 * only when a push succeeds. onAsk takes one of three paths. A hero holding that id hands off to
 * HeroMoves. A standing living mob is shoved through MobGrabs. Anything else is looked up as a
 * shared body that this player grabs. The shove and shared-body paths both end in told, which
 * sends the effect packet and plays the throw sound. Only the shared-body path computes a
 * velocity, from the body's weight against the player's hand strength.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.hero.HeroGrip;
import dev.tomer.visceral.hero.HeroMoves;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.sound.VisceralSounds;
import dev.tomer.visceral.sync.SharedBodies;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Pushes away what a player holds: a hero's pinned body, a grabbed living mob,
 * or a shared body reached through {@link SharedBodies}.
 */
public final class GrabPush {
    /**
     * Game tick of each player's last successful push, wrapped with Collections.synchronizedMap so
     * single lookups and writes from different threads don't interleave.
     */
    private static final java.util.Map<net.minecraft.world.entity.player.Player, Long> LAST =
            java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    /** How long a pushed downed mob is held down, in ticks. */
    private static final int DOWN_TICKS = 40;

    private GrabPush() {
    }

    /**
     * Handles a push request for the given entity id; returns whether anything was pushed.
     * A successful push starts the cooldown.
     */
    public static boolean onAsk(ServerPlayer player, int id) {
        if (!SharedBodies.handsFree(player) || player.isSleeping()) return false;
        long now = player.level().getGameTime();
        // With PUSH_COOLDOWN 10, a push at tick 100 blocks asks through tick 109; if the game time
        // is below the stored tick, the check is skipped instead of blocking.
        Long last = LAST.get(player);
        // Push cooldown, so a push can't fire every tick.
        if (last != null && now >= last && now - last < GrabStrength.PUSH_COOLDOWN) return false;
        boolean went;
        if (HeroSerum.active(player) && HeroGrip.heldId(player) == id) {
            went = HeroMoves.push(player);                  // a hero's pinned body
        } else {
            // Since && binds tighter than ||, a failed shove, a downed mob or a non-living entity
            // all fall through to body; told always returns true, so it never undoes a successful
            // shove.
            Entity entity = player.level().getEntity(id);
            // A standing living mob is shoved directly; otherwise the id is tried as a shared body.
            went = entity instanceof LivingEntity living && !Knockdowns.isDowned(living)
                    && MobGrabs.shove(player, living) && told(player, id, net.minecraft.world.phys.Vec3.ZERO)
                    || body(player, id);
        }
        if (went) {
            LAST.put(player, now);
        }
        return went;
    }

    /** Sends the throw effect to the player and plays the throw sound. */
    private static boolean told(ServerPlayer player, int id, net.minecraft.world.phys.Vec3 v) {
        VisceralNetwork.sendTo(player, new HeroFxPacket((byte) 30, id,
                player.getX(), player.getY(), player.getZ(),
                (float) v.x, (float) v.y, (float) v.z, 0.0F));
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                VisceralSounds.get("grab.throw"), net.minecraft.sounds.SoundSource.PLAYERS,
                0.8F, 0.9F);
        return true;
    }

    private static boolean body(ServerPlayer player, int id) {
        SharedBodies.Body entry = SharedBodies.body(player.serverLevel(), id);
        // Only the player recorded as the grabber may push, and only while the body is within 8
        // blocks of the eye, compared squared against 64.
        if (entry == null || entry.grabber() != player) return false;
        if (entry.at().distanceToSqr(player.getEyePosition()) > 8.0 * 8.0) return false;
        // A player's body is only pushed where PvP is on and that player may be harmed.
        LivingEntity living = entry.living();
        if (living instanceof Player && (player.getServer() == null
                || !player.getServer().isPvpAllowed() || !player.canHarmPlayer((Player) living))) {
            return false;
        }
        // Push speed follows how the body's weight compares to the player's grip.
        double weight = living != null ? MobGrabs.weight(living) : weightOf(entry);
        // pushDir with standing false adds PUSH_LIFT to the look's rise; for example ratio 1 gives
        // launch 4 and push speed 8, while ratio 10 reaches the PUSH_MOST cap of 20.
        double speed = GrabStrength.pushSpeed(MobGrabs.handRatio(weight, player));
        net.minecraft.world.phys.Vec3 look = player.getViewVector(1.0F);
        double[] dir = GrabStrength.pushDir(look.x, look.y, look.z, false);
        // A downed non-player body is held down for another DOWN_TICKS as it is pushed.
        if (living != null && !(living instanceof Player)
                && Knockdowns.isDowned(living)) {
            Knockdowns.holdDown(living, DOWN_TICKS);
        }
        return told(player, id, new net.minecraft.world.phys.Vec3(dir[0] * speed, dir[1] * speed, dir[2] * speed));
    }

    /** Weight of a shared body from its recorded type and dead-mass size factor. */
    public static double weightOf(SharedBodies.Body entry) {
        // Without a record the weight is 0.7; an unknown type string gives 0.7 times the size
        // factor, otherwise detected weight times the override times size.
        if (entry.record == null) return 0.7;
        double size = dev.tomer.visceral.size.BodySize.deadMassFactor(entry.id);
        return net.minecraft.world.entity.EntityType.byString(entry.record.type).map(
                t -> MobGrabs.detectedWeight(t) * MobGrabs.weightOverride(t, false) * size).orElse(0.7 * size);
    }

    /** Test hook. */
    public static void testForget(ServerPlayer player) {
        // Clears the cooldown so the player's next ask is not blocked.
        LAST.remove(player);
    }
}
