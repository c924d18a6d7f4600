/*
 * Server-side hero force attacks: beams, ground slams, comet strikes, claps, surges and flying
 * rams gather the living bodies near a point, hurt them and send them flying. Wide attacks queue a
 * Wave in the shared WAVES list, sorted nearest first, and move up to twelve bodies per call, so
 * waves() must run once per tick to finish them. forget and clear drop waves early. All damage
 * passes through hurt, which raises the blowing flag only for the length of the damage call. Every
 * throw goes through sendFlying or push, which try Knockdowns.fling and fall back to shove; STRUCK
 * spaces repeated ram strikes on one body.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.StrongHits;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Regs;
import dev.tomer.visceral.sync.SharedBodies;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Kinetic blasts, slams, shockwaves and rams dealt by the hero, and the hits they deal.
 */
public final class HeroBlast {
    // the game time each body was last struck
    private static final java.util.Map<Entity, Long> STRUCK =
            java.util.Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Least number of ticks between two strikes on one body, checked through mayStrike by
     * flownInto and by ram's spread to bystanders.
     */
    private static final int STRIKE_EVERY = 10;
    /**
     * Base length of a fling in ticks, plus two per unit of speed: a speed of 10 gives 40 + 20 =
     * 60 ticks.
     */
    private static final int PUSHED_TICKS = 40;
    /**
     * Used only by surge, for the mobs between the throw ring and the flinch ring.
     */
    private static final double FLINCH_JOLT = 4.0;
    private static final double FLINCH_SECONDS = 0.6;
    /**
     * Lift added before normalizing a ram direction: (1,0,0) becomes about (0.94,0.33,0).
     */
    private static final double RAM_UP = 0.35;
    /**
     * A slam hurts 0.4 + 0.6 × strength at its centre, so strength 1 gives 1.0, the same as a
     * comet wave.
     */
    private static final double SLAM_HURTS = 0.4;
    private static final double SLAM_HURTS_FULL = 0.6;
    private static final double RAM_WAVE = 0.6;
    /**
     * Share of the rammed body's damage dealt to each bystander caught by the ram's spread.
     */
    private static final float RAM_WAVE_HURTS = 0.3f;
    // how far effect packets are sent
    static final double FELT_RANGE = 96.0;
    private static final double CLAP_BACK = 1.0;
    // bodies moved per tick by each wave
    private static final int WAVE_BODIES = 12;
    /**
     * Running waves. A wave is added only when its first goOn still leaves bodies, and waves()
     * removes each one once it finishes.
     */
    private static final java.util.List<Wave> WAVES = new java.util.ArrayList<>();
    /**
     * hurt skips a boss while its invulnerableTime is above this value.
     */
    private static final int BOSS_BLINK = 10;
    // true while hurt() is dealing damage
    private static boolean blowing;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HeroBlast() {}

    /**
     * Pushes everything along the throw's beam away from it. With no radius only the effect
     * is sent.
     */
    public static void thrown(ServerPlayer hero, Vec3 from, Vec3 dir, double charge,
                              @Nullable Entity held) {
        // Radius grows with charge and with the hero's size. At zero or below nothing is pushed
        // and the method returns early.
        double radius = HeroMath.blastRadius(charge) * HeroTitan.reach(HeroSerum.size(hero));
        if (radius <= 0) {
            // Watchers still get the effect packet, so the throw is seen even when it moves
            // nothing.
            HeroSerum.toWatchers(hero, new HeroFxPacket((byte) 5,
                    hero.getId(), from.x, from.y, from.z,
                    (float) dir.x, (float) dir.y, (float) dir.z, (float) charge));
            return;
        }
        double length = HeroMath.blastLength(charge) * HeroTitan.reach(HeroSerum.size(hero));
        double top = HeroMath.blastSpeed(charge);
        ServerLevel level = hero.serverLevel();
        // A box from the beam's start to its end, grown by the radius. It is only a coarse filter,
        // and the falloff below decides the real push.
        AABB area = new AABB(from, from.add(dir.scale(length))).inflate(radius);
        // The held entity is excluded so the thing being thrown is not pushed by its own throw.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                x -> x != held && inReach(hero, x))) {
            Vec3 at = e.getBoundingBox().getCenter();
            // the nearest point on the beam
            double along = java.lang.Math.max(0, java.lang.Math.min(length,
                    at.subtract(from).dot(dir)));
            Vec3 nearest = from.add(dir.scale(along));
            // the reach around the beam shrinks along it
            double reach = java.lang.Math.max(1.5,
                    radius * (1.0 - 0.6 * along / java.lang.Math.max(1.0, length)));
            double d = at.distanceTo(from);
            // The larger of two falloffs: one spherical around the origin and one around the beam.
            // Bodies near the start and bodies along the beam both get pushed.
            double speed = java.lang.Math.max(HeroMath.pushSpeed(d, radius, top),
                    HeroMath.pushSpeed(at.distanceTo(nearest), reach, top));
            if (speed <= 0) continue;
            // away from the beam, and at least a little upwards
            Vec3 out = at.subtract(from);
            // Blends the outward direction with the beam direction. A body within 0.01 (squared
            // length 1e-4) of the origin takes the beam direction alone, which avoids normalizing
            // a zero vector.
            Vec3 way = (out.lengthSqr() < 1e-4 ? dir : out.normalize().add(dir)).normalize();
            // Raising y to at least 0.2 before normalizing keeps bodies from being driven into the
            // ground.
            way = new Vec3(way.x, java.lang.Math.max(way.y, 0.2), way.z).normalize();
            push(hero, e, way, speed);
        }
        // Louder and deeper with charge: charge 1 gives volume 3.5 and pitch 0.7.
        level.playSound(null, from.x, from.y, from.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.5f + (float) charge * 2.0f, 1.1f - 0.4f * (float) charge);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                SoundSource.PLAYERS, 1.0f + (float) charge * 2.0f, 0.6f);
        HeroSerum.toWatchers(hero, new HeroFxPacket((byte) 5,
                hero.getId(), from.x, from.y, from.z, (float) dir.x, (float) dir.y, (float) dir.z,
                (float) charge));
    }

    /**
     * A slam into the ground at {@code from}: a shockwave through the bodies around it,
     * sounds, effects and a crater.
     */
    public static void slam(ServerPlayer hero, Vec3 from, double strength, double force,
                            @Nullable Entity body) {
        // Delegates to the overload using the hero's own level.
        slam(hero, hero.serverLevel(), from, strength, force, body);
    }

    /** The same, in the given level. */
    static void slam(ServerPlayer hero, ServerLevel level, Vec3 from, double strength,
                     double force, @Nullable Entity body) {
        // Size multiplier. It widens the radius and the crater, but not the top speed.
        double big = HeroTitan.reach(HeroSerum.size(hero));
        // Strength 1 at size multiplier 1 gives radius 8 and top speed 22.
        double radius = (3.0 + 5.0 * strength) * big;
        double top = 8.0 + 14.0 * strength;
        AABB area = AABB.ofSize(from, radius * 2, radius * 2, radius * 2);
        java.util.List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, area,
                x -> x != body && inReach(hero, level, x));
        // Sorted nearest first so each Wave batch moves the closest bodies before those further
        // out.
        near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        Wave wave = new Wave(hero, level, from, null, radius, top, near,
                SLAM_HURTS + SLAM_HURTS_FULL * strength);
        // The first batch moves at once. Only a wave with bodies left is queued for later ticks.
        if (wave.goOn()) WAVES.add(wave);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.GENERIC_EXPLODE,
                SoundSource.PLAYERS, 1.5f, 0.55f);
        HeroSerum.sound(level, from, "hero.ram", 1.2f + (float) strength, 0.6f);
        HeroSerum.sound(level, from, "hero.crunch", 1.0f + (float) strength, 0.8f);
        // told chooses the recipients by whether this level is the hero's own.
        told(hero, level, from, new HeroFxPacket((byte) 3, hero.getId(),
                from.x, from.y, from.z, (float) force, 1.0f, 0.0f, (float) strength));
        // The crater centre comes from craterFrom rather than from the point itself, and its size
        // scales with strength and hero size.
        HeroBreak.crater(hero, level, HeroBreak.craterFrom(hero, level, from),
                HeroMath.slamCrater(strength) * big, force);
    }

    /**
     * Starts a shockwave at {@code at} that hurts and throws the bodies within
     * {@code radius}. Returns how many bodies it caught.
     */
    static int shock(ServerPlayer hero, ServerLevel level, Vec3 at, double radius, double top,
                     double hurts, @Nullable Entity body) {
        // No wall, so bodies are thrown outwards and up.
        return shock(hero, level, at, null, radius, top, hurts, body);
    }

    /**
     * With a {@code wall} normal only the bodies in front of the wall are caught, and they
     * are thrown away from it; {@code null} throws them outwards and up.
     */
    static int shock(ServerPlayer hero, ServerLevel level, Vec3 at, @Nullable Vec3 wall,
                     double radius, double top, double hurts, @Nullable Entity body) {
        // A zero or negative radius catches nothing and queues no wave.
        if (radius <= 0) return 0;
        // A near-zero wall vector counts as no wall, which avoids normalizing a zero vector.
        Vec3 n = wall == null || wall.lengthSqr() < 1e-8 ? null : wall.normalize();
        AABB area = AABB.ofSize(at, radius * 2, radius * 2, radius * 2);
        // With a wall, only bodies whose centre lies in front of it, measured from the shock
        // point, are gathered.
        java.util.List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, area,
                x -> x != body && inReach(hero, level, x)
                     && (n == null || HeroWall.inFront(
                         x.getBoundingBox().getCenter().subtract(at), n)));
        near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        Wave wave = new Wave(hero, level, at, n, radius, top, near, hurts);
        if (wave.goOn()) WAVES.add(wave);
        // Counts every body the box and filters caught, including those the falloff or mayTouch
        // later skip.
        return near.size();
    }

    /**
     * Sends the packet to the hero's watchers, or to those near {@code at} when the level is
     * not the hero's own.
     */
    private static void told(ServerPlayer hero, ServerLevel level, Vec3 at, HeroFxPacket packet) {
        // A reference comparison: watchers of the hero only exist in the hero's own level.
        if (level == hero.serverLevel()) {
            HeroSerum.toWatchers(hero, packet);
        } else {
            // In any other level, everyone within FELT_RANGE of the point gets the packet.
            VisceralNetwork.sendNear(level, at, FELT_RANGE, packet);
        }
    }

    /** A comet strike at {@code at}: a shockwave, sounds, effects and a crater. */
    static void comet(ServerPlayer hero, ServerLevel level, Vec3 at, double force,
                      @Nullable Entity body) {
        // Radius and crater scale with hero size; the push speed depends only on force.
        double big = HeroTitan.reach(HeroSerum.size(hero));
        double radius = HeroMath.cometRadius(force) * big;
        double top = HeroMath.cometPush(force);
        AABB area = AABB.ofSize(at, radius * 2, radius * 2, radius * 2);
        java.util.List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, area,
                x -> x != body && inReach(hero, level, x));
        near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        // Comet waves always hurt at full factor 1.0 at the centre.
        Wave wave = new Wave(hero, level, at, null, radius, top, near, 1.0);
        if (wave.goOn()) WAVES.add(wave);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 3.0f, 0.6f);
        HeroSerum.sound(level, at, "hero.comet", 3.0f + 2.0f * (float) force, 0.8f);
        HeroSerum.sound(level, at, "hero.thunder", 2.0f, 0.8f);
        HeroSerum.sound(level, at, "hero.crunch", 2.5f, 0.6f);
        told(hero, level, at, new HeroFxPacket((byte) 10, hero.getId(),
                at.x, at.y, at.z, 0, 1, 0, (float) force));
        // Unlike slam, the crater is centred on the strike point directly.
        HeroBreak.crater(hero, level, at, HeroMath.cometCrater(force) * big, force);
    }

    /**
     * A shockwave that hurts and throws up to {@link #WAVE_BODIES} bodies each tick, nearest
     * first, until all are done.
     */
    private static final class Wave {
        /**
         * Hero that owns the wave. waves() drops the wave once this player disconnects, and forget
         * matches on it.
         */
        final ServerPlayer hero;
        final ServerLevel level;
        final Vec3 at;
        /** Null throws outwards and up; otherwise the wall's normal. */
        @Nullable final Vec3 wall;
        final double radius;
        final double top;
        /**
         * Bodies gathered when the wave started, sorted nearest first. They are never re-gathered,
         * so goOn re-checks each one.
         */
        final java.util.List<LivingEntity> near;
        /** The damage at the centre, falling off with distance. */
        final double hurts;
        /**
         * Index of the first body not yet moved; it only grows, up to near.size().
         */
        int next;

        Wave(ServerPlayer hero, ServerLevel level, Vec3 at, @Nullable Vec3 wall,
             double radius, double top, java.util.List<LivingEntity> near, double hurts) {
            this.hero = hero;
            this.level = level;
            this.at = at;
            this.wall = wall;
            this.radius = radius;
            this.top = top;
            this.near = near;
            this.hurts = hurts;
        }

        /** Moves the next bodies; {@code true} while some are left. */
        boolean goOn() {
            // With 30 bodies, successive calls move 0–11, 12–23 and 24–29, and only the third
            // returns false.
            int end = java.lang.Math.min(near.size(), next + WAVE_BODIES);
            for (; next < end; next++) {
                LivingEntity e = near.get(next);
                if (wall != null) {
                    // thrown away from the wall
                    Vec3 out = e.getBoundingBox().getCenter().subtract(at);
                    double d = out.length();
                    // With a wall the distance is taken from the body's centre; without one it is
                    // taken from its feet position.
                    double v = HeroMath.pushSpeed(d, radius, top);
                    // inReach and mayTouch are checked again because a body may have died or been
                    // grabbed since the wave was gathered.
                    if (v > 0 && inReach(hero, level, e) && mayTouch(hero, e)) {
                        // Damage falls off from the centre through cometSplash, scaled by the
                        // wave's hurt factor.
                        hurt(hero, e, (float) (hurts * HeroMath.cometSplash(d, radius)));
                        sendFlying(hero, e, HeroWall.away(out, wall), v, 1);
                    }
                } else {
                    Vec3 out = e.position().subtract(at);
                    double d = out.length();
                    double v = HeroMath.pushSpeed(d, radius, top);
                    if (v <= 0 || !inReach(hero, level, e) || !mayTouch(hero, e)) continue;
                    // A body straight above or below the centre is thrown along +x, which avoids
                    // normalizing a zero vector.
                    Vec3 flat = out.horizontalDistanceSqr() < 1e-4
                            ? new Vec3(1, 0, 0) : new Vec3(out.x, 0, out.z).normalize();
                    hurt(hero, e, (float) (hurts * HeroMath.cometSplash(d, radius)));
                    // The 0.8 lift turns (1,0,0) into about (0.78,0.62,0). A chain of 1 is passed
                    // on to the bowling.
                    sendFlying(hero, e, flat.add(0, 0.8, 0).normalize(), v, 1);
                }
            }
            return next < near.size();
        }
    }

    /** Advances every running wave; drops finished ones and those of disconnected heroes. */
    static void waves() {
        if (!WAVES.isEmpty()) {
            // hasDisconnected is checked first, so a disconnected hero's wave is dropped without
            // moving. Otherwise the predicate itself moves the next batch, and the wave is dropped
            // when goOn reports none left.
            WAVES.removeIf(w -> w.hero.hasDisconnected() || !w.goOn());
        }
    }

    /** Drops every wave of this hero. */
    public static void forget(ServerPlayer hero) {
        // Matches by reference, so only waves started by this exact player object are dropped.
        WAVES.removeIf(w -> w.hero == hero);
    }

    /** Drops every wave. */
    static void clear() {
        WAVES.clear();
    }

    /** Whether a wave of this hero is still running. */
    public static boolean testWaves(ServerPlayer hero) {
        for (Wave w : WAVES) if (w.hero == hero) return true;
        return false;
    }

    /** A clap: a pressure wave along the look direction. */
    static void clap(ServerPlayer hero) {
        Vec3 look = hero.getViewVector(1);
        // A JOML copy of the look vector, the form clapSpeed takes.
        Vector3d along = new Vector3d(look.x, look.y, look.z);
        // one block behind the eyes
        Vec3 from = hero.getEyePosition().subtract(look.scale(1.0));
        ServerLevel level = hero.serverLevel();
        double big = HeroTitan.reach(HeroSerum.size(hero));
        // ofSize takes full side lengths, so the box reaches 14 × size each way from the start
        // point.
        double reach = 28 * big;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(from, reach, reach, reach), x -> inReach(hero, x))) {
            // distance measured in the hero's size
            Vec3 to = e.getBoundingBox().getCenter().subtract(from);
            // Offsets are divided by the size multiplier, so clapSpeed sees the same shape at any
            // size; a bigger hero's clap just reaches further.
            double v = HeroMath.clapSpeed(to.x / big, to.y / big, to.z / big, along);
            if (v <= 0 || !mayTouch(hero, e)) continue;
            // only what the hero can see
            if (!hero.hasLineOfSight(e)) continue;
            // Blends the outward direction with the look direction; a body at the start point
            // takes the look direction alone.
            Vec3 way = to.lengthSqr() < 1e-4 ? look : to.normalize().add(look).normalize();
            way = new Vec3(way.x, java.lang.Math.max(way.y, 0.2), way.z).normalize();
            // A fixed 2 damage, which hurt then scales by hero size.
            hurt(hero, e, 2.0f);
            sendFlying(hero, e, way, v, 1);
        }
        HeroSerum.sound(level, from, "hero.clap", 2.5f, 1.0f);
        HeroSerum.sound(level, from, "hero.crack", 1.5f, 1.2f);
        HeroSerum.sound(level, from, "hero.thunder", 0.8f, 1.3f);
        HeroSerum.fx(hero, (byte) 9, look, 1.0);
    }

    /**
     * Throws the bodies close around the hero, and makes the mobs further out flinch.
     */
    public static void surge(ServerPlayer hero) {
        Vec3 from = hero.position();
        ServerLevel level = hero.serverLevel();
        double big = HeroTitan.reach(HeroSerum.size(hero));
        // Bodies within 8 × size are thrown; mobs out to 16 × size only flinch.
        double throwTo = 8 * big;
        double flinchTo = 16 * big;
        // The box grows from the hero's bounding box, but distance is measured from feet
        // positions, so box corners beyond 16 are filtered by d.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                hero.getBoundingBox().inflate(flinchTo), x -> inReach(hero, x))) {
            Vec3 out = e.position().subtract(from);
            double d = out.length();
            Vec3 flat = out.horizontalDistanceSqr() < 1e-4 ? new Vec3(1, 0, 0)
                    : new Vec3(out.x, 0, out.z).normalize();
            if (d < throwTo) {
                // Throw speed falls from 22 at the hero to nothing at throwTo, with 0.7 lift added
                // to the flat direction.
                push(hero, e, flat.add(0, 0.7, 0).normalize(), HeroMath.pushSpeed(d, throwTo, 22.0));
            } else if (d < flinchTo && e instanceof Mob mob
                    && !Chemistry.boss(mob) && !Knockdowns.isDowned(mob)) {
                // Only non-boss mobs that are not downed flinch; the jolt carries no damage.
                HitInfo jolt = new HitInfo(e.getBoundingBox().getCenter(), flat, hero.getEyePosition(),
                        HitKind.PUSH, PartHint.NONE, 0, 0, 0f);
                StrongHits.flinch(mob, jolt, FLINCH_JOLT, FLINCH_SECONDS);
            }
        }
    }

    /**
     * The hero flying at {@code speed} rams the living things in its way this tick.
     */
    static void flownInto(ServerPlayer hero, double speed, Vec3 way) {
        // Sweeps the box along one tick of travel, taking speed as blocks per second: speed 20
        // covers one block.
        AABB box = hero.getBoundingBox().expandTowards(way.scale(speed / 20.0)).inflate(0.3);
        long now = hero.level().getGameTime();
        // mayStrike stamps the time before snatch is tried, so a snatched body is also barred from
        // a ram for STRIKE_EVERY ticks.
        for (LivingEntity e : hero.level().getEntitiesOfClass(LivingEntity.class, box,
                x -> inReach(hero, x))) {
            // a body the hero snatches is not rammed
            if (!mayTouch(hero, e) || HeroBowling.justLeft(hero, e)
                    || !mayStrike(e, now, STRIKE_EVERY)
                    || HeroMoves.snatch(hero, e, way.scale(speed / 20.0))) continue;
            // Each body is rammed at most once per STRIKE_EVERY ticks.
            ram(hero, e, way, speed);
        }
    }

    /** Rams a body directly, for tests. */
    public static void testRam(ServerPlayer hero, LivingEntity e, Vec3 way, double speed) {
        ram(hero, e, way, speed);
    }

    /** At most one strike per body every {@code every} ticks. */
    static boolean mayStrike(LivingEntity e, long now, int every) {
        // With every = 10 and a last strike at tick 100, tick 105 returns false and keeps 100,
        // while tick 110 stores 110 and returns true.
        Long last = STRUCK.get(e);
        if (last != null && now - last < every) return false;
        STRUCK.put(e, now);
        return true;
    }

    static boolean inReach(ServerPlayer hero, LivingEntity e) {
        // Uses the hero's own level for the grab lookup.
        return inReach(hero, hero.serverLevel(), e);
    }

    /** Alive, not the hero, not a spectator and not held by anyone, in the given level. */
    private static boolean inReach(ServerPlayer hero, ServerLevel level, LivingEntity e) {
        // The hero, dead bodies and spectators are always out of reach.
        if (e == hero || !e.isAlive() || e.isSpectator()) return false;
        // Looks up the grab state by entity id within the given level.
        SharedBodies.Body b = SharedBodies.body(level, e.getId());
        // bodies someone has grabbed are out of reach
        return b == null || b.grabber() == null;
    }

    /** Players only when the hero may grab them; everything else always. */
    static boolean mayTouch(ServerPlayer hero, LivingEntity e) {
        // Non-players always pass; players pass only when MobGrabs allows a standing grab.
        return !(e instanceof Player p) || MobGrabs.mayGrabStanding(hero, p);
    }

    /**
     * Takes the body off its mount and drops its passengers, except those the hero may not
     * touch. Bosses stay seated.
     */
    public static void unseat(ServerPlayer hero, LivingEntity e) {
        if (Chemistry.boss(e)) return;
        e.stopRiding();
        // Iterates over a copy because stopRiding changes the passenger list while it is being
        // walked.
        for (Entity c : java.util.List.copyOf(e.getPassengers())) {
            // Living passengers the hero may not touch stay seated; passengers that are not living
            // always dismount.
            if (c instanceof LivingEntity l && !mayTouch(hero, l)) continue;
            c.stopRiding();
        }
    }

    /**
     * Hits a body the hero flew into and throws it on; those close around the impact are
     * hurt and pushed as well.
     */
    private static void ram(ServerPlayer hero, LivingEntity e, Vec3 way, double speed) {
        // The rammed body is hurt before it is thrown.
        hurt(hero, e, HeroMath.strikeDamage(speed));
        ServerLevel level = hero.serverLevel();
        // where the line from the hero to the body enters the body
        Vec3 middle = e.getBoundingBox().getCenter();
        // If the line misses the box, the centre is used as the impact point.
        Vec3 at = e.getBoundingBox().clip(hero.getBoundingBox().getCenter(), middle).orElse(middle);
        double force = HeroMath.forceOf(speed);
        double thrown = HeroMath.ramLaunch(speed);
        HeroSerum.sound(level, at, "hero.ram", 1.0f + (float) force, 1.0f);
        HeroSerum.sound(level, at, "hero.thud", 1.2f, 0.7f);
        HeroSerum.sound(level, at, "hero.crack", 0.8f + (float) force, 1.2f);
        VisceralNetwork.sendNear(level, at, FELT_RANGE,
                new HeroFxPacket((byte) 28, hero.getId(), at.x, at.y, at.z,
                        (float) way.x, (float) way.y, (float) way.z, (float) force));
        // thrown on with a little lift
        sendFlying(hero, e, way.add(0, RAM_UP, 0).normalize(), thrown, 0);
        // the push rolls out to those close around the impact
        long now = level.getGameTime();
        // Bystanders within 3.5 × size of the impact share the ram.
        double ramReach = 3.5 * HeroTitan.reach(HeroSerum.size(hero));
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(at, ramReach * 2, ramReach * 2, ramReach * 2),
                x -> x != e && inReach(hero, x))) {
            Vec3 out = near.getBoundingBox().getCenter().subtract(at);
            // A bystander's push tops out at 60% of the rammed body's throw speed and falls off
            // with distance.
            double push = HeroMath.pushSpeed(out.length(), ramReach, thrown * 0.6);
            if (push <= 0 || !mayTouch(hero, near) || HeroBowling.justLeft(hero, near)
                    || !mayStrike(near, now, STRIKE_EVERY)) continue;
            // Bystanders take 30% of the rammed body's unscaled damage; hurt then scales it by
            // size.
            hurt(hero, near, HeroMath.strikeDamage(speed) * RAM_WAVE_HURTS);
            // A bystander at the impact point is thrown along the ram direction.
            Vec3 away = out.lengthSqr() < 1e-4 ? way : out.normalize().add(way).normalize();
            sendFlying(hero, near, away.add(0, RAM_UP, 0).normalize(), push, 1);
        }
    }

    /** Throws a body, living or dead, and hands it on to the bowling. */
    static void sendFlying(ServerPlayer hero, LivingEntity e, Vec3 way, double speed, int chain) {
        // a bigger hero throws faster
        speed = HeroTitan.flung(speed, HeroSerum.size(hero));
        // Unseating comes first so a mount or rider does not hold the body in place.
        unseat(hero, e);
        // A dead body skips Knockdowns and is handed to the bowling with no live entity reference.
        if (!e.isAlive()) {
            tellStruck(e, way, speed);
            HeroBowling.shoot(hero, e.getId(), null, e.position(), way.scale(speed), chain);
        } else if (hurl(hero, e, way, speed)) {
            // Only a living body that was actually flung goes to the bowling; a shoved one does
            // not.
            HeroBowling.shoot(hero, e.getId(), e, e.position(), way.scale(speed), chain);
        }
    }

    /** Hurts with the hero force damage type. */
    public static void hurt(ServerPlayer hero, LivingEntity e, float amount) {
        // Uses the HERO_FORCE damage type.
        hurt(hero, e, amount, Combat.HERO_FORCE);
    }

    /**
     * Hurts the body, scaled by the hero's size. Bosses take the configured boss damage, and
     * only once their invulnerable time is down to {@link #BOSS_BLINK}.
     */
    static void hurt(ServerPlayer hero, LivingEntity e, float amount, ResourceKey<DamageType> type) {
        boolean boss = Chemistry.boss(e);
        // Untouchable players take nothing. A boss takes nothing while its invulnerableTime is
        // above 10, so at most one hero hit lands per blink.
        if (!mayTouch(hero, e) || (boss && e.invulnerableTime > BOSS_BLINK)) return;
        DamageSource source = source(hero, type);
        // Size scaling is applied before the boss adjustment.
        amount *= (float) HeroTitan.damage(HeroSerum.size(hero));
        // The finally block resets the flag even if hurt throws, so it never stays raised.
        blowing = true;
        try {
            // Bosses take bossDamage of the scaled amount and the configured setting; others take
            // the scaled amount itself.
            e.hurt(source, boss ? HeroMath.bossDamage(amount,
                    VisceralConfig.setting(VisceralConfig.COMMON.heroBossDamage)) : amount);
        } finally {
            blowing = false;
        }
    }

    /** The hero force damage source. */
    static DamageSource force(ServerPlayer hero) {
        return source(hero, Combat.HERO_FORCE);
    }

    private static DamageSource source(ServerPlayer hero, ResourceKey<DamageType> type) {
        // A new DamageSource on every call, with the hero as its cause.
        return new DamageSource(Regs.holder(hero.level().registryAccess(),
                Registries.DAMAGE_TYPE, type), hero);
    }

    /** Whether hero damage is being dealt right now. */
    public static boolean blowing() { return blowing; }

    /** Sends an impact effect to those near {@code at}. */
    static void impact(ServerLevel level, Vec3 at, double force) {
        impact(level, at, force, 0);
    }

    /** The same, naming the body that took the impact; {@code 0} names none. */
    static void impact(ServerLevel level, Vec3 at, double force, int id) {
        // An id of 0 names no body.
        VisceralNetwork.sendNear(level, at, FELT_RANGE,
                new HeroFxPacket((byte) 7, id, at.x, at.y, at.z, 0, 0, 0, (float) force));
    }

    /**
     * Flings a body, or shoves it when it can't be flung. Returns whether it was flung.
     */
    static boolean hurl(ServerPlayer hero, LivingEntity e, Vec3 way, double speed) {
        // A player the hero may not grab is neither flung nor shoved. Returning false also keeps
        // sendFlying from bowling them.
        if (e instanceof Player p && !MobGrabs.mayGrabStanding(hero, p)) return false;
        Vec3 motion = way.scale(speed / 20.0);
        // The fling length grows with speed, as in push.
        int ticks = PUSHED_TICKS + (int) (speed * 2.0);
        // a downed body is launched from the ground
        boolean down = Knockdowns.isDowned(e);
        // A downed body is launched and counts as flung, whatever fling would have said.
        if (down) Knockdowns.launch(e, ticks, motion);
        if (down || Knockdowns.fling(e, ticks, motion)) {
            tellStruck(e, way, speed);
            return true;
        }
        // When fling refuses, the motion is added as a plain shove and the body is not bowled.
        shove(e, motion);
        return false;
    }

    /** Tells the body's trackers it was sent flying. */
    static void tellStruck(LivingEntity e, Vec3 way, double speed) {
        // Carries the velocity as way × speed, with the last value left at 0.
        VisceralNetwork.sendToTrackers(e, new HeroFxPacket((byte) 8,
                e.getId(), e.getX(), e.getY(), e.getZ(),
                (float) (way.x * speed), (float) (way.y * speed), (float) (way.z * speed), 0));
    }

    /** Pushes a body: flings it if it can be, otherwise shoves it. */
    private static void push(ServerPlayer hero, LivingEntity e, Vec3 way, double speed) {
        // A player the hero may not grab gets nothing: no packet and no motion.
        if (e instanceof Player p && !MobGrabs.mayGrabStanding(hero, p)) return;
        // push scales for hero size itself, because thrown and surge call it directly rather than
        // through sendFlying.
        speed = HeroTitan.flung(speed, HeroSerum.size(hero));
        Vec3 center = e.getBoundingBox().getCenter();
        HitInfo hit = new HitInfo(center, way, hero.getEyePosition(), HitKind.PUSH,
                PartHint.NONE, 0, 0, (float) speed);
        // The impact packet goes to trackers before the downed check, so even a downed body shows
        // the hit.
        VisceralNetwork.sendToTrackers(e, new ImpactPacket(e.getId(), hit, -1));
        // a downed body stays down
        if (Knockdowns.isDowned(e)) return;
        Vec3 motion = way.scale(speed / 20.0);
        // The fling length here uses the already size-scaled speed.
        if (Knockdowns.fling(e, PUSHED_TICKS + (int) (speed * 2.0), motion)) {
            VisceralNetwork.sendToTrackers(e, new HeroFxPacket((byte) 4,
                    e.getId(), e.getX(), e.getY(), e.getZ(),
                    (float) (way.x * speed), (float) (way.y * speed), (float) (way.z * speed), 0));
            return;
        }
        shove(e, motion);
    }

    /** Adds the motion to the body, less for big mobs. */
    private static void shove(LivingEntity e, Vec3 motion) {
        // Mobs are slowed by their size factor: 2 gives 0.5, and 0.5 is capped at 1. Non-mobs take
        // the full motion.
        double heavy = e instanceof Mob ? Math.min(1.0, 1.0 / Math.max(0.2, MobGrabs.sizeFactor(e))) : 1.0;
        // Only 90% of the motion is added, on top of the current velocity rather than in place of
        // it.
        e.setDeltaMovement(e.getDeltaMovement().add(motion.scale(0.90 * heavy)));
        // Marks the body so the server sends its new velocity to clients.
        e.hurtMarked = true;
    }
}
