/*
 * Decides when a hit, fall or fling knocks a mob or player down, and runs that downed state until
 * the entity gets up. Server state lives in weak entity-keyed maps of game-time deadlines and
 * stamps, and DownedPacket carries the remaining ticks to tracking clients, which mirror the state
 * in CLIENT. onServerHit compares an impulse with a threshold and calls down or downPlayer. Each
 * AI tick, serverAiTick freezes the mob while followBody drags it toward client-reported body
 * positions, then ends the knockdown once time is up and the body rests. A groggy slowdown and a
 * rise hold follow.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.adapt.Parts;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.Gait;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.CeExecutions;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroBowling;
import dev.tomer.visceral.hero.HeroGrip;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.mixin.ServerGamePacketListenerAccessor;
import dev.tomer.visceral.net.DownedPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingKnockBackEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeTopple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Knockdowns {

    // Downed entity -> game time at which its knockdown ends.
    private static final Map<Entity, Long> SERVER = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    /**
     * Client-side mirror. setClientDowned always stores Long.MAX_VALUE, so only the presence of a
     * key matters here and the real deadline exists only in SERVER.
     */
    private static final Map<Entity, Long> CLIENT = EntityMaps.weakIdentity();

    /**
     * Picks the map by the entity's level side, so isDowned answers correctly on both the logical
     * server and the client.
     */
    private static Map<Entity, Long> side(Entity entity) {
        return entity.level().isClientSide() ? CLIENT : SERVER;
    }

    private Knockdowns() {
    }

    /**
     * True for as long as the key exists, even past its deadline; the entry goes away only when a
     * tick handler, release or forgetPlayer removes it.
     */
    public static boolean isDowned(Entity entity) {
        return side(entity).containsKey(entity);
    }

    /**
     * Game time at which down() last floored a mob; limpPlayer never writes here, so players have
     * no entry.
     */
    private static final Map<Entity, Long> DOWN_AT = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    /**
     * Fall damage above which a fall knockdown starts growing beyond its 1.5 second base (see
     * fallDown).
     */
    private static final float FALL_FLOORS = 6.0F;

    /**
     * True for at most 4 ticks after down() and only while the mob is still in SERVER; downed at
     * tick 1000, it is fresh through 1004 and not at 1005.
     */
    public static boolean freshlyDowned(Entity entity) {
        Long at = DOWN_AT.get(entity);
        return at != null && SERVER.containsKey(entity)
                && entity.level().getGameTime() - at <= 4L;
    }

    /**
     * Server only. The && binds tighter than ||, so this reads as: floored by a hit at this exact
     * tick, or not down before (wasDown is the caller's snapshot) and down now. A dying target
     * always counts.
     */
    public static boolean tookTheBlow(Entity target, boolean wasDown) {
        if (!(target instanceof LivingEntity living) || target.level().isClientSide()) return false;
        if (living.isDeadOrDying()) return true;
        Long floored = FLOORED.get(target);
        return floored != null && floored == target.level().getGameTime() || !wasDown && isDowned(target);
    }

    /**
     * The keySet of a synchronizedMap must be iterated while holding its lock, hence the block;
     * the result is a fresh list limited to this level, with removed and non-living entries left
     * out.
     */
    public static List<LivingEntity> downedIn(ServerLevel level) {
        List<LivingEntity> out = new ArrayList<>();
        synchronized (SERVER) {
            for (Entity e : SERVER.keySet()) {
                if (e instanceof LivingEntity living && e.level() == level && !e.isRemoved()) out.add(living);
            }
        }
        return out;
    }

    /**
     * Adds the riding checks on top of floorable; hits, falls and flings all use this stricter
     * form.
     */
    public static boolean canKnockDown(Mob mob) {
        return floorable(mob) && !mob.isPassenger() && !mob.isVehicle();
    }

    /**
     * Requires knockdowns enabled, AI on, not a boss, mayGoDown, gravity on, neither a FlyingMob
     * nor flying navigation, a body plan, and a warden that is not emerging or digging.
     */
    public static boolean floorable(Mob mob) {
        return VisceralConfig.COMMON.knockdowns.get() && !mob.isNoAi() && !mob.getType().is(Tags.EntityTypes.BOSSES)
                && mayGoDown(mob) && !mob.isNoGravity() && !(mob instanceof net.minecraft.world.entity.FlyingMob)
                && !BodyPlans.noBody(mob)
                && !(mob instanceof Warden warden && (warden.hasPose(Pose.EMERGING) || warden.hasPose(Pose.DIGGING)))
                && !(mob.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.FlyingPathNavigation);
    }

    /**
     * A looser test than floorable: the gravity, flier and body-plan checks are dropped, and the
     * config is read through VisceralConfig.setting.
     */
    public static boolean floorableFrozen(Mob mob) {
        return VisceralConfig.setting(VisceralConfig.COMMON.knockdowns) && !mob.isNoAi()
                && !mob.getType().is(Tags.EntityTypes.BOSSES)
                && mayGoDown(mob)
                && !(mob instanceof Warden warden && (warden.hasPose(Pose.EMERGING) || warden.hasPose(Pose.DIGGING)));
    }

    /**
     * Rejects multipart mobs, blacklisted types, types that keep their own corpse, mobs with parts
     * not held close, any part whose root is another entity, stoned mobs and executed mobs.
     */
    public static boolean mayGoDown(net.minecraft.world.entity.LivingEntity mob) {
        return !Platform.services().isMultipart(mob) && !MobBlacklist.listed(mob)
                && !OwnCorpses.keeps(mob.getType())
                && (!PartHits.hasParts(mob) || PartHits.partsHeldClose(mob))
                && Parts.rootOf(mob) == mob
                && !Stoning.stoned(mob)
                && !CeExecutions.executed(mob);
    }

    public static void onServerHit(LivingEntity target, HitInfo hit, float amount, double bonus) {
        onServerHit(target, hit, amount, bonus, 0.0);
    }

    /**
     * FALL hits go to fallDown and players to playerHit; other non-Mob targets are ignored. Mobs
     * are skipped if they can't go down, are already down, feel no pain, or would die from this
     * amount, so a killing blow never floors.
     */
    public static void onServerHit(LivingEntity target, HitInfo hit, float amount, double bonus, double heft) {
        var cfg = VisceralConfig.COMMON;
        if (hit.kind() == HitKind.FALL) {
            fallDown(target, amount);
            return;
        }
        if (target instanceof ServerPlayer player) {
            playerHit(player, hit, amount, bonus);
            return;
        }
        if (!(target instanceof Mob mob)) return;
        if (!canKnockDown(mob) || isDowned(mob) || hit.kind() == HitKind.FALL
                || hit.kind() == HitKind.OTHER || hit.kind() == HitKind.PUSH
                || Chemistry.painless(mob) || mob.getHealth() - amount <= 0.0F) return;
        // A mob still rising from a previous knockdown can't be floored again by an ordinary hit;
        // only explosions or a bonus of at least 100 get through.
        if (bonus < 100.0 && hit.kind() != HitKind.EXPLOSION && rising(mob)) return;
        // Explosions need only 60% of the configured threshold, and the material's
        // knockdownResistance scales it in either case.
        double threshold = cfg.knockdownThreshold.get()
                * (hit.kind() == HitKind.EXPLOSION ? 0.6 : 1.0)
                * Materials.of(mob).knockdownResistance;
        double weight = MobGrabs.weight(mob);
        // Base impulse plus bonus, then weighted by body weight: through the blast factor for
        // explosions, otherwise through the attacker's heft.
        double dv = (ImpulseCurve.deltaV(hit, 1.0, 100.0) + bonus)
                * (hit.kind() == HitKind.EXPLOSION
                ? BodyWeight.blastFactor(weight)
                : Heft.factor(heft, weight));
        if (dv < threshold) return;
        // Fraction of the extra knockdown time, saturating 6 units above the threshold; with
        // threshold 4, dv 7 gives 0.5 and dv 12 gives 1.0.
        double over = Math.min(1.0, (dv - threshold) / 6.0);
        // The Math.max turns a max set below min into min, so the duration never drops under the
        // minimum; with min 1 s, max 3 s and over 0.5, seconds is 2.
        double seconds = cfg.knockdownMinSeconds.get()
                + (Math.max(cfg.knockdownMinSeconds.get(), cfg.knockdownMaxSeconds.get()) - cfg.knockdownMinSeconds.get()) * over;
        // 20 ticks per second with a floor of 5 ticks; 2 s becomes 40 ticks.
        int ticks = Math.max(5, (int) Math.round(seconds * 20.0));
        down(mob, ticks, hit, dv);
    }

    /**
     * Floors a mob for BodySize-scaled ticks, wipes its movement and follow state, and throws it
     * along the hit's horizontal direction when a hit is given. If the mob is already down it
     * returns at once, so a second call never extends the time (holdDown does that). A null hit
     * means no throw and no FLOORED stamp, which tookTheBlow and onKnockBack read.
     */
    public static void down(Mob mob, int ticks, @Nullable HitInfo hit, double strength) {
        if (isDowned(mob) || CeExecutions.executed(mob)) return;
        ticks = BodySize.ticks(mob, ticks);
        SizeTopple.begin(mob, hit == null ? null : new Vec3(hit.direction().x, 0.0, hit.direction().z));
        SERVER.put(mob, mob.level().getGameTime() + ticks);
        DOWN_AT.put(mob, mob.level().getGameTime());
        if (mob instanceof Warden && !mob.hasPose(Pose.STANDING)) mob.setPose(Pose.STANDING);
        StrongHits.endFlinch(mob);
        // Clearing SETTLED and FOLLOW and resetting PEAK to the current height starts this
        // knockdown without rest, leash or fall data from an earlier one.
        SETTLED.remove(mob);
        FOLLOW.remove(mob);
        PEAK.put(mob, mob.getY());
        HitShapes.clearLive(mob);
        mob.getNavigation().stop();
        stopMoving(mob);
        EpicFightBlade.stopAttack(mob);
        Vec3 had = mob.getDeltaMovement();
        // Keeps only downward vertical speed, cancelling horizontal motion and any upward velocity
        // before the throw is added.
        mob.setDeltaMovement(0.0, Math.min(had.y, 0.0), 0.0);
        if (hit != null) {
            FLOORED.put(mob, mob.level().getGameTime());
            Vec3 d = hit.direction();
            // The throw uses only the horizontal direction, normalised by flat; a near-vertical
            // hit (flat at most 1e-4) skips it rather than dividing by almost zero. Lift is 40% of
            // speed capped at 0.25, so speed 0.5 gives 0.2 and speed 1.0 gives 0.25.
            double flat = Math.sqrt(d.x * d.x + d.z * d.z);
            if (flat > 1.0E-4) {
                double speed = KnockdownThrow.serverThrow(strength, hit.kind() == HitKind.EXPLOSION);
                mob.setDeltaMovement(mob.getDeltaMovement().add(
                        d.x / flat * speed, Math.min(0.25, speed * 0.4), d.z / flat * speed));
                // hurtMarked makes the server push this velocity to clients on its next entity
                // update.
                mob.hurtMarked = true;
            }
        }
        // Must follow the SERVER.put above, so that onSize sees the mob as downed and gives it the
        // lying hitbox.
        mob.refreshDimensions();
        // Trackers learn the duration; the client side records it through setClientDowned.
        VisceralNetwork.sendToTrackers(mob, new DownedPacket(mob.getId(), ticks));
        if (KnockdownLog.on()) {
            KnockdownLog.log(mob, "down for %d ticks at %s, thrown %s", ticks,
                    KnockdownLog.at(mob.getX(), mob.getY(), mob.getZ()),
                    KnockdownLog.at(mob.getDeltaMovement().x, mob.getDeltaMovement().y, mob.getDeltaMovement().z));
        }
    }

    /**
     * Fall knockdown: ticks = 20 * (1.5 + 2.5 * clamp((amount - 6) / 10, 0, 1)), so amount 11
     * gives 55 ticks, at most 6 gives 30, and 16 or more gives 80. There is no throw, and players
     * get 40 extra ticks.
     */
    private static void fallDown(LivingEntity target, float amount) {
        var cfg = VisceralConfig.COMMON;
        double flingAt = cfg.fallFlingSpeed.get();
        if (!cfg.knockdowns.get()
                || !FlingSpeed.landingFloors(amount, target.fallDistance, flingAt, target instanceof Mob)
                || target.getHealth() - amount <= 0.0F
                || isDowned(target) || Chemistry.painless(target)) return;
        int ticks = (int) Math.round(20.0 * (1.5 + 2.5
                * Math.max(0.0, Math.min(1.0, (amount - FALL_FLOORS) / 10.0))));
        if (target instanceof ServerPlayer player) {
            if (cfg.playerKnockdowns.get() && modeAllows(player)
                    && !player.isPassenger())
                downPlayer(player, ticks + 40);
        } else if (target instanceof Mob mob && canKnockDown(mob)) {
            down(mob, ticks, null, 0.0);
        }
    }

    /**
     * Player counterpart of the mob path, with a threshold from KnockdownThresholds that is not
     * scaled by weight or material. Ticks have a floor of 10, and 60 ticks are always added, so 40
     * computed ticks become 100.
     */
    private static void playerHit(ServerPlayer player, HitInfo hit, float amount, double bonus) {
        var cfg = VisceralConfig.COMMON;
        if (!cfg.knockdowns.get() || !cfg.playerKnockdowns.get() || !modeAllows(player)
                || isDowned(player)
                || player.isPassenger() || player.getHealth() - amount <= 0.0F
                || Chemistry.painless(player) || hit.kind() == HitKind.FALL
                || hit.kind() == HitKind.OTHER || hit.kind() == HitKind.PUSH) return;
        double threshold = KnockdownThresholds.player(
                VisceralConfig.setting(cfg.knockdownThreshold), VisceralConfig.setting(cfg.playerKnockdownOwnThreshold),
                VisceralConfig.setting(cfg.playerKnockdownThreshold), hit.kind() == HitKind.EXPLOSION);
        double dv = ImpulseCurve.deltaV(hit, 1.0, 100.0) + bonus;
        if (dv < threshold) return;
        double over = Math.min(1.0, (dv - threshold) / 6.0);
        double seconds = cfg.knockdownMinSeconds.get()
                + (Math.max(cfg.knockdownMinSeconds.get(), cfg.knockdownMaxSeconds.get()) - cfg.knockdownMinSeconds.get()) * over;
        int ticks = Math.max(10, (int) Math.round(seconds * 20.0)) + 60;
        // The hit direction is flattened to the horizontal plane before it is given to SizeTopple.
        downPlayer(player, ticks, new Vec3(hit.direction().x, 0.0, hit.direction().z));
    }

    private static void downPlayer(ServerPlayer player, int ticks) {
        downPlayer(player, ticks, null);
    }

    /**
     * Clears any GoLimp state, takes giant creative players out of flight, starts the size topple,
     * then writes the BodySize-scaled deadline.
     */
    private static void downPlayer(ServerPlayer player, int ticks, @Nullable Vec3 way) {
        GoLimp.forget(player);
        groundFlight(player);
        SizeTopple.begin(player, way);
        limpPlayer(player, BodySize.ticks(player, ticks));
    }

    /**
     * Creative players scaled to at least 1.5 count as giants; they are the only creative players
     * that modeAllows lets be knocked down.
     */
    public static boolean creativeGiant(Player player) {
        return player.isCreative() && !player.isSpectator() && BodySize.scale(player) >= 1.5;
    }

    /**
     * Spectators are never allowed, and creative players only when they are giants.
     */
    static boolean modeAllows(Player player) {
        return !player.isSpectator() && (!player.isCreative() || creativeGiant(player));
    }

    /**
     * onUpdateAbilities sends the changed flying flag to the player; without it the client would
     * keep flying.
     */
    private static void groundFlight(ServerPlayer player) {
        if (player.getAbilities().flying && creativeGiant(player)) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    static void goLimp(ServerPlayer player, int ticks) {
        limpPlayer(player, ticks);
    }

    /**
     * Unlike down(), this overwrites any existing deadline, so a later call can shorten an ongoing
     * knockdown. Live hit shapes are cleared unless the player already lies down.
     */
    private static void limpPlayer(ServerPlayer player, int ticks) {
        if (!HitShapes.lying(player)) HitShapes.clearLive(player);
        SERVER.put(player, player.level().getGameTime() + ticks);
        VisceralNetwork.sendToTrackers(player, new DownedPacket(player.getId(), ticks));
    }

    /**
     * Returns whether the player was downed. It uses floorable(ServerPlayer), which rejects every
     * creative player, giants included.
     */
    public static boolean downPlayerFor(ServerPlayer player, int ticks) {
        if (!floorable(player) || player.isPassenger()) return false;
        downPlayer(player, ticks);
        return true;
    }

    /**
     * Stricter than modeAllows: both knockdown settings must be on, and any creative or spectator
     * player is refused.
     */
    public static boolean floorable(ServerPlayer player) {
        var cfg = VisceralConfig.COMMON;
        return cfg.knockdowns.get() && cfg.playerKnockdowns.get()
                && !player.isCreative() && !player.isSpectator();
    }

    public static void holdDown(ServerPlayer player, int ticks) {
        downPlayer(player, ticks);
    }

    /**
     * A clone that is not from death (for example returning from the End) carries the downed entry
     * and its clocks to the new player object; after a death nothing is moved.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) {
            EntityKeys.move(SERVER, event.getOriginal(), event.getEntity());
            DownClock.moved(event.getOriginal(), event.getEntity());
            GoLimp.moved(event.getOriginal(), event.getEntity());
        }
    }

    /**
     * Sends only to the player itself; at least 1 tick, because a 0-tick packet means release, and
     * clamped to int range.
     */
    public static void resendToSelf(ServerPlayer player) {
        Long end = SERVER.get(player);
        if (end != null) {
            long left = Math.max(1L, end - player.level().getGameTime());
            VisceralNetwork.sendTo(player, new DownedPacket(player.getId(), (int) Math.min(Integer.MAX_VALUE, left)));
        }
    }

    public static void releasePlayer(Player player) {
        forgetPlayer(player);
    }

    /**
     * A release packet is sent only when there was an entry to remove, so forgetting a player who
     * is standing is silent.
     */
    public static void forgetPlayer(Player player) {
        DownClock.forget(player);
        GoLimp.forget(player);
        TETHER_START.remove(player);
        if (SERVER.remove(player) != null) {
            VisceralNetwork.sendToTrackers(player, new DownedPacket(player.getId(), 0));
        }
    }

    /**
     * 0 when not downed or past the deadline.
     */
    public static long ticksLeft(Entity entity) {
        Long end = SERVER.get(entity);
        return end == null ? 0L : Math.max(0L, end - entity.level().getGameTime());
    }

    /**
     * Resets the deadline to now + ticks for an entity that is already down, which may also
     * lengthen it; no packet is sent, so clients keep their old duration.
     */
    public static void shorten(Entity entity, long ticks) {
        if (SERVER.containsKey(entity)) {
            SERVER.put(entity, entity.level().getGameTime() + Math.max(0L, ticks));
        }
    }

    /** Each player's tick ends with the knockdown clock's step. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) playerTick(event.player);
    }

    /**
     * Zeroing aboveGroundTicks stops the server's floating-player kick counter while the player
     * lies airborne. The knockdown ends at the deadline, on death, in spectator mode, or for a
     * creative player who is neither limp nor a giant.
     */
    public static void playerTick(Player player) {
        if (player instanceof ServerPlayer sp) DownClock.tick(sp);
        Long end = SERVER.get(player);
        if (end == null) return;
        if (player instanceof ServerPlayer sp
                && sp.connection instanceof ServerGamePacketListenerAccessor net) {
            net.visceral$setAboveGroundTicks(0);
        }
        if (player.level().getGameTime() >= end || !player.isAlive()
                || (player.isCreative() && !GoLimp.limp(player) && !creativeGiant(player)) || player.isSpectator()) {
            GoLimp.forget(player);
            SERVER.remove(player);
            TETHER_START.remove(player);
            VisceralNetwork.sendToTrackers(player, new DownedPacket(player.getId(), 0));
            return;
        }
        if (player instanceof ServerPlayer sp) groundFlight(sp);
    }

    /**
     * Only extends: the new deadline must beat the current one by more than 5 ticks. With end 1000
     * and now 990, 12 ticks (1002) is ignored and 20 ticks (1010) is taken.
     */
    public static void holdDown(LivingEntity entity, int ticks) {
        Long end = SERVER.get(entity);
        if (end == null) return;
        long want = entity.level().getGameTime() + ticks;
        if (want <= end + 5L) return;
        SERVER.put(entity, want);
        VisceralNetwork.sendToTrackers(entity, new DownedPacket(entity.getId(), ticks));
        if (KnockdownLog.on()) KnockdownLog.log(entity, "held down: now ends in %d ticks", ticks);
    }

    /**
     * Sets the flight velocity, broadcasts it, then downs the entity; returns false if nothing
     * happened. Players get 40 extra ticks, and a surging serum player can't be flung.
     */
    public static boolean fling(LivingEntity entity, int ticks, Vec3 motion) {
        var cfg = VisceralConfig.COMMON;
        if (!cfg.knockdowns.get() || isDowned(entity) || !entity.isAlive()) return false;
        if (entity instanceof ServerPlayer player) {
            if (!cfg.playerKnockdowns.get() || !modeAllows(player) || player.isPassenger()
                    || HeroSerum.surging(player)) return false;
            player.setDeltaMovement(motion);
            var flight = new ClientboundSetEntityMotionPacket(player);
            if (player.connection != null) player.connection.send(flight);
            player.serverLevel().getChunkSource().broadcast(player, flight);
            downPlayer(player, ticks + 40);
            return true;
        }
        if (entity instanceof Mob mob && canKnockDown(mob)) {
            mob.setDeltaMovement(motion);
            FLUNG.put(mob, mob.level().getGameTime());
            if (mob.level() instanceof ServerLevel level) {
                level.getChunkSource().broadcast(mob, new ClientboundSetEntityMotionPacket(mob));
            }
            down(mob, ticks, null, 0.0);
            // Set again because down() zeroed the horizontal velocity when it floored the mob.
            mob.setDeltaMovement(motion);
            mob.hurtMarked = true;
            // lastTick one before now lets followBody take a step during this same tick. The leash
            // grows with launch speed in blocks per second (motion per tick × 20).
            var f = new Follow(mob.position(), mob.level().getGameTime() - 1L);
            f.leash = flungLeash(motion.length() * 20.0, VisceralConfig.setting(cfg.physicsGravity));
            FOLLOW.put(mob, f);
            return true;
        }
        return false;
    }

    /**
     * leash = 1.25·v²/g, clamped to 40..240 and with g at least 1; v 20 and g 20 give 25, raised
     * to 40, while v 60 and g 20 give 225.
     */
    public static double flungLeash(double speed, double gravity) {
        return Math.max(LEASH, Math.min(THROWN_LEASH,
                1.25 * speed * speed / Math.max(1.0, gravity)));
    }

    /**
     * Only re-throws an entity that is already down. A player is re-downed with a fresh deadline;
     * a mob is extended through holdDown and gets the full 240 thrown leash.
     */
    public static void launch(LivingEntity entity, int ticks, Vec3 motion) {
        if (!SERVER.containsKey(entity) || !entity.isAlive()) return;
        SETTLED.remove(entity);
        TETHERED.remove(entity);
        if (entity instanceof ServerPlayer player) {
            FlingRagdolls.thrown(player);
            player.setDeltaMovement(motion);
            var flight = new ClientboundSetEntityMotionPacket(player);
            if (player.connection != null) player.connection.send(flight);
            player.serverLevel().getChunkSource().broadcast(player, flight);
            downPlayer(player, ticks);
            return;
        }
        holdDown(entity, ticks);
        if (entity instanceof Mob mob) {
            mob.setDeltaMovement(motion);
            FLUNG.put(mob, mob.level().getGameTime());
            if (mob.level() instanceof ServerLevel level) {
                level.getChunkSource().broadcast(mob, new ClientboundSetEntityMotionPacket(mob));
            }
            mob.hurtMarked = true;
            var f = new Follow(mob.position(), mob.level().getGameTime() - 1L);
            f.leash = THROWN_LEASH;
            FOLLOW.put(mob, f);
        }
    }

    /**
     * Game time of the last fling or launch; flyingUnreported treats it as live for 20 ticks
     * unless a body report clears it first.
     */
    private static final Map<Entity, Long> FLUNG = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    private static final int FLUNG_TICKS = 20;

    private static boolean flyingUnreported(Mob mob) {
        Long at = FLUNG.get(mob);
        if (at == null) return false;
        if (mob.level().getGameTime() - at > FLUNG_TICKS) {
            FLUNG.remove(mob);
            return false;
        }
        return true;
    }

    /**
     * refreshDimensions can shift the entity when its box changes; the old position is restored if
     * the new box fits there.
     */
    static void refreshInPlace(Mob mob) {
        Vec3 at = mob.position();
        mob.refreshDimensions();
        if (!mob.position().equals(at)
                && mob.level().noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(at))) {
            mob.setPos(at);
        }
    }

    /**
     * After a teleport, old follow, crawl-flight and peak data would pull the mob back toward its
     * old spot, so they are reset here.
     */
    public static void movedTo(Mob mob) {
        FOLLOW.remove(mob);
        SETTLED.remove(mob);
        CRAWL_FLIGHT.remove(mob);
        PEAK.put(mob, mob.getY());
        HitShapes.clearLive(mob);
    }

    /**
     * Ends the knockdown without onGetUp or the groggy phase.
     */
    public static void release(Mob mob) {
        if (SERVER.remove(mob) != null) {
            HitShapes.clearLive(mob);
            refreshInPlace(mob);
            VisceralNetwork.sendToTrackers(mob, new DownedPacket(mob.getId(), 0));
        }
    }

    /**
     * Downed mobs whose latest body report said the body is at rest.
     */
    private static final Set<Entity> SETTLED = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(dev.tomer.visceral.EntityKeys.weakMap()));
    /**
     * Ticks past the deadline after which serverAiTick treats a downed mob as resting even with no
     * such report.
     */
    public static final int SETTLE_GRACE = 80;

    /**
     * Drags the mob toward a reported body position, at most one step per game tick. The target is
     * updated only inside the leash; the step is capped at 3 blocks per elapsed tick, counting at
     * most 4 ticks. A step that would leave the leash is refused, and the Follow is marked
     * leashed.
     */
    public static void followBody(Mob mob, Vec3 at, boolean settled) {
        boolean downed = SERVER.containsKey(mob);
        boolean crawler = Crippled.isCrippled(mob) && !isTethered(mob);
        // Summing the coordinates catches a NaN or infinity in any of them.
        if (!downed && !crawler || !Double.isFinite(at.x + at.y + at.z)) return;
        if (PermaWreck.ignoresReport(mob, at)) return;
        if (downed) {
            boolean was = SETTLED.contains(mob);
            if (settled) SETTLED.add(mob);
            else SETTLED.remove(mob);
            if (was != settled && KnockdownLog.on()) {
                KnockdownLog.log(mob, "body %s at %s; mob at %s",
                        settled ? "came to rest" : "moving again",
                        KnockdownLog.at(at.x, at.y, at.z), KnockdownLog.at(mob.getX(), mob.getY(), mob.getZ()));
            }
        }
        long now = mob.level().getGameTime();
        REPORTED.put(mob, now);
        HeroBowling.reported(mob, at, settled);
        if (HeroBowling.pathLeads(mob)) return;
        FLUNG.remove(mob);
        // A crawler is a crippled, untethered mob. CRAWL_FLIGHT keeps {first, latest} times of
        // reports of a moving body, and a Follow idle for more than 40 ticks is dropped so the
        // leash restarts from the current spot.
        if (crawler) {
            if (settled) {
                CRAWL_FLIGHT.remove(mob);
                return;
            }
            long[] flight = CRAWL_FLIGHT.get(mob);
            if (flight == null) CRAWL_FLIGHT.put(mob, new long[]{now, now});
            else flight[1] = now;
            Follow old = FOLLOW.get(mob);
            if (old != null && now - old.lastTick > SETTLE_GRACE / 2) FOLLOW.remove(mob);
        }
        Follow f = FOLLOW.computeIfAbsent(mob, m -> new Follow(m.position(), now - 1L));
        if (withinLeash(at, f.start, f.leash)) f.target = at;
        if (now <= f.lastTick) return;
        // With lastTick 100 and now 103, max is 9, so a 10-block gap is cut to a 9-block step.
        double max = FOLLOW_PER_TICK * Math.min(4L, now - f.lastTick);
        f.lastTick = now;
        Vec3 from = mob.position();
        Vec3 step = at.subtract(from);
        if (step.length() > max) step = step.normalize().scale(max);
        if (!withinLeash(from.add(step), f.start, f.leash)) {
            f.leashed = true;
            return;
        }
        f.leashed = false;
        if (HeroGrip.places(mob)) return;
        if (downed && isTethered(mob)) {
            hangAt(mob, at);
            return;
        }
        // A SELF move keeps block collisions. moveDist is restored so the drag isn't counted as
        // walking, and fall distance is reset on both sides so the drag adds no fall damage.
        float steps = mob.moveDist;
        mob.resetFallDistance();
        mob.move(MoverType.SELF, step);
        mob.resetFallDistance();
        mob.moveDist = steps;
        Double peak = PEAK.get(mob);
        // Resting means settled and a box lowered by 0.25 collides; PEAK is then reset to the
        // current height, and otherwise it only rises.
        boolean resting = settled
                && !mob.level().noCollision(mob, mob.getBoundingBox().move(0.0, -0.25, 0.0));
        if (peak == null || mob.getY() > peak || resting) PEAK.put(mob, mob.getY());
        mob.setDeltaMovement(0.0, Math.min(0.0, mob.getDeltaMovement().y), 0.0);
        // A collision-stopped move can leave a settled body's mob behind; placeAt then tries to
        // put it right on the body.
        if (settled && downed && horizontalGap(mob.position(), at) > closeEnough(mob)) {
            boolean placed = placeAt(mob, at);
            if (KnockdownLog.on()) {
                KnockdownLog.log(mob, "swept move fell short of the resting body %s: %s",
                        KnockdownLog.at(at.x, at.y, at.z),
                        placed ? "placed there" : "could not be placed");
            }
        }
    }

    private static final Map<Entity, Double> PEAK = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    /**
     * Consuming read: it returns the drop since the stored peak and resets the peak to the current
     * height; peak 70 and y 64 give 6, and a second call right after gives 0.
     */
    public static double fallen(Entity mob) {
        Double peak = PEAK.put(mob, mob.getY());
        return peak == null ? 0.0 : Math.max(0.0, peak - mob.getY());
    }

    public static void notePeak(Entity mob) {
        PEAK.merge(mob, mob.getY(), Math::max);
    }

    /**
     * Game time of the latest body report per mob.
     */
    private static final Map<Entity, Long> REPORTED = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    private static final int REPORTED_TICKS = 10;
    private static final double LEASH = 40.0;
    static final double FOLLOW_PER_TICK = 3.0;
    private static final double THROWN_LEASH = 240.0;
    public static final double CLOSE_ENOUGH = 0.25;

    public static boolean reported(Entity mob) {
        Long at = REPORTED.get(mob);
        return at != null && mob.level().getGameTime() - at <= REPORTED_TICKS;
    }

    /**
     * Null when there is no follow, no target inside the leash, the last step was leashed, or the
     * last report is over 10 ticks old.
     */
    @Nullable
    public static Vec3 bodyAt(Entity mob) {
        Follow f = FOLLOW.get(mob);
        return f == null || f.target == null || f.leashed || !reported(mob) ? null : f.target;
    }

    /**
     * Only height above the start counts, so falling any depth stays inside the leash; from y 64,
     * a point at y 20 has dy 0.
     */
    static boolean withinLeash(Vec3 at, Vec3 start, double leash) {
        double dx = at.x - start.x, dy = Math.max(0.0, at.y - start.y), dz = at.z - start.z;
        return dx * dx + dy * dy + dz * dz <= leash * leash;
    }

    /**
     * Downed players always count as body-led. A mob also needs an unleashed Follow that stepped
     * within the last 10 ticks.
     */
    public static boolean bodyLeads(LivingEntity e) {
        if (e instanceof Player) return SERVER.containsKey(e);
        Follow f = FOLLOW.get(e);
        return f != null && !f.leashed && SERVER.containsKey(e) && e.level().getGameTime() - f.lastTick <= REPORTED_TICKS;
    }

    public static double leashOf(LivingEntity entity) {
        Follow f = FOLLOW.get(entity);
        return f == null ? -1.0 : f.leash;
    }

    /**
     * Re-anchors the Follow at the current spot, keeping its target and lastTick, with the larger
     * of the old leash and the speed-based one.
     */
    public static void letGoFromHand(LivingEntity entity, double speed) {
        if (!(entity instanceof Mob) || !SERVER.containsKey(entity) || !entity.isAlive()) return;
        Follow f = FOLLOW.get(entity);
        long now = entity.level().getGameTime();
        Follow moved = new Follow(entity.position(), f == null ? now - 1L : f.lastTick);
        moved.target = f == null ? null : f.target;
        moved.leash = Math.max(f == null ? LEASH : f.leash,
                flungLeash(speed, VisceralConfig.setting(VisceralConfig.COMMON.physicsGravity)));
        moved.leashed = false;
        FOLLOW.put(entity, moved);
        SETTLED.remove(entity);
    }

    /**
     * 45% of the width, clamped to 0.08..0.25; width 0.6 gives 0.25 and width 0.3 gives 0.135.
     */
    public static double closeEnough(double width) {
        return Math.max(0.08, Math.min(CLOSE_ENOUGH, width * 0.45));
    }

    /**
     * Type width times the entity's scale and its BodySize scale.
     */
    public static double closeEnough(Entity mob) {
        return closeEnough(Dims.width(mob.getType().getDimensions())
                * (mob instanceof LivingEntity l ? l.getScale() * (float) BodySize.scale(l) : 1.0F));
    }

    static double horizontalGap(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Tries 7 heights, from 0.05 to 1.55 above the target in 0.25 steps, and takes the first
     * collision-free box. If a block lies between the current box centre and that spot it returns
     * false without trying higher, so the mob is never teleported through walls.
     */
    static boolean placeAt(Mob mob, Vec3 at) {
        Level level = mob.level();
        Vec3 eye = mob.getBoundingBox().getCenter();
        for (int i = 0; i <= 6; i++) {
            Vec3 to = new Vec3(at.x, at.y + 0.05 + i * 0.25, at.z);
            net.minecraft.world.phys.AABB box = mob.getBoundingBox().move(to.subtract(mob.position()));
            if (!level.noCollision(mob, box)) continue;
            Vec3 centre = box.getCenter();
            HitResult wall = level.clip(new ClipContext(eye, centre,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            if (wall.getType() != HitResult.Type.MISS) return false;
            mob.moveTo(to.x, to.y, to.z, mob.getYRot(), mob.getXRot());
            mob.setDeltaMovement(0.0, Math.min(0.0, mob.getDeltaMovement().y), 0.0);
            mob.resetFallDistance();
            return true;
        }
        return false;
    }

    /**
     * Ends the follow, and if the mob stands further from the last reported body than closeEnough,
     * it moves it there, then teleports as a fallback.
     */
    private static void onGetUp(Mob mob) {
        Follow f = FOLLOW.remove(mob);
        if (KnockdownLog.on()) {
            KnockdownLog.log(mob, "gets up at %s; body last reported %s",
                    KnockdownLog.at(mob.getX(), mob.getY(), mob.getZ()),
                    f == null || f.target == null ? "never"
                            : KnockdownLog.at(f.target.x, f.target.y, f.target.z));
        }
        double close = closeEnough(mob);
        if (f == null || f.target == null
                || horizontalGap(mob.position(), f.target) <= close) return;
        Vec3 step = f.target.subtract(mob.position());
        mob.resetFallDistance();
        mob.move(MoverType.SELF, step);
        mob.resetFallDistance();
        if (horizontalGap(mob.position(), f.target) > close) placeAt(mob, f.target);
    }

    // Where a downed mob's reported body is, kept within a leash around the spot it started from.
    private static final class Follow {
        /**
         * Latest reported body position that fell inside the leash; null until one arrives.
         */
        @Nullable
        Vec3 target;
        /**
         * Radius around start; 40 by default, larger after a fling or launch.
         */
        double leash = LEASH;
        /**
         * Set when the last step would have left the leash; bodyAt and bodyLeads then ignore this
         * follow.
         */
        boolean leashed;

        Follow(Vec3 start, long lastTick) {
            this.start = start;
            this.lastTick = lastTick;
        }

        final Vec3 start;
        /**
         * Game time of the last step; followBody steps at most once per tick and scales the step
         * by the ticks since.
         */
        long lastTick;
    }

    /**
     * For mobs floored this tick, downed, crippled or dying, KnockdownThrow decides whether
     * vanilla knockback is dropped. Downed players always lose it.
     */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (!event.getEntity().level().isClientSide() && event.getEntity() instanceof Mob mob) {
            Long floored = FLOORED.get(mob);
            boolean flooredNow = floored != null && floored == mob.level().getGameTime();
            boolean down = SERVER.containsKey(mob) || Crippled.isCrippled(mob);
            boolean killed = mob.isDeadOrDying();
            if ((flooredNow || down || killed)
                    && KnockdownThrow.dropsKnockback(down, flooredNow, killed, anyModdedClientNear(mob))) event.setCanceled(true);
        }
        if (!event.getEntity().level().isClientSide() && event.getEntity() instanceof Player
                && SERVER.containsKey(event.getEntity())) event.setCanceled(true);
    }

    private static final Map<Entity, Follow> FOLLOW = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    private static final Map<Entity, Long> FLOORED = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    /**
     * For a downed, non-dying player, holding is capped at 600 ticks from the first tether; after
     * that, calls return without extending. TETHER_START is cleared only when the player gets up
     * or is forgotten.
     */
    public static void holdTethered(LivingEntity entity, int ticks) {
        if (entity instanceof Player && SERVER.containsKey(entity) && !Dying.isDying(entity)) {
            long now = entity.level().getGameTime();
            Long since = TETHER_START.get(entity);
            if (since == null) TETHER_START.put(entity, now);
            else if (now - since > PLAYER_TETHER_TICKS) return;
        }
        holdDown(entity, ticks);
        TETHERED.put(entity, entity.level().getGameTime());
        leashFromHere(entity);
    }

    public static void holdTied(LivingEntity entity, int ticks) {
        holdDown(entity, ticks);
        TETHERED.put(entity, entity.level().getGameTime());
        leashFromHere(entity);
    }

    /**
     * Moves the leash anchor to the current position when it drifted more than 1 block (squared
     * distance over 1), keeping target, leash and leashed.
     */
    public static void leashFromHere(LivingEntity entity) {
        Follow f = FOLLOW.get(entity);
        if (f == null || f.start.distanceToSqr(entity.position()) <= 1.0) return;
        Follow moved = new Follow(entity.position(), f.lastTick);
        moved.target = f.target;
        moved.leash = f.leash;
        moved.leashed = f.leashed;
        FOLLOW.put(entity, moved);
    }

    /**
     * Ends tethering and guarantees at least ticks more of knockdown for an entity already down.
     */
    public static void letGo(LivingEntity entity, int ticks) {
        TETHERED.remove(entity);
        if (!SERVER.containsKey(entity)) return;
        SETTLED.remove(entity);
        holdDown(entity, ticks);
        if (KnockdownLog.on()) KnockdownLog.log(entity, "let go: down at least %d ticks more", ticks);
    }

    private static final Map<Entity, Long> TETHER_START = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    public static final int PLAYER_TETHER_TICKS = 600;

    private static final Map<Entity, Long> TETHERED = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    static final int TETHER_FRESH = 25;

    /**
     * Fresh for 25 ticks and only while still downed; stale entries are removed as they are read.
     */
    public static boolean isTethered(Entity entity) {
        Long at = TETHERED.get(entity);
        if (at == null) return false;
        if (entity.level().getGameTime() - at <= TETHER_FRESH && SERVER.containsKey(entity)) return true;
        TETHERED.remove(entity);
        return false;
    }

    static boolean hanging(Mob mob) {
        if (!isTethered(mob)) return false;
        Follow f = FOLLOW.get(mob);
        return f != null && f.target != null && mob.level().getGameTime() - f.lastTick <= 20L;
    }

    /**
     * Teleports straight to the point when the box fits and, for moves over 1 block, nothing
     * blocks the line; otherwise a collision move goes as far as it can. Velocity is zeroed either
     * way.
     */
    static void hangAt(Mob mob, Vec3 at) {
        Vec3 from = mob.position();
        net.minecraft.world.phys.AABB box = mob.getBoundingBox().move(at.subtract(from));
        boolean fits = mob.level().noCollision(mob, box);
        if (fits && at.distanceToSqr(from) > 1.0) {
            HitResult wall = mob.level().clip(new ClipContext(
                    mob.getBoundingBox().getCenter(), box.getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            fits = wall.getType() == HitResult.Type.MISS;
        }
        mob.resetFallDistance();
        if (fits) {
            mob.setPos(at.x, at.y, at.z);
        } else {
            float steps = mob.moveDist;
            mob.move(MoverType.SELF, at.subtract(from));
            mob.moveDist = steps;
        }
        mob.resetFallDistance();
        mob.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Per crawler: {first, latest} game time of reports of a moving body.
     */
    private static final Map<Entity, long[]> CRAWL_FLIGHT = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    private static final Map<Entity, Long> BLAST_HOLD = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    private static final int BLAST_HOLD_TICKS = 60;
    private static final int MAX_FLIGHT_TICKS = 120;

    /**
     * For 60 ticks after a blast, serverAiTick keeps crippled mobs' horizontal velocity at zero
     * when a modded client is near, and lets them follow the body.
     */
    public static void onExplosionHit(Mob mob) {
        BLAST_HOLD.put(mob, mob.level().getGameTime() + BLAST_HOLD_TICKS);
    }

    private static boolean blastHeld(Mob mob) {
        Long until = BLAST_HOLD.get(mob);
        if (until == null) return false;
        if (mob.level().getGameTime() > until) {
            BLAST_HOLD.remove(mob);
            return false;
        }
        return true;
    }

    /**
     * Flight ends when reports are over 10 ticks old, after 120 ticks unless the mob is held, or
     * once the mob is no longer crippled.
     */
    private static boolean crawlerFlying(Mob mob) {
        long[] f = CRAWL_FLIGHT.get(mob);
        if (f == null) return false;
        long now = mob.level().getGameTime();
        if (now - f[1] > REPORTED_TICKS || (now - f[0] > MAX_FLIGHT_TICKS && !MobGrabs.held(mob))
                || !Crippled.isCrippled(mob)) {
            CRAWL_FLIGHT.remove(mob);
            return false;
        }
        return true;
    }

    private static final Map<Entity, Long> GROGGY = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    /**
     * A fixed id lets setGroggySlow find and replace its own modifier.
     */
    private static final UUID GROGGY_ID = UUID.fromString("5f1c8a52-7d0e-4c1b-9a77-2b6e3f0a9a04");
    public static final int GROGGY_TICKS = 70;
    public static final int RISE_TICKS = 26;
    public static final int RISE_WAIT_TICKS = 24;

    // Per mob: {time it got up, time its body began to rise or -1, rise duration}.
    private static final Map<Entity, long[]> RISE = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());
    static final int OVERDUE_TICKS = 10;
    public static final float PLAYER_CRAWL_EYES = 0.4F;

    /**
     * Starts a 55% multiplicative slowdown and opens the rise record with no body rise yet (-1).
     */
    public static void startGroggy(Mob mob) {
        long now = mob.level().getGameTime();
        GROGGY.put(mob, now + BodySize.ticks(mob, GROGGY_TICKS));
        RISE.put(mob, new long[]{now, -1L, BodySize.ticks(mob, RISE_TICKS)});
        setGroggySlow(mob, 0.55);
    }

    public static boolean holdsForRise(long gotUp, long riseAt, long now) {
        return holdsForRise(gotUp, riseAt, now, RISE_TICKS);
    }

    /**
     * The hold starts at the client rise or after 24 ticks, whichever comes first. With gotUp 100
     * and no rise it lasts until 150; riseAt 110 ends it at 136; riseAt 130 is capped to 124.
     */
    public static boolean holdsForRise(long gotUp, long riseAt, long now, int riseTicks) {
        long from = riseAt >= 0 ? Math.min(riseAt, gotUp + RISE_WAIT_TICKS) : gotUp + RISE_WAIT_TICKS;
        return now >= gotUp && now < from + riseTicks;
    }

    public static boolean rising(Entity mob) {
        long[] r = RISE.get(mob);
        return r != null && !SERVER.containsKey(mob)
                && holdsForRise(r[0], r[1], mob.level().getGameTime());
    }

    /**
     * Accepts only the first rise report within 24 ticks of getting up, and restarts the groggy
     * window from now.
     */
    public static void onRiseStarted(Mob mob, float yaw) {
        long[] r = RISE.get(mob);
        long now = mob.level().getGameTime();
        if (r == null || r[1] >= 0 || now - r[0] > RISE_WAIT_TICKS
                || SERVER.containsKey(mob) || !mob.isAlive()) return;
        r[1] = now;
        GROGGY.put(mob, now + GROGGY_TICKS);
        face(mob, yaw);
        if (KnockdownLog.on()) {
            KnockdownLog.log(mob, "body began to rise %d ticks after getting up, facing %.0f", now - r[0], yaw);
        }
    }

    /**
     * Current and previous rotations are set together so the client shows no interpolated swing.
     */
    static void face(Mob mob, float yaw) {
        float y = Mth.wrapDegrees(yaw);
        mob.setYRot(y);
        mob.yRotO = y;
        mob.setYBodyRot(y);
        mob.yBodyRotO = y;
        mob.setYHeadRot(y);
        mob.yHeadRotO = y;
    }

    /**
     * The old modifier is removed first, because vanilla refuses to add a modifier whose id is
     * already present; amounts of 0.01 or less leave none.
     */
    private static void setGroggySlow(Mob mob, double amount) {
        var speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        AttributeMods.remove(speed, GROGGY_ID);
        if (amount > 0.01) speed.addTransientModifier(AttributeMods.make(
                GROGGY_ID, "Visceral groggy", -amount, AttributeMods.MULTIPLY_TOTAL));
    }

    /**
     * Returns true while this code holds the mob still this tick: a grab or flinch while standing,
     * a rise hold, crawler flight, or a knockdown; false otherwise.
     */
    public static boolean serverAiTick(Mob mob) {
        if (!SERVER.containsKey(mob) && MobGrabs.serverAiTick(mob)) return true;
        if (StrongHits.serverAiTick(mob) && !SERVER.containsKey(mob)) return true;
        Long steady = GROGGY.get(mob);
        if (steady != null) {
            long left = steady - mob.level().getGameTime();
            long[] rise = RISE.get(mob);
            // With no modded client near, no rise report can arrive, so the rise counts as
            // starting at the get-up time.
            if (rise != null && rise[1] < 0 && !anyModdedClientNear(mob)) rise[1] = rise[0];
            if (left > 0 && mob.isAlive()) {
                // Every 10 ticks the slowdown eases linearly; with 35 of 70 ticks left it is
                // 0.275.
                if (left % 10 == 0) setGroggySlow(mob, Math.min(0.55, 0.55 * left / GROGGY_TICKS));
                boolean holding = rise != null
                        ? holdsForRise(rise[0], rise[1], mob.level().getGameTime(),
                                rise.length > 2 ? (int) rise[2] : RISE_TICKS)
                        : GROGGY_TICKS - left < RISE_TICKS;
                if (holding && !SERVER.containsKey(mob)) {
                    mob.getNavigation().stop();
                    stopMoving(mob);
                    return true;
                }
            } else {
                GROGGY.remove(mob);
                RISE.remove(mob);
                setGroggySlow(mob, 0);
            }
        }
        if (!SERVER.containsKey(mob) && crawlerFlying(mob)) {
            mob.getNavigation().stop();
            stopMoving(mob);
            mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
            return true;
        }
        if (!SERVER.containsKey(mob) && Crippled.isCrippled(mob) && blastHeld(mob) && anyModdedClientNear(mob)) {
            mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
        }
        Long end = SERVER.get(mob);
        if (end == null) return false;
        long now = mob.level().getGameTime();
        // Resting means the body reported at rest; or it stands still on the ground with no modded
        // client near to report; or 80 ticks of grace have passed; or it is crippled and not
        // flying.
        boolean resting = SETTLED.contains(mob)
                || (mob.onGround() && mob.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4
                && !anyModdedClientNear(mob))
                || now >= end + SETTLE_GRACE
                || (Crippled.isCrippled(mob) && !crawlerFlying(mob));
        if ((now >= end && resting) || !mob.isAlive()) return endKnockdown(mob, resting);
        stopMoving(mob);
        if (hanging(mob)) {
            mob.setDeltaMovement(Vec3.ZERO);
            mob.resetFallDistance();
        }
        EpicFightBlade.stopAttack(mob);
        // Crippled mobs follow their body only while flying or under a blast hold. When the body
        // leads, server velocity is zeroed so the drag in followBody alone moves the mob.
        boolean follows = !Crippled.isCrippled(mob) || crawlerFlying(mob) || blastHeld(mob);
        if (follows && bodyLeads(mob) && !flyingUnreported(mob)) {
            mob.setDeltaMovement(Vec3.ZERO);
            mob.resetFallDistance();
        } else if (follows && anyModdedClientNear(mob) && !flyingUnreported(mob)) {
            mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
        }
        return true;
    }

    /**
     * onGetUp runs first, while the Follow and its target still exist. Returns true when the mob
     * survives and enters the groggy phase.
     */
    private static boolean endKnockdown(Mob mob, boolean resting) {
        if (mob.isAlive() && !Crippled.isCrippled(mob)) onGetUp(mob);
        SERVER.remove(mob);
        SETTLED.remove(mob);
        FLUNG.remove(mob);
        HitShapes.clearLive(mob);
        refreshInPlace(mob);
        VisceralNetwork.sendToTrackers(mob, new DownedPacket(mob.getId(), 0));
        if (KnockdownLog.on()) {
            KnockdownLog.log(mob, "knockdown over (settled report: %s), up at %s", resting,
                    KnockdownLog.at(mob.getX(), mob.getY(), mob.getZ()));
        }
        if (mob.isAlive()) {
            startGroggy(mob);
            return true;
        }
        return false;
    }

    /**
     * Ends a knockdown its AI step didn't end, once it is 90 ticks past the deadline, and releases
     * executed mobs at once.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (SERVER.isEmpty() || !(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        Long end = SERVER.get(mob);
        if (end != null && CeExecutions.executed(mob)) {
            release(mob);
            return;
        }
        if (end != null && overdue(end, mob.level().getGameTime())) {
            LogOnce.guard("getting up an overdue knockdown", () -> {
                if (KnockdownLog.on()) {
                    KnockdownLog.log(mob, "knockdown overdue by %d ticks: its AI step is not ending it",
                            mob.level().getGameTime() - end - SETTLE_GRACE);
                }
                endKnockdown(mob, false);
            });
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Gathers downed and crippled entities for the ending level and lets PartHits follow each
        // one that has parts.
        if (event.phase != TickEvent.Phase.END || event.level.isClientSide()) return;
        List<Entity> crippled = Crippled.serverCrippled();
        if (SERVER.isEmpty() && crippled.isEmpty()) return;
        List<Entity> downed;
        synchronized (SERVER) {
            downed = new ArrayList<>(SERVER.keySet());
        }
        downed.addAll(crippled);
        for (Entity e : downed) {
            if (e instanceof LivingEntity living && e.level() == event.level && !e.isRemoved()
                    && PartHits.hasParts(living))
                LogOnce.guard("a downed mob's parts", () -> PartHits.followDowned(living));
        }
    }

    /**
     * End 1000 is overdue from tick 1090, after the 80-tick settle grace plus 10.
     */
    public static boolean overdue(long end, long now) {
        return now >= end + SETTLE_GRACE + OVERDUE_TICKS;
    }

    /**
     * True when any player within 48 blocks (compared squared) has a connection on which the mod's
     * network is present, meaning a client can report body positions.
     */
    private static boolean anyModdedClientNear(Mob mob) {
        if (mob.level() instanceof ServerLevel level) {
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(mob) < 48.0 * 48.0 && p.connection != null
                        && VisceralNetwork.isPresent(VisceralNetwork.connectionOf(p))) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Zeroes every movement input; a creeper's swell direction -1 makes it shrink back instead of
     * exploding.
     */
    private static void stopMoving(Mob mob) {
        mob.setXxa(0.0F);
        mob.setYya(0.0F);
        mob.setZza(0.0F);
        mob.setSpeed(0.0F);
        mob.setJumping(false);
        if (mob instanceof Creeper creeper) creeper.setSwellDir(-1);
    }

    /**
     * Refreshing dimensions makes onSize apply or drop the lying hitbox on the client at once.
     */
    public static void setClientDowned(LivingEntity entity, boolean downed) {
        if (downed) CLIENT.put(entity, Long.MAX_VALUE);
        else CLIENT.remove(entity);
        entity.refreshDimensions();
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    /**
     * High priority cancels attacks and item use by a downed player before normal handlers see
     * them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerAttack(AttackEntityEvent event) {
        if (isDowned(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerUseItem(PlayerInteractEvent.RightClickItem event) {
        if (isDowned(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Copies the keys while holding CLIENT's monitor, so callers get a list they own.
     */
    public static List<Entity> clientDowned() {
        synchronized (CLIENT) {
            return new ArrayList<>(CLIENT.keySet());
        }
    }

    /**
     * A player who starts tracking a downed entity gets its remaining ticks, at least 1 so the
     * packet is not read as a release.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        Entity target = event.getTarget();
        Long end = SERVER.get(target);
        if (end != null && event.getEntity() instanceof ServerPlayer player) {
            int left = (int) Math.max(1L, end - target.level().getGameTime());
            VisceralNetwork.sendTo(player, new DownedPacket(target.getId(), left));
        }
    }

    public static boolean crawlingPlayer(Player player) {
        return (Combat.isCrawling(player) || LegCrawl.crawling(player))
                && player.isAlive() && !player.isSleeping() && !player.isPassenger();
    }

    /**
     * Crawling players get a 0.6 × 0.6 box with eyes at 0.4. Downed, crippled or crawl-gait mobs
     * keep their width and take the lying height; other crawling mobs get their gait's height.
     * Eyes are capped at 85% of the new height.
     */
    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        Entity entity = event.getEntity();
        if (entity instanceof Player player && crawlingPlayer(player)) {
            event.setNewSize(EntityDimensions.scalable(0.6F, 0.6F), false);
            event.setNewEyeHeight(PLAYER_CRAWL_EYES);
            return;
        }
        if (FlashFreeze.standingBox(entity)) return;
        if (entity instanceof Player || entity instanceof net.minecraft.world.entity.monster.Slime) return;
        if (!(isDowned(entity) || Combat.isCrawling(entity) || Crippled.isCrippled(entity))) return;
        EntityDimensions old = event.getNewSize();
        float width = Dims.width(old);
        Gait gait = BodyPlans.gait(entity);
        if (isDowned(entity) || Crippled.isCrippled(entity) || gait == Gait.CRAWL) {
            float lying = lyingHeight(Dims.width(old), Dims.height(old));
            event.setNewSize(EntityDimensions.scalable(width, lying), true);
            if (BodyPlans.forEntity(entity).hasGait()) {
                event.setNewEyeHeight(Math.min(event.getNewEyeHeight(), lying * 0.85F));
            }
            return;
        }
        float height = Gait.hitboxHeight(gait, Dims.height(old), Dims.width(old));
        event.setNewSize(EntityDimensions.scalable(width, height), false);
        event.setNewEyeHeight(Math.min(event.getNewEyeHeight(), height * 0.85F));
    }

    /**
     * 90% of the width, at least 0.35 and never above the standing height; width 0.6 and height
     * 1.95 give 0.54, and width 0.3 gives 0.35.
     */
    public static float lyingHeight(float width, float height) {
        return Math.min(height, Math.max(0.35F, width * 0.9F));
    }
}
