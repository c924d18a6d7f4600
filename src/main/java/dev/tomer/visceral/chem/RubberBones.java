/*
 * Gives living entities a timed bouncy state, stored as an end game time in a map keyed by entity,
 * and gives corpses a matching state keyed by entity id. On a fall, onFall cancels the damage,
 * computes a bounce and queues it in BOUNCING. onLivingTick later applies that bounce as upward
 * velocity. Every 10 ticks the server sweep expires live entries and tells trackers with a
 * zero-tick ChemStatePacket, and it drops past corpse times. Death moves the remaining time to the
 * corpse map, a non-death clone moves it to the new player, new trackers receive the remaining
 * time, and server stop clears everything.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.ChemStatePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.sound.ServerSounds;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rubber bones: every landing bounces.
 *
 * <p>A fall meets the ground at the larger of its actual speed and sqrt(2gh), and
 * KEEP of that comes back up, capped at {@link #MAX_BOUNCE}.
 *
 * <p>State lives in a weak map rather than an NBT flag, so it cannot outlive the
 * entity it describes, and the timer that ends it lives on the server.
 */
public final class RubberBones {

    private RubberBones() {
    }

    /** How long the bones stay rubber, in ticks. */
    public static final int TICKS = 1200;

    /** Fraction of the impact speed that comes back as the bounce. */
    static final double KEEP = 0.85;

    /** The bounce ceiling, blocks per tick. */
    static final double MAX_BOUNCE = 1.6;

    /** Below this, no bounce happens. */
    static final double MIN_BOUNCE = 0.2;

    /** Vanilla gravity per tick. */
    private static final double GRAVITY = 0.08;

    /** Living entity, game time its rubber state ends. */
    private static final Map<Entity, Long> LIVING = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Dead entity id to the game time its bones stop being rubber. */
    private static final Map<Integer, Long> CORPSES = Collections.synchronizedMap(new HashMap<>());

    /** Entities whose next tick must apply this upward bounce. */
    private static final Map<Entity, Double> BOUNCING = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Does it still bounce? Only known on the server. */
    public static boolean active(Entity e) {
        // Clients always get false here, because state only lives on the server.
        if (e.level().isClientSide()) {
            return false;
        }
        Long until = LIVING.get(e);
        // Comparing against game time here means the effect ends on the exact tick, even before
        // the 10-tick sweep removes the entry.
        return until != null && e.level().getGameTime() < until;
    }

    /**
     * The speed that bounces back up off a fall: the bigger of the real fall speed and the
     * speed implied by the fall distance, scaled by KEEP and capped at {@link #MAX_BOUNCE}.
     */
    public static double bounceSpeed(double fallSpeed, double distance) {
        // The fall distance is floored at zero. Example: fall speed 0.5 and distance 10 give
        // sqrt(2*0.08*10) ≈ 1.265, which is larger, so the bounce is 1.265*0.85 ≈ 1.075, under the
        // 1.6 cap.
        double hit = Math.max(fallSpeed, Math.sqrt(2 * GRAVITY * Math.max(0, distance)));
        return Math.min(MAX_BOUNCE, hit * KEEP);
    }

    /** Effect duration for a dose strength, clamped to 0.1-1 of the full time and at least 20 ticks. */
    private static int ticks(double strength) {
        // Examples: strength 0.5 gives 600 ticks, 0.05 is raised to 0.1 and gives 120, and 2 is
        // capped at 1 and gives 1200. With TICKS at 1200, the 20-tick floor only matters for a NaN
        // strength, where Math.round returns 0.
        return (int) Math.max(20, Math.round(TICKS * Math.max(0.1, Math.min(1, strength))));
    }

    static void start(LivingEntity target, double strength) {
        // put replaces any earlier end time, so a new dose restarts the timer from now instead of
        // adding to it.
        int ticks = ticks(strength);
        LIVING.put(target, target.level().getGameTime() + ticks);
        ChemEffects.show(target, ChemEffects.RUBBER_BONES, ticks);
        VisceralNetwork.sendToTrackers(target, new ChemStatePacket(target.getId(), false,
                Liquid.RUBBER_BONES.ordinal(), ticks, false));
    }

    /** Makes a corpse rubbery for the full duration and tells nearby clients. */
    static void startCorpse(ServerLevel level, int id, final Vec3 at) {
        // A corpse always gets the full TICKS, whatever the dose. The shared body record is
        // updated too when one exists, and clients within the 96 range are told.
        CORPSES.put(id, level.getGameTime() + TICKS);
        BodyRecord record = SharedBodies.record(level, id);
        if (record != null) {
            record.holds(Liquid.RUBBER_BONES, level.getGameTime() + TICKS);
        }
        VisceralNetwork.sendNear(level, at, 96, new ChemStatePacket(id, true, Liquid.RUBBER_BONES.ordinal(),
                TICKS, false));
    }

    /** The corpse's remaining rubber time. */
    public static long corpseLeft(int id, long now) {
        Long until = CORPSES.get(id);
        // Unknown ids and expired times both give 0, and the result is never negative.
        return until == null ? 0 : Math.max(0, until - now);
    }

    static void stop(LivingEntity e) {
        Long until = LIVING.remove(e);
        BOUNCING.remove(e);
        // The zero-tick packet goes out only when a live entry existed, so stopping an unaffected
        // entity sends nothing.
        if (until != null) {
            VisceralNetwork.sendToTrackers(e,
                    new ChemStatePacket(e.getId(), false, Liquid.RUBBER_BONES.ordinal(), 0, false));
        }
    }

    /** Drops the entity's state without notifying clients. */
    static void forget(LivingEntity e) {
        // Unlike stop, no packet is sent, so clients keep whatever they were last told.
        LIVING.remove(e);
        BOUNCING.remove(e);
    }

    /** A non-death clone carries the state over to the new player entity. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // After a death clone the state is not carried over, because onDeath already moved any
        // remaining time to CORPSES under the old entity's id.
        if (!event.isWasDeath()) {
            EntityKeys.move(LIVING, event.getOriginal(), event.getEntity());
        }
    }

    /** A dead entity's remaining rubber time moves to its corpse. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) {
            return;
        }
        // Always consume the live record.
        Long until = LIVING.remove(e);
        // Only unexpired time moves to the corpse. A live entry that has already run out is simply
        // dropped.
        if (until != null && until > e.level().getGameTime()) {
            CORPSES.put(e.getId(), until);
        }
    }

    /** The landing does no damage and, when fast enough, queues a bounce. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFall(LivingFallEvent event) {
        LivingEntity e = event.getEntity();
        if (!active(e)) {
            return;
        }
        // Even when the bounce is too small, the landing does no damage.
        event.setDamageMultiplier(0f);
        event.setCanceled(true);
        // Downed bodies and entities that suppress bouncing do not bounce.
        if (Knockdowns.isDowned(e) || e.isSuppressingBounce()) {
            return;
        }
        // The impact speed is the downward velocity at landing with its sign flipped, so a dy of
        // -0.6 gives 0.6.
        double up = bounceSpeed(-e.getDeltaMovement().y, event.getDistance());
        // Small drops queue nothing. For example, 0.1 blocks gives sqrt(0.016)*0.85 ≈ 0.107 from
        // distance, which is under 0.2 unless the real speed is larger.
        if (up >= MIN_BOUNCE) {
            BOUNCING.put(e, up);
            // Louder and lower with a harder bounce.
            if (e.level() instanceof ServerLevel level) {
                // Volume is 0.3+up, capped at 1. Pitch runs from 1.3 down to 1.0 at MAX_BOUNCE.
                // For example, up=0.7 gives volume 1.0 and pitch 1.3-0.3*0.7/1.6 ≈ 1.169.
                ServerSounds.play(level, e.getX(), e.getY(), e.getZ(), "chem.bounce", SoundEvents.SLIME_JUMP,
                        SoundSource.NEUTRAL, (float) Math.min(1, 0.3 + up), (float) (1.3 - 0.3 * up / MAX_BOUNCE));
            }
        }
    }

    /** Applies a queued bounce as the entity's upward velocity, keeping horizontal motion. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        // The isEmpty check lets most ticks return at once when no bounce is queued anywhere.
        if (e.level().isClientSide() || BOUNCING.isEmpty()) {
            return;
        }
        // remove, rather than get, means each queued bounce is applied on exactly one tick.
        Double up = BOUNCING.remove(e);
        if (up != null) {
            var m = e.getDeltaMovement();
            e.setDeltaMovement(m.x, up, m.z);
            // Both flags mark the new motion as a forced change so it is sent out to clients
            // rather than left server-side.
            e.hurtMarked = true;
            e.hasImpulse = true;
        }
    }

    /** Expires living and corpse state every 10 ticks. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Expiry runs only at the end of every 10th server tick, so an entry can stay in the map
        // up to 10 ticks past its end; active() already treats it as over.
        if (event.phase == TickEvent.Phase.END && event.getServer().getTickCount() % 10 == 0) {
            List<Map.Entry<Entity, Long>> all;
            // A consistent copy, since expiry removes while it walks.
            synchronized (LIVING) {
                all = new ArrayList<>(LIVING.entrySet());
            }
            for (var entry : all) {
                Entity e = entry.getKey();
                // Removed entities are skipped here. Each entry is compared against its own
                // entity's level time.
                if (e != null && !e.isRemoved() && e.level().getGameTime() >= entry.getValue()) {
                    LIVING.remove(e);
                    VisceralNetwork.sendToTrackers(e, new ChemStatePacket(e.getId(), false,
                            Liquid.RUBBER_BONES.ordinal(), 0, false));
                }
            }
            // Corpse times are compared with overworld game time, and an entry is kept until that
            // time is strictly past its end.
            long time = event.getServer().overworld().getGameTime();
            CORPSES.values().removeIf(t -> t < time);
        }
    }

    /** A player that starts tracking an affected entity is told its remaining time. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        Long until = LIVING.get(event.getTarget());
        if (until != null
                && event.getEntity() instanceof ServerPlayer player) {
            // The remaining time uses the target's own level clock and is only sent while it is
            // positive.
            long left = until - event.getTarget().level().getGameTime();
            if (left > 0) {
                VisceralNetwork.sendTo(player, new ChemStatePacket(event.getTarget().getId(), false,
                        Liquid.RUBBER_BONES.ordinal(), (int) left, false));
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // The maps are static, so clearing them keeps entries from one server run from reaching
        // the next in the same process.
        LIVING.clear();
        CORPSES.clear();
        BOUNCING.clear();
    }
}
