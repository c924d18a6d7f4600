/*
 * Tracks, for each server player, which entity id that player is gripping, in a synchronized map
 * of Grip records keyed weakly by player. Claim and release messages set and clear entries, and
 * each change is sent to trackers as a HeroGripPacket, with -1 meaning no grip. Each tick, tick()
 * checks that SharedBodies still has this hero as the body's grabber. It then carries a non-player
 * body to the fist and records the fist's per-tick motion, which open, launch and hurl later use
 * to send the body off through HeroBowling. Every way out of a grip ends in stop(), which removes
 * the entry and tells trackers.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.DownedFalls;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.HeroGripPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

import org.joml.Vector3d;

public final class HeroGrip {
    /**
     * Compared squared against the fist's travel in one tick: a move of (3,0,4) has length 5 and
     * counts as motion, while a jump of (9,0,0) gives 81 > 64 and is treated as no motion at all.
     */
    private static final double TELEPORT = 8.0;
    /**
     * Hold length passed to Knockdowns.holdDown; it is re-sent at grip ages 0, 10, 20 and so on,
     * per HELD_DOWN_EVERY.
     */
    static final int HELD_DOWN = 40;
    static final int HELD_DOWN_EVERY = 10;

    /**
     * A null entity is accepted, since instanceof is false for it. Claiming the id already held
     * keeps the existing Grip, so its since stamp and settling progress survive. A new id replaces
     * the Grip with a fresh one stamped now. The packet is sent to trackers in both cases.
     */
    public static void onClaim(ServerPlayer hero, int id, @Nullable Entity e) {
        if (!HeroSerum.active(hero)) {
            return;
        }
        if (e instanceof Player other && !MobGrabs.mayGrabStanding(hero, other)) {
            return;
        }
        Grip held = GRIPS.get(hero);
        if (held == null || held.bodyId != id) {
            GRIPS.put(hero, new Grip(id, hero.level().getGameTime()));
        }
        VisceralNetwork.sendToTrackers(hero, new HeroGripPacket(hero.getId(), id));
    }

    public static void onRelease(ServerPlayer hero, int id) {
        Grip held = GRIPS.get(hero);
        // A release naming a different id than the current grip is ignored. unstick runs before
        // stop because heldBy finds the body through the GRIPS entry that stop removes.
        if (held != null && held.bodyId == id) {
            unstick(heldBy(hero));
            stop(hero);
        }
    }

    // frees a living, non-player body from its held placement
    private static void unstick(@Nullable LivingEntity held) {
        if (held != null && !(held instanceof Player) && held.isAlive()) {
            HeldPlace.unstick(held);
        }
    }

    // whether a non-player entity is currently held in place by a hero in its own level
    public static boolean places(Entity e) {
        // Iterating a synchronizedMap needs the map's own lock, so the loop runs inside it. The
        // first grip on this id in the same level decides the answer, and SharedBodies must agree
        // that this hero grabs it and that its living entity is this one.
        if (GRIPS.isEmpty() || e instanceof Player || !(e.level() instanceof ServerLevel level)) {
            return false;
        }
        synchronized (GRIPS) {
            for (var entry : GRIPS.entrySet()) {
                if (entry.getValue().bodyId == e.getId()
                        && entry.getKey() instanceof ServerPlayer hero && hero.level() == level) {
                    SharedBodies.Body b = SharedBodies.body(level, e.getId());
                    return b != null && b.grabber() == hero && b.living() == e;
                }
            }
            return false;
        }
    }

    public static void stop(ServerPlayer hero) {
        // No packet is sent for a hero who held nothing; remove returns null then.
        if (GRIPS.remove(hero) == null) {
            return;
        }
        VisceralNetwork.sendToTrackers(hero, new HeroGripPacket(hero.getId(), -1));
    }

    // tells one watcher which body the hero is gripping, if any
    static void tellTo(ServerPlayer watcher, ServerPlayer hero) {
        Grip g = GRIPS.get(hero);
        if (g != null) {
            VisceralNetwork.sendTo(watcher, new HeroGripPacket(hero.getId(), g.bodyId));
        }
    }

    /**
     * True as long as an entry exists, even after SharedBodies has lost the body; holdsBody also
     * checks the grabber.
     */
    public static boolean gripping(ServerPlayer hero) {
        return GRIPS.containsKey(hero);
    }

    // whether the gripped body is still grabbed by this hero
    static boolean holdsBody(ServerPlayer hero) {
        Grip g = GRIPS.isEmpty() ? null : GRIPS.get(hero);
        SharedBodies.Body b = g == null ? null : SharedBodies.body(hero.serverLevel(), g.bodyId);
        return b != null && b.grabber() == hero;
    }

    // the held body's entity id, or -1 with no grip at all
    public static int heldId(ServerPlayer hero) {
        Grip g = GRIPS.isEmpty() ? null : GRIPS.get(hero);
        return g == null ? -1 : g.bodyId;
    }

    /**
     * heldBy may return null here, and that null is passed on to HeroClub.length as is.
     */
    static double heldLength(ServerPlayer hero) {
        return HeroClub.length(heldBy(hero));
    }

    @Nullable
    public static LivingEntity heldBy(ServerPlayer hero) {
        // Can return null while a grip exists, when SharedBodies has no body for the id or the
        // body has no living entity.
        Grip g = GRIPS.isEmpty() ? null : GRIPS.get(hero);
        SharedBodies.Body b = g == null ? null : SharedBodies.body(hero.serverLevel(), g.bodyId);
        return b == null ? null : b.living();
    }

    // carries the held body along with the hand each tick
    static void tick(ServerPlayer hero) {
        // Each tick runs in order: validity, hands-free check, fist motion, placement of the body,
        // then the club swing.
        Grip g = GRIPS.isEmpty() ? null : GRIPS.get(hero);
        if (g == null) {
            return;
        }
        SharedBodies.Body b = SharedBodies.body(hero.serverLevel(), g.bodyId);
        // The body is gone or another player now grabs it, so the grip ends here.
        if (b == null || b.grabber() != hero) {
            stop(hero);
            return;
        }
        if (!HeroSerum.handsFree(hero)) {
            // The body is let go through SharedBodies, but the Grip entry is not removed on this
            // path.
            SharedBodies.release(hero, g.bodyId, hero.serverLevel().players());
            return;
        }
        Vec3 at = fistOf(hero);
        // how far the hand moved this tick; a jump past TELEPORT counts as no motion
        Vec3 by = g.fist == null ? Vec3.ZERO : at.subtract(g.fist);
        g.motion = by.lengthSqr() > TELEPORT * TELEPORT ? Vec3.ZERO : by;
        g.fist = at;
        LivingEntity held = b.living();
        if (held != null && !(held instanceof Player)) {
            // Point where the body's centre would sit on the fist: the fist's position lowered by
            // half the body's height.
            Vec3 hangs = new Vec3(at.x, at.y - held.getBbHeight() * 0.5, at.z);
            if (g.off == null) {
                // the body's offset from the hand when it was first taken
                g.off = held.position().subtract(hangs);
            }
            // the offset shrinks over a settling time that grows with its length
            long now = hero.level().getGameTime();
            // Elapsed ticks divided by the settle time in ticks gives the share of settling that
            // has passed; for example, 10 ticks into a 1.0 settle gives 10 / 20 = 0.5, and
            // grabLeft turns that share into the part of the offset still kept.
            double left = HeroMath.grabLeft((now - g.since) / (HeroMath.grabSettle(g.off.length()) * 20.0));
            Vec3 to = hangs.add(g.off.scale(left));
            HeldPlace.place(held, to, at);
            // Zeroing velocity and fall distance on every tick stops a carried body from drifting
            // or building up a fall.
            held.setDeltaMovement(Vec3.ZERO);
            held.resetFallDistance();
            DownedFalls.forget(held);
            Knockdowns.leashFromHere(held);
            // Runs only when the grip's age is a multiple of 10 and the body is downed.
            if ((now - g.since) % HELD_DOWN_EVERY == 0 && Knockdowns.isDowned(held)) {
                Knockdowns.holdDown(held, HELD_DOWN);
            }
        }
        // Called even when held is null or a player, so HeroClub receives whatever the body holds.
        HeroClub.swing(hero, g, held);
    }

    /**
     * Only acts while this hero is still the grabber; the living entity passed on may be null.
     */
    static void flown(ServerPlayer hero, double speed) {
        Grip g = GRIPS.isEmpty() ? null : GRIPS.get(hero);
        SharedBodies.Body b = g == null ? null : SharedBodies.body(hero.serverLevel(), g.bodyId);
        if (b == null || b.grabber() != hero) {
            return;
        }
        HeroClub.fly(hero, g, b.living(), speed);
    }

    /**
     * Same guard as flown, then hands off to HeroClub.burst with the possibly null living entity.
     */
    static void burst(ServerPlayer hero, double speed) {
        Grip g = GRIPS.isEmpty() ? null : GRIPS.get(hero);
        SharedBodies.Body b = g == null ? null : SharedBodies.body(hero.serverLevel(), g.bodyId);
        if (b == null || b.grabber() != hero) {
            return;
        }
        HeroClub.burst(hero, g, b.living(), speed);
    }

    // let go: drop the grip and send the body off with the hand's motion
    static void open(ServerPlayer hero) {
        // Order matters: unstick and release the body, clear the grip, and only then give a mob
        // the hand's last per-tick motion. hurtMarked makes the server send the new velocity to
        // clients.
        Grip g = GRIPS.get(hero);
        if (g == null) {
            return;
        }
        ServerLevel level = hero.serverLevel();
        SharedBodies.Body b = SharedBodies.body(level, g.bodyId);
        LivingEntity held = b == null ? null : b.living();
        unstick(held);
        SharedBodies.release(hero, g.bodyId, level.players());
        stop(hero);
        if (held instanceof Mob) {
            // carry the hand's travel into the fall; mobs only
            held.setDeltaMovement(g.motion);
            held.hurtMarked = true;
        }
        if (b != null) {
            // Shoot runs whenever the body record existed, starting from the fist when there is no
            // living entity. The per-tick motion is scaled by 20 into per-second units.
            HeroBowling.shoot(hero, g.bodyId, held, held != null ? held.position() : fistOf(hero),
                    g.motion.scale(20.0), 0);
        }
    }

    /**
     * The fist is computed from a point 0.9 above the feet, a straight-up axis, the look vector
     * and a right-handed flag.
     */
    static Vec3 fistOf(ServerPlayer hero) {
        // where the fist hangs, raised to look height on the main arm's side
        Vec3 look = hero.getViewVector(1.0F);
        var f = HeroMath.fist(
                new Vector3d(hero.getX(), hero.getY() + 0.9, hero.getZ()),
                new Vector3d(0, 1, 0),
                new Vector3d(look.x, look.y, look.z),
                hero.getMainArm() == HumanoidArm.RIGHT, 0);
        return new Vec3(f.x, f.y, f.z);
    }

    public static boolean launch(ServerPlayer hero, double claimed) {
        // Overload with a neutral claimed heft of 1.0.
        return launch(hero, claimed, 1.0);
    }

    // throws the held body along the look, with a charge and heft the client claims
    public static boolean launch(ServerPlayer hero, double claimed, double claimedHeft) {
        Grip g = GRIPS.get(hero);
        // Refused, with the grip kept, when there is no grip, the serum is inactive or the hands
        // are not free.
        if (g == null || !HeroSerum.active(hero) || !HeroSerum.handsFree(hero)) {
            return false;
        }
        ServerLevel level = hero.serverLevel();
        SharedBodies.Body b = SharedBodies.body(level, g.bodyId);
        if (b == null || b.grabber() != hero) {
            stop(hero);
            return false;
        }
        // the claimed charge is capped by how long the grip has been held, then paid for
        double charge = HeroSerum.payThrow(hero, HeroMath.allowedCharge(claimed, level.getGameTime() - g.since));
        // Speed is launchSpeed(charge, configured launch speed × throwFactor(size)), multiplied by
        // the heft HeroTitan derives from the claimed heft and the hero's size.
        double size = HeroSerum.size(hero);
        double heft = HeroTitan.heft(claimedHeft, size);
        double speed = HeroMath.launchSpeed(charge,
                (Double) VisceralConfig.setting((ForgeConfigSpec.ConfigValue) VisceralConfig.COMMON.heroLaunchSpeed)
                        * HeroTitan.throwFactor(size))
                * heft;

        Vec3 look = hero.getViewVector(1.0F);
        Vector3d way = HeroMath.launchDir(new Vector3d(look.x, look.y, look.z));
        Vec3 dir = new Vec3(way.x, way.y, way.z);
        // the push is added on top of the hero's own motion
        Vec3 moving = HeroSerum.motion(hero);
        Vector3d carried = new Vector3d(moving.x, moving.y, moving.z);
        Vector3d pushed = HeroMath.throwPush(carried, way, speed, 60.0);
        Vec3 push = new Vec3(pushed.x, pushed.y, pushed.z);
        // The full velocity is the carried motion plus the push; Knockdowns receives it divided by
        // 20, as per-tick movement.
        Vec3 total = moving.add(push);
        LivingEntity held = b.living();
        Vec3 fist = fistOf(hero);
        unstick(held);
        Vec3 from = held != null ? held.position() : fist;
        if (held != null) {
            Knockdowns.launch(held, HeroMath.downTicks(charge), total.scale(1 / 20.0));
        }
        HeroSerum.toWatchers(hero, new HeroFxPacket((byte) 4, g.bodyId,
                fist.x, fist.y, fist.z, (float) total.x, (float) total.y, (float) total.z,
                (float) charge));
        // The grip is cleared before SharedBodies marks the body thrown, and HeroBowling receives
        // the carried motion and the push separately.
        stop(hero);
        SharedBodies.thrown(hero, g.bodyId, level.players());
        HeroBowling.shoot(hero, g.bodyId, held, from, moving, push,
                HeroMath.launchRamp(heft),
                HeroMath.flightDrag(heft));
        // Louder with more charge and higher with more speed: charge 0.5 and speed 30 give volume
        // 1.3 and pitch 1.3.
        HeroSerum.sound(level, fist, "hero.whoosh", 0.8F + (float) charge, 0.8F + (float) (speed / 60.0));
        HeroBlast.thrown(hero, fist, dir, charge, held);
        return true;
    }

    // flings the held body with the given velocity; returns its id, or -1 when nothing is held
    static int hurl(ServerPlayer hero, Vec3 velocity, int downTicks) {
        // The velocity is taken in per-second units: Knockdowns receives it divided by 20, and
        // HeroBowling receives it unchanged. When the grip is missing or another player grabs the
        // body, -1 comes back and the grip is left in place.
        Grip g = GRIPS.get(hero);
        ServerLevel level = hero.serverLevel();
        SharedBodies.Body b = g == null ? null : SharedBodies.body(level, g.bodyId);
        if (b == null || b.grabber() != hero) {
            return -1;
        }
        LivingEntity held = b.living();
        unstick(held);
        Vec3 from = held != null ? held.position() : fistOf(hero);
        if (held != null) {
            Knockdowns.launch(held, downTicks, velocity.scale(1 / 20.0));
        }
        stop(hero);
        SharedBodies.thrown(hero, g.bodyId, level.players());
        HeroSerum.toWatchers(hero, new HeroFxPacket((byte) 8, g.bodyId,
                from.x, from.y, from.z,
                (float) velocity.x, (float) velocity.y, (float) velocity.z, 0.0F));
        HeroBowling.shoot(hero, g.bodyId, held, from, velocity, 0);
        return g.bodyId;
    }

    /**
     * Read-only getters for tests; their defaults match the starting values in Grip.
     */
    public static float testGround(ServerPlayer hero) {
        Grip g = GRIPS.get(hero);
        return g == null ? 0.0F : g.ground;
    }

    public static long testSwungAt(ServerPlayer hero) {
        Grip g = GRIPS.get(hero);
        return g == null ? -1000L : g.swungAt;
    }

    public static long testSlamAt(ServerPlayer hero) {
        Grip g = GRIPS.get(hero);
        return g == null ? -1000L : g.slamAt;
    }

    public static int testCombo(ServerPlayer hero) {
        Grip g = GRIPS.get(hero);
        return g == null ? 0 : g.combo;
    }

    @Nullable
    static Grip grip(ServerPlayer hero) {
        return GRIPS.isEmpty() ? null : GRIPS.get(hero);
    }

    public static Vec3 testBounced(ServerPlayer hero) {
        Grip g = GRIPS.get(hero);
        return g == null ? Vec3.ZERO : g.bounced;
    }

    static void clear() {
        GRIPS.clear();
    }

    /**
     * bodyId and since are fixed at claim. fist, motion and off are kept by tick, and the whole
     * record is handed to HeroClub and HeroBowling.
     */
    static final class Grip {
        final int bodyId;
        final long since;
        @Nullable
        Vec3 fist;
        Vec3 motion = Vec3.ZERO;
        @Nullable
        Vec3 look;
        double turn;
        @Nullable
        Vec3 lookWas;
        /**
         * -1000 ticks marks an event as long past for any time check that subtracts it from the
         * current tick.
         */
        long swungAt = -1000L;
        @Nullable
        Vec3 off;
        float ground;
        long groundAt = -1000L;
        long smashAt = -1000L;
        Vec3 bounced = Vec3.ZERO;
        long slamAt = -1000L;
        int combo;

        Grip(int bodyId, long since) {
            this.bodyId = bodyId;
            this.since = since;
        }
    }

    // weak keys, so a player who leaves does not keep a grip alive
    private static final Map<Player, Grip> GRIPS
            = Collections.synchronizedMap(EntityKeys.weakMap());

    private HeroGrip() {
    }
}
