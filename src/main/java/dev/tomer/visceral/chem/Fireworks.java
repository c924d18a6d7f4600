/*
 * Runs rockets lit on living bodies or on corpses, each kept as an entry in one shared list that
 * is always locked before use. start and startCorpse add an entry, first dropping any older entry
 * for the same body, and play the fizz. On each server tick every entry moves through fizz, launch
 * and climb, and its position is worked out again. Once the lock is released, the rockets whose
 * time is up burst. A burst finishes the living body, runs blast with linear falloff around the
 * rocket, and sends effect packets and a sound. Server stop empties the list.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.ChemFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Rays;
import dev.tomer.visceral.platform.Regs;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.sound.ServerSounds;
import dev.tomer.visceral.sync.SharedBodies;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A fireworks rocket lit inside a body.
 *
 * <p>The rocket fizzes for {@value #FIZZ_TICKS} ticks, climbs for
 * {@value #FLIGHT_TICKS} ticks, and bursts: {@link #BLAST_DAMAGE} at the
 * centre, falling off to nothing at {@link #BLAST_RADIUS}, throwing whatever
 * it catches.</p>
 *
 * <p>A living non-boss body is knocked down for the whole flight and lifted
 * while the rocket climbs; a corpse rocket climbs from where it was lit until
 * a block stops it.</p>
 */
public final class Fireworks {

    private Fireworks() {}

    /** Ticks spent fizzing before the rocket launches. */
    public static final int FIZZ_TICKS = 16;

    /** Ticks the rocket climbs before it bursts. */
    public static final int FLIGHT_TICKS = 40;

    /** Radius of the burst; damage falls to nothing at its rim. */
    public static final double BLAST_RADIUS = 6.5;

    /** Peak blast damage at the centre. */
    public static final float BLAST_DAMAGE = 14.0f;

    /** Throw speed, in blocks per second, at the centre of the burst. */
    static final double BLAST_THROW = 13.0;

    /** Knockdown ticks past the burst. */
    private static final int DOWN_PAST = 30;

    // ==================================================================== //
    //  Active rockets                                                      //
    // ==================================================================== //

    /** One rocket in flight. The target is held by weak reference. */
    private static final class Flight {
        /** Follows the body when it changes dimension. */
        ServerLevel level;
        /**
         * Entity id of the body. For a corpse rocket it is the only link to the body: litCorpse,
         * startCorpse's replacement and the SharedBodies lookup in where all match on it, and
         * blast skips this id.
         */
        final int id;
        /** Null for a corpse rocket. */
        @Nullable
        final WeakReference<LivingEntity> living;
        /**
         * Kept as a UUID and turned back into a player only at burst time. If that player is not
         * in the level by then, the blast acts as if nobody lit the rocket.
         */
        @Nullable final UUID by;
        /**
         * Game time at lighting. Every stage is timed as the current level's game time minus this
         * value.
         */
        final long start;
        /** Where the rocket was when the fuse lit — the climb starts here. */
        final Vec3 from;
        /** Where the rocket is now, updated every tick ({@link #where}). */
        Vec3 at;
        /**
         * Boss rockets fizz and burst but never launch, rise or knock their body down.
         */
        final boolean boss;
        /**
         * Flips once, on the first tick the age reaches FIZZ_TICKS, so launch runs exactly once
         * per rocket.
         */
        boolean launched;

        Flight(ServerLevel level, int id, @Nullable LivingEntity living,
               @Nullable UUID by, Vec3 at, boolean boss) {
            this.level = level;
            this.id = id;
            // The list holds the body only weakly, so a rocket never keeps an unloaded body in
            // memory. A null reference is what marks a corpse rocket.
            this.living = living == null ? null : new WeakReference<>(living);
            this.by = by;
            this.start = level.getGameTime();
            this.from = at;
            this.at = at;
            this.boss = boss;
        }

        /** The body, if it is still alive and not removed. */
        @Nullable
        LivingEntity alive() {
            LivingEntity e = living == null ? null : living.get();
            // Null when the body was collected, has died or was removed. rise and the finishing
            // step in burst are then skipped, while the blast still happens.
            return e == null || !e.isAlive() || e.isRemoved() ? null : e;
        }
    }

    /** Every access is synchronized on the list itself. */
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    /** Is this living body currently carrying a rocket? */
    public static boolean lit(LivingEntity e) {
        synchronized (FLIGHTS) {
            // Matches by identity against each weak referent. Corpse entries have no reference and
            // never match.
            return FLIGHTS.stream().anyMatch(f -> f.living != null && f.living.get() == e);
        }
    }

    /** Is a rocket lit on this corpse? */
    public static boolean litCorpse(int entityId) {
        synchronized (FLIGHTS) {
            // Only corpse entries are compared by id, so a living rocket with the same id does not
            // count.
            return FLIGHTS.stream().anyMatch(f -> f.living == null && f.id == entityId);
        }
    }

    /** Light the fuse on a living body. Non-boss bodies are knocked down for
     *  the whole flight. */
    static void start(LivingEntity target, @Nullable ServerPlayer by) {
        // On the client this does nothing, because rockets exist only on the server.
        if (!(target.level() instanceof ServerLevel level)) return;

        boolean boss = Chemistry.boss(target);
        if (!boss) {
            // 16 + 40 + 30 = 86 ticks, so the knockdown covers the fizz and the whole climb, then
            // lasts 30 ticks past the burst.
            int fuseTicks = FIZZ_TICKS + FLIGHT_TICKS + DOWN_PAST;
            if (target instanceof Mob mob) {
                // A mob already down has its knockdown stretched to 86 ticks rather than knocked
                // down a second time.
                if (Knockdowns.isDowned(mob)) {
                    // Already down: keep it down for the whole flight.
                    Knockdowns.holdDown(mob, fuseTicks);
                } else if (Knockdowns.canKnockDown(mob)) {
                    Knockdowns.down(mob, fuseTicks, null, 0.0);
                }
                // can't be felled → it just fizzes where it is; the burst still comes
            } else if (target instanceof ServerPlayer player) {
                // Players take the player knockdown path, whatever the mob checks would say.
                Knockdowns.downPlayerFor(player, fuseTicks);
            }
        }

        // One rocket per body: a new fuse replaces the old one.
        cancel(target);
        // cancel has already removed the old rocket, so lit(target) sees only the fresh one from
        // here on.
        synchronized (FLIGHTS) {
            // Both the fuse point and the current position start at the body's feet. where moves
            // the current position to mid-height on the next tick.
            FLIGHTS.add(new Flight(level, target.getId(), target, by == null ? null : by.getUUID(),
                    target.position(), boss));
        }
        fizz(level, target.position());
    }

    /** Light the fuse on a corpse. It fizzes where it lies, then climbs and
     *  bursts like any other rocket. */
    static void startCorpse(ServerLevel level, int entityId, Vec3 at, @Nullable UUID by) {
        synchronized (FLIGHTS) {
            // A re-lit corpse replaces its fuse instead of carrying two.
            FLIGHTS.removeIf(f -> f.living == null && f.id == entityId);
            // Corpse rockets are never treated as boss rockets, so they always launch.
            FLIGHTS.add(new Flight(level, entityId, null, by, at, false));
        }
        fizz(level, at);
    }

    private static void fizz(ServerLevel level, Vec3 at) {
        // The fizz reuses the creeper priming sound at the fuse point.
        ServerSounds.play(level, at.x, at.y, at.z, "chem.fizz", SoundEvents.CREEPER_PRIMED,
                SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Drops any rocket riding this body. */
    static void cancel(LivingEntity e) {
        synchronized (FLIGHTS) {
            // Removal is by body identity, so corpse rockets are never touched here.
            FLIGHTS.removeIf(f -> f.living != null && f.living.get() == e);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts in the END phase only, so each flight ages once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Stage 1 — advance every flight, collecting the ones whose fuse is spent.
        // World mutations wait for stage 2, outside the lock.
        List<Flight> due = new ArrayList<>();
        synchronized (FLIGHTS) {
        // Returning here exits the lock too, so a server with no rockets does no other work.
        if (FLIGHTS.isEmpty()) return;
        for (Iterator<Flight> it = FLIGHTS.iterator(); it.hasNext(); ) {
            Flight f = it.next();
            // Flight points at the level it was lit on; drop cross-server leftovers.
            if (f.level.getServer() != event.getServer()) { it.remove(); continue; }
            LivingEntity rider = f.living == null ? null : f.living.get();
            // A body removed without dying takes its rocket with it.
            if (rider != null && rider.isRemoved() && !rider.isDeadOrDying()) { it.remove(); continue; }
            // Follow the body into another dimension.
            if (rider != null && rider.level() != f.level
                    && rider.level() instanceof ServerLevel newLevel) {
                // After the switch, age, packets and the burst all use the new dimension.
                f.level = newLevel;
            }
            LivingEntity b = f.alive();
            long age = f.level.getGameTime() - f.start;
            // The rocket is spent at age 16 + 40 = 56. Lit at game time 1000, it launches at 1016
            // and bursts on the tick that reaches 1056.
            boolean dead = age >= FIZZ_TICKS + FLIGHT_TICKS;

            if (!f.launched && age >= FIZZ_TICKS) {
                f.launched = true;
                // The launch is reported from the position computed on the previous tick, before
                // at is updated below.
                launch(f, b);
            }
            // Lifts the body on every tick from launch until the burst, including the launch tick
            // itself.
            if (f.launched && b != null && !f.boss) rise(b);
            // The position is refreshed before removal, so the burst happens where the rocket was
            // on its final tick.
            f.at = where(f, b, age);
            if (dead) {
                it.remove();
                // The spent rocket is only collected here. burst runs after the lock is released,
                // because it damages and moves entities.
                due.add(f);
            }
        }
        } // end FLIGHTS sync — bursts touch the world

        // Stage 2 — burst every spent rocket.
        for (Flight f : due) burst(f, f.alive());
    }

    /** The fizz is over: tell nearby players the rocket launched. Bosses
     *  don't launch. */
    private static void launch(Flight f, @Nullable LivingEntity b) {
        // Boss rockets skip the launch packet and sound. Their flight still ages and bursts on
        // schedule.
        if (f.boss) return;
        // Effect packet to players within 96 blocks of the rocket.
        VisceralNetwork.sendNear(f.level, f.at, 96, ChemFxPacket.launch(f.id, f.at));
        ServerSounds.play(f.level, f.at.x, f.at.y, f.at.z, "chem.rocket",
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    /** Upward speed, in blocks per tick, of a climbing rocket. */
    static final double RISE_SPEED = 0.75;

    private static void rise(LivingEntity b) {
        // When the knockdown physics drive the body, its velocity is left to them.
        if (Knockdowns.bodyLeads(b)) return; // its knockdown physics move it
        Vec3 m = b.getDeltaMovement();
        // The upward speed is set, not added, to 0.75 blocks per tick, and sideways drift is cut
        // to 80% each tick. Over the 40 climbing ticks that lifts an unblocked body about 30
        // blocks.
        b.setDeltaMovement(m.x * 0.8, RISE_SPEED, m.z * 0.8);
        // Flags the entity so the server sends the changed velocity to clients.
        b.hurtMarked = true;
        // The climb must not count as a fall.
        b.resetFallDistance();
    }

    /** Where the rocket is right now: on the living body, on a shared body
     *  that moved recently, or climbing from the fuse point until a block
     *  stops it. */
    private static Vec3 where(Flight f, @Nullable LivingEntity b, long age) {
        if (b != null) {
            // A living rocket sits at the body's mid-height, for example 0.9 above the feet of a
            // body 1.8 tall.
            return b.position().add(0, b.getBbHeight() * 0.5, 0);
        }
        SharedBodies.Body body = SharedBodies.body(f.level, f.id);
        // A shared body that has moved within the last 10 ticks is followed directly, because
        // physics is carrying it.
        if (body != null && body.movedWithin(f.level.getGameTime(), 10)) return body.at();
        // Zero during the fizz. At age 36 it is (36 − 16) × 0.75 = 15 blocks above the fuse point.
        double up = Math.max(0, age - FIZZ_TICKS) * RISE_SPEED;
        Vec3 top = f.from.add(0, up, 0);
        // The ray starts half a block above the fuse point so the floor under a corpse does not
        // stop it. It ignores entities and fluids and stops at the first block collider.
        HitResult roof = f.level.clip(Rays.noEntity(f.from.add(0, 0.5, 0), top,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE));
        // With no hit the rocket is at the full climb height. Otherwise it rests where the ray met
        // the block.
        return roof.getType() == HitResult.Type.MISS ? top : roof.getLocation();
    }

    /** The burst: finishes a living body, then blasts and tells nearby players. */
    private static void burst(Flight f, @Nullable LivingEntity b) {
        // The lighter is looked up in the rocket's current level. If they are absent, by is null
        // and spares protects every player.
        ServerPlayer by = f.by != null && f.level.getPlayerByUUID(f.by) instanceof ServerPlayer p
                ? p : null;
        // The living body is finished before the blast, so the blast's filter skips it by id as
        // well as by being dead.
        if (b != null) Chemistry.finish(b);
        // The rocket's own entity id is excluded, so a corpse's entity, if it still exists, is not
        // hit by its own blast.
        blast(f.level, f.at, by, f.id);
        // The burst effect reaches players within 128 blocks, farther than the launch's 96.
        VisceralNetwork.sendNear(f.level, f.at, 128, ChemFxPacket.burst(f.id, f.at, 3.25f));
        ServerSounds.play(f.level, f.at.x, f.at.y, f.at.z, "chem.burst",
                SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.NEUTRAL, 3.0f, 1.0f);
    }

    // ==================================================================== //
    //  The blast                                                           //
    // ==================================================================== //

    /** Damage fraction at a distance — full up close, nothing at the rim. */
    static double falloff(double distance) {
        // A distance of 3.25 gives 1 − 3.25 / 6.5 = 0.5. Any distance of 6.5 or more gives 0.
        double f = 1.0 - distance / BLAST_RADIUS;
        return f <= 0.0 ? 0.0 : f;
    }

    /** Players the blast leaves alone: creative players, every player when
     *  nobody lit the rocket, and other players the lighter may not harm. */
    public static boolean spares(Player p, @Nullable ServerPlayer by) {
        // The lighter is never spared by the last clause, because by equals p, so they are hit by
        // their own rocket unless they are in creative mode.
        return p.isCreative() || by == null || (by != p && !by.canHarmPlayer(p));
    }

    /** Damages and throws every living thing in range except the rocket's own
     *  body. Bosses take at most a tenth of their max health. */
    static void blast(ServerLevel level, Vec3 at, @Nullable ServerPlayer by, int except) {
        // An explosion-type source with no direct entity. The lighter, or nobody, is the cause,
        // and the source position is the burst point.
        DamageSource source = new DamageSource(
                Regs.holder(level.registryAccess(), Registries.DAMAGE_TYPE, DamageTypes.EXPLOSION),
                null, by, at);
        // A cube 13 blocks wide. Its corners reach past the radius, and falloff skips those
        // entities.
        AABB area = new AABB(at, at).inflate(BLAST_RADIUS);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                x -> x.isAlive() && !x.isSpectator() && x.getId() != except)) {
            Vec3 center = e.getBoundingBox().getCenter();
            // Distance is measured to the centre of each bounding box, not to its feet.
            double f = falloff(center.distanceTo(at));
            if (f <= 0.0) continue;
            if (e instanceof Player p && spares(p, by)) continue;
            float amount = (float) (BLAST_DAMAGE * f);
            // Bosses are capped at a tenth of max health. A boss with 80 max health takes 8 from a
            // centre hit instead of 14.
            e.hurt(source, Chemistry.boss(e) ? Math.min(amount, e.getMaxHealth() * 0.1f) : amount);
            // The dead and the downed are not thrown.
            if (!e.isAlive() || Knockdowns.isDowned(e)) continue;

            // Outward and a little up; straight up when at the very centre.
            Vec3 out = center.subtract(at);
            // The direction is the unit vector outward, then 0.35 is added upward and it is
            // normalised again. A body within 0.01 blocks of the centre, where the squared length
            // is under 1.0e-4, is sent straight up.
            Vec3 way = (out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize())
                    .add(0, 0.35, 0).normalize();
            // Divides by 20 to turn blocks per second into blocks per tick. At f = 0.5 that is 13
            // × 0.5 / 20 = 0.325 blocks per tick.
            Vec3 motion = way.scale(BLAST_THROW * f / 20.0);
            // For non-bosses, a fling handled by the knockdown system for 40 ticks replaces the
            // plain push below.
            if (!Chemistry.boss(e) && Knockdowns.fling(e, 40, motion)) continue;
            // The push is added to the current motion, so a body already moving keeps that speed
            // as well.
            e.setDeltaMovement(e.getDeltaMovement().add(motion));
            e.hurtMarked = true;
        }
    }

    // ==================================================================== //
    //  Lifecycle                                                           //
    // ==================================================================== //

    /** Rockets don't outlive the server. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        synchronized (FLIGHTS) {
            // Pending rockets are dropped without bursting.
            FLIGHTS.clear();
        }
    }

}
