/*
 * Keeps flash-freeze state on the server in three maps: frozen living bodies with their Ice
 * record, frozen corpses by entity id with their thaw time, and bodies that have just shattered.
 * start and startCorpse create ice and announce it to clients with state packets. onDamage and
 * onLanding mark ice as breaking and force death, and onDeath then either sends a shatter effect
 * or carries the remaining time over to the corpse. The server tick thaws ice that has run out or
 * lost its knockdown, and redraws toppled bodies lying down. A client-only map, fed by
 * setClientStanding, mirrors which bodies are drawn standing.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.ImpulseCurve;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.Revival;
import dev.tomer.visceral.net.ChemFxPacket;
import dev.tomer.visceral.net.ChemStatePacket;
import dev.tomer.visceral.net.NetGuard;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.size.BodySize;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Green — the flash freeze.
 *
 * <p>Freezes living mobs, players and corpses for a while. A frozen mob that
 * can be floored is knocked down for the freeze; one that is already down is
 * held down. A hard enough blow ({@link #hardBlow}) or landing
 * ({@link #onLanding}) on frozen ice shatters the body; otherwise the ice
 * thaws when its time runs out.</p>
 */
public final class FlashFreeze {

    private FlashFreeze() {}

    /** Freeze length: the configured seconds scaled by strength (clamped to
     *  0.1–1), never under one second. */
    private static int thawTicks(double strength) {
        // The configured seconds × 20 × strength, with strength clamped to 0.1–1. With 8 seconds
        // configured, strength 0.5 gives 80 ticks, and strength 0.05 clamps to 0.1 for 16 ticks,
        // which is raised to the 20-tick floor.
        return Math.max(20, (int) Math.round(VisceralConfig.setting(
                VisceralConfig.COMMON.flashFreezeSeconds).intValue() * 20
                * Math.max(0.1, Math.min(1.0, strength))));
    }

    /** Freeze length announced for players. */
    public static final int PLAYER_TICKS = 100; // 5 s

    /** Landing speed that shatters a frozen body. */
    public static final float LANDING_SPEED = 7.5f;

    /** Melee delta-v that counts as a hard blow. */
    static final double HEAVY_BLOW = 2.3;

    /** Projectile speed above which a hit shatters the ice. */
    static final float BULLET_SPEED = 80.0f;

    /** Projectile damage at which a hit shatters the ice. */
    static final float HEAVY_SHOT = 8.0f;

    /** Fall damage at which a fall shatters the ice. */
    static final float HARD_FALL = 2.0f;

    /** Share of full height below which a standing frozen body counts as toppled. */
    static final double TOPPLED_SHARE = 0.62;

    /** Knockdown ticks held past the thaw. */
    private static final int DOWN_PAST_THAW = 40;

    /** Knockdown ticks left after a thaw. */
    private static final int LIMP_TICKS = 20;

    /** Broadcast radius for corpse freeze and shatter packets. */
    private static final double NEWS_RADIUS = 96.0;

    /** One living body's freeze. */
    private static final class Ice {
        /** Game time the ice thaws. */
        long until;
        /** Box currently drawn upright. */
        boolean standing;
        /** The body was down or knocked down when frozen; the ice thaws once it
         *  is no longer down. */
        boolean floored;
        /** A hard blow broke the ice; the body shatters on death. */
        boolean breaking;
    }

    /** Frozen living mobs and players, weakly keyed. */
    private static final Map<Entity, Ice> LIVING = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Frozen dead bodies by entity id → game time the ice thaws. */
    private static final Map<Integer, Long> CORPSES = Collections.synchronizedMap(new HashMap<>());

    /** Bodies that shattered → game time of the shatter. */
    private static final Map<Entity, Long> BROKE = Collections.synchronizedMap(EntityKeys.weakMap());

    // ==================================================================== //
    //  Identity                                                            //
    // ==================================================================== //

    /** Is this living body frozen right now? Server side only. */
    public static boolean frozen(Entity e) {
        // Always false on the client, which never fills LIVING.
        return !e.level().isClientSide() && LIVING.containsKey(e);
    }

    /** Ticks of ice left (0 when not frozen or on the client). */
    public static long ticksLeft(Entity e) {
        Ice ice = e.level().isClientSide() ? null : LIVING.get(e);
        // Clamped at 0, because ice whose time has passed stays in the map until the next expiry
        // scan removes it.
        return ice == null ? 0L : Math.max(0L, ice.until - e.level().getGameTime());
    }

    /** Did this body shatter this tick or the one before? */
    public static boolean broke(Entity e) {
        Long at = e.level().isClientSide() ? null : BROKE.get(e);
        // A shatter recorded at game time 500 reads true at 500 and 501, and false from 502.
        return at != null && e.level().getGameTime() - at <= 1;
    }

    /** Is the box currently drawn standing? The client reads its mirror, the
     *  server its own ice. */
    public static boolean standingBox(Entity e) {
        // The client has no Ice records, so it answers only from the CLIENT_STANDING mirror.
        if (e.level().isClientSide()) return CLIENT_STANDING.containsKey(e);
        Ice ice = LIVING.get(e);
        return ice != null && ice.standing;
    }

    // ==================================================================== //
    //  The client half of the split                                        //
    // ==================================================================== //

    /** Client mirror: which living bodies are drawn standing. */
    private static final Map<Entity, Boolean> CLIENT_STANDING = EntityMaps.weakIdentity();

    /** Client: records whether a body is drawn standing, refreshing its box
     *  when that changes. */
    public static void setClientStanding(LivingEntity e, boolean standing) {
        // Returns early when nothing changes, so bodies are not resized again and again.
        if (standing == CLIENT_STANDING.containsKey(e)) return;
        if (standing) CLIENT_STANDING.put(e, Boolean.TRUE);
        else CLIENT_STANDING.remove(e);
        // Resizes the box so the entity's dimensions pick up the new standing state.
        e.refreshDimensions();
    }

    /**
     * Empties the client mirror in one step.
     */
    public static void clearClient() { CLIENT_STANDING.clear(); }

    /** Tell a frozen player's trackers about the freeze and play its sound. */
    static void tellPlayer(LivingEntity player) {
        // Players always get the fixed 100-tick length and a box that is not standing. Their
        // freeze is not stored in LIVING by this method.
        VisceralNetwork.sendToTrackers(player, new ChemStatePacket(player.getId(),
                false, Liquid.FLASH_FREEZE.ordinal(), PLAYER_TICKS, false));
        sound(player.level(), player.position(), "chem.freeze");
    }

    /** Freeze a living mob. A mob that can be floored is dismounted and knocked
     *  down; one already down is held down. Returns the freeze's tick length. */
    static int start(Mob mob, double strength) {
        // Works out the freeze length first, so the ice, the knockdown and the return value all
        // use the same figure.
        int ticks = thawTicks(strength);
        long now = mob.level().getGameTime();
        Ice ice = new Ice();
        ice.until = now + ticks;
        boolean down = Knockdowns.isDowned(mob);
        boolean crawling = Crippled.isCrippled(mob);
        // A mob is floored only when it is neither down nor crippled and the knockdown system
        // allows a frozen floor.
        boolean floors = !down && !crawling && Knockdowns.floorableFrozen(mob);
        // Floored ice thaws early as soon as the mob stops being down.
        ice.floored = down || floors;
        Ice before = LIVING.get(mob);
        // A fresh floor draws the box standing, and freezing again keeps the standing box the
        // earlier ice had.
        ice.standing = floors || before != null && before.standing;
        // Replaces any earlier ice, so freezing again resets the thaw time and clears any breaking
        // mark.
        LIVING.put(mob, ice);
        if (floors) {
            // The mob is dismounted and its riders are put off before the knockdown.
            mob.stopRiding();
            mob.ejectPassengers();
            // The knockdown lasts 40 ticks past the thaw. For an 80-tick freeze that is 120 ticks.
            Knockdowns.down(mob, ticks + DOWN_PAST_THAW, null, 0.0);
        } else if (down) {
            // Keep it down a little past the thaw.
            Knockdowns.holdDown(mob, ticks + DOWN_PAST_THAW);
        }
        // The state goes out after the map is updated, so trackers get the new standing flag and
        // thaw time.
        tell(mob, ice);
        sound(mob.level(), mob.position(), "chem.freeze");
        return ticks;
    }

    private static ChemStatePacket state(LivingEntity e, Ice ice) {
        // The tick count sent is never below 1, because a count of 0 is what thaw sends to clear
        // the ice.
        return new ChemStatePacket(e.getId(), false, Liquid.FLASH_FREEZE.ordinal(),
                (int) Math.max(1, ice.until - e.level().getGameTime()), ice.standing);
    }

    private static void tell(LivingEntity e, Ice ice) {
        VisceralNetwork.sendToTrackers(e, state(e, ice));
    }

    // ==================================================================== //
    //  Corpses                                                             //
    // ==================================================================== //

    /** Freeze a dead body by id for the full freeze length, noting it on the
     *  body's record and telling nearby players. */
    static void startCorpse(ServerLevel level, int entityId, Vec3 at) {
        // Corpses always freeze at full strength, the configured seconds × 20, and never less than
        // 20 ticks.
        int ticks = thawTicks(1.0);
        // Freezing the same corpse again overwrites its thaw time.
        CORPSES.put(entityId, level.getGameTime() + ticks);
        BodyRecord record = SharedBodies.record(level, entityId);
        // The thaw time is stored on the shared body record too, when there is one.
        if (record != null) record.holds(Liquid.FLASH_FREEZE, level.getGameTime() + ticks);
        // The corpse flag is set in the packet, and its box is never drawn standing.
        VisceralNetwork.sendNear(level, at, NEWS_RADIUS,
                new ChemStatePacket(entityId, true, Liquid.FLASH_FREEZE.ordinal(), ticks, false));
        sound(level, at, "chem.freeze");
    }

    /** Ticks left on a corpse's ice at {@code now} (0 once thawed). */
    public static long corpseLeft(int entityId, long now) {
        Long until = CORPSES.get(entityId);
        // Zero when there is no entry or the time has passed, so thawed corpses need no removal to
        // read as unfrozen.
        return until == null ? 0L : Math.max(0L, until - now);
    }

    /** A hard blow on a frozen living body breaks the ice: the body is ruined
     *  for revival and the hit is made lethal. */
    public static void onDamage(LivingEntity target, HitInfo hit, LivingDamageEvent event) {
        // Returns early on the client or when the target has no ice.
        Ice ice = target.level().isClientSide() ? null : LIVING.get(target);
        if (ice == null) return;
        if (!hardBlow(hit.kind(), hit.damage(), hit.knockback(), hit.projectileSpeed())) return;
        // Marking the ice as breaking makes onDeath shatter the body instead of carrying its ice
        // over.
        ice.breaking = true;
        Revival.ruin(target);
        // Raises the damage to at least the health left plus one. A body at 12 health takes at
        // least 13, and a larger amount is kept.
        event.setAmount(Math.max(event.getAmount(), target.getHealth() + 1.0f));
    }

    /** Is this hit hard enough to break ice? Explosions, crushes and hitscan
     *  break it with any damage; projectiles need speed or damage; melee needs
     *  enough delta-v; falls need enough damage. */
    public static boolean hardBlow(HitKind kind, float damage, float knockback, float projectileSpeed) {
        return switch (kind) {
            // Explosions, crushes and hitscan break the ice with any damage above zero.
            case EXPLOSION, CRUSH, HITSCAN -> damage > 0.0f;
            // Either test is enough: a speed over 80, or damage of 8 or more.
            case PROJECTILE -> projectileSpeed > BULLET_SPEED || damage >= HEAVY_SHOT;
            // Melee is judged by the delta-v that ImpulseCurve works out from the hit's damage and
            // knockback, using fixed remaining inputs, against 2.3.
            case MELEE -> ImpulseCurve.deltaV(kind, damage, knockback, 0.0, 1.0, 100.0) >= HEAVY_BLOW;
            // Fall damage of 2 or more breaks the ice.
            case FALL -> damage >= HARD_FALL;
            default -> false;
        };
    }

    /** A frozen body landed. A hard landing shatters it. Returns whether the
     *  body was frozen. */
    public static boolean onLanding(LivingEntity target, float speed) {
        Ice ice = LIVING.get(target);
        // Returns false when the body has no ice, so the caller can tell whether the landing was
        // on ice.
        if (ice == null) return false;
        if (speed >= LANDING_SPEED) {
            ice.breaking = true;
            Revival.ruin(target);
            // A landing at 7.5 or faster ruins revival and finishes the body straight away, with
            // no damage event.
            Chemistry.finish(target);
        }
        return true;
    }

    /** A client reports a frozen corpse landing hard. Validated against the
     *  body's owner, distance and rate limit; on success the corpse shatters
     *  and its body is dropped. */
    public static boolean corpseLanded(ServerPlayer sender, int entityId, float speed) {
        ServerLevel level = sender.serverLevel();
        SharedBodies.Body b = SharedBodies.body(level, entityId);
        // Every test must pass: a finite speed of at least 7.5, a known body with a record, ice
        // still left, the sender as owner when there is one, a body within 64 blocks (4096
        // squared), and the rate limit.
        if (!Float.isFinite(speed) || speed < LANDING_SPEED || b == null || b.record == null
                || corpseLeft(entityId, level.getGameTime()) <= 0L
                || (b.owner() != null && b.owner() != sender)
                || sender.distanceToSqr(b.at()) > 64.0 * 64.0
                || !NetGuard.allow(sender, NetGuard.Kind.RAGDOLL_IMPACT)) return false;

        // The corpse's ice is removed first, so a repeat report fails the ice-left test.
        CORPSES.remove(entityId);
        // The position is read once, so the remains, the shatter packet and the revival step all
        // use the same point.
        Vec3 at = b.at();
        Remains.forgetBody(level, entityId, at);
        VisceralNetwork.sendNear(level, at, NEWS_RADIUS,
                ChemFxPacket.shatter(entityId, at, new Vec3(0, 1, 0)));
        Revival.bodyGone(level, entityId, at);
        // Dropping the record last lets the steps before it still find the body.
        SharedBodies.dropRecord(level, entityId);
        return true;
    }

    // ==================================================================== //
    //  Death / thaw                                                        //
    // ==================================================================== //

    /** A frozen body died. Broken ice shatters it, pushed away from the damage
     *  source; unbroken ice carries over to the corpse for the time left. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel level)) return;
        // Removing the ice here means the expiry scan never thaws a dead body.
        Ice ice = LIVING.remove(e);
        if (ice == null) return;

        if (ice.breaking) {
            // Recorded so broke() reads true on this tick and the next.
            BROKE.put(e, level.getGameTime());
            // Shards fly away from where the damage came from. Without a source position they go
            // straight up.
            Vec3 dir = event.getSource().getSourcePosition() != null
                    ? e.position().subtract(event.getSource().getSourcePosition())
                    : new Vec3(0, 1, 0);
            // A source at the body's own spot would give a zero vector that cannot be normalised,
            // so the direction falls back to up.
            if (dir.lengthSqr() < 1.0e-6) dir = new Vec3(0, 1, 0);
            VisceralNetwork.sendToTrackers(e,
                    ChemFxPacket.shatter(e.getId(), e.position(), dir.normalize()));
        } else if (ice.until > level.getGameTime()) {
            // Unbroken ice carries over to the corpse, keyed by id, keeping its original thaw
            // time. Ice that has already run out is dropped.
            CORPSES.put(e.getId(), ice.until);
        }
    }

    private static void thaw(LivingEntity e, boolean quiet) {
        // Does nothing when the body is not frozen, so thawing twice is harmless.
        Ice ice = LIVING.remove(e);
        if (ice == null) return; // not frozen
        // Tick count 0 tells trackers the freeze is over.
        VisceralNetwork.sendToTrackers(e,
                new ChemStatePacket(e.getId(), false, Liquid.FLASH_FREEZE.ordinal(), 0, false));
        // Only a box drawn standing needs resizing when the ice goes.
        if (ice.standing) e.refreshDimensions();
        // A downed body gets up shortly after the thaw.
        if (Knockdowns.isDowned(e)) Knockdowns.shorten(e, LIMP_TICKS);
        // The quiet path from thawNow skips only the sound. The packet, the resize and the
        // shortened knockdown still happen.
        if (!quiet) sound(e.level(), e.position(), "chem.thaw");
    }

    /** Thaw at once, without the thaw sound. */
    public static void thawNow(LivingEntity e) { thaw(e, true); }

    // ==================================================================== //
    //  Expiry scan                                                         //
    // ==================================================================== //

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;

        // Topple checks and corpse cleanup run every fifth tick; expiry every tick.
        boolean check = event.getServer().getTickCount() % 5 == 0;
        List<Map.Entry<Entity, Ice>> all;
        synchronized (LIVING) {
            // Corpse entries are pruned here, by overworld game time, only while no living body is
            // frozen.
            if (LIVING.isEmpty()) {
                if (check && !CORPSES.isEmpty()) {
                    long t = event.getServer().overworld().getGameTime();
                    CORPSES.values().removeIf(v -> v < t);
                }
                return;
            }
            // A snapshot is copied under the lock, so thaw and remove can change LIVING while the
            // loop runs.
            all = new ArrayList<>(LIVING.entrySet());
        }
        for (var entry : all) {
            Entity e = entry.getKey();
            Ice ice = entry.getValue();
            // Bodies removed from the world lose their ice with no thaw packet or sound.
            if (e == null || e.isRemoved()) { LIVING.remove(e); continue; }
            // Dead bodies are skipped, because onDeath has already dealt with their ice.
            if (!(e instanceof LivingEntity living) || !e.isAlive()) continue;
            long now = e.level().getGameTime();
            // The ice holds while time remains, nothing has broken it, and a floored body is still
            // down. Otherwise it thaws. Breaking ice on a body that survived thaws here.
            if (now < ice.until && !ice.breaking && (!ice.floored || Knockdowns.isDowned(living))) {
                // A standing body that has fallen over is drawn lying from now on.
                if (check && ice.standing && toppled(living)) {
                    ice.standing = false;
                    living.refreshDimensions();
                    // Trackers are told about the change to lying.
                    tell(living, ice);
                }
                continue;
            }
            thaw(living, false);
        }
    }

    /** Has the body's live top dropped below {@link #TOPPLED_SHARE} of its
     *  full height? */
    private static boolean toppled(LivingEntity e) {
        double top = HitShapes.liveTop(e);
        // An unknown live top (NaN) never counts as toppled. A body 1.8 tall at scale 1 topples
        // once its top is under 1.8 × 0.62 = 1.116.
        return !Double.isNaN(top)
                && top < e.getType().getHeight() * e.getScale() * BodySize.scale(e) * TOPPLED_SHARE;
    }

    // ==================================================================== //
    //  No leftover ice                                                     //
    // ==================================================================== //

    /** A player starting to track a frozen body is told about its ice. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only living ice is sent. Corpse ice reaches players only through the sendNear
        // announcement.
        Ice ice = LIVING.get(event.getTarget());
        if (ice != null && event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity e) {
            // The packet goes only to the new tracker, with the ticks left and the standing flag
            // as they are now.
            VisceralNetwork.sendTo(player, state(e, ice));
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Everything is dropped without thaw packets, since the server is stopping.
        clear();
    }

    public static void clear() {
        // Empties all three server maps. The client mirror is left for clearClient.
        LIVING.clear();
        CORPSES.clear();
        BROKE.clear();
    }

    // ==================================================================== //
    //  Shared                                                              //
    // ==================================================================== //

    private static void sound(Level world, Vec3 at, String name) {
        if (world instanceof ServerLevel level) {
            // The freeze plays the glass-place sound and every other name plays glass-hit.
            // Client-side levels play nothing.
            ServerSounds.play(level, at.x, at.y, at.z, name,
                    name.equals("chem.freeze") ? SoundEvents.GLASS_PLACE : SoundEvents.GLASS_HIT,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
    }
}
