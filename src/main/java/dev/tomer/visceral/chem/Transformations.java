/*
 * Tracks timed shape changes per entity in CHANGES, mirrors each one into persistent data under
 * SAVE, and pushes it to trackers as a TransformPacket. put is the single path that records, saves
 * and sends a change, and end undoes all three. The server tick copies the map, drops dead or
 * removed entries, pauses countdowns on dying bodies and steps the rest: slowing and sounds every
 * 40 ticks, then at full progress a mob is converted, an infected player becomes ZOMBIE, or a cure
 * ends. Login, join, clone, respawn, dimension change and start-tracking events restore or re-send
 * the state. A player's zombie state lasts as the ZOMBIE_TAG flag rather than as a saved change.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.net.TransformPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

/**
 * Bodies caught changing shape.
 *
 * <ul>
 *   <li><b>Mobs</b> count down and are then converted into another entity type; their
 *       carried serum and curer are passed on to the new body (see {@link SerumUpkeep}).</li>
 *   <li><b>Players</b> are infected ({@link #infectPlayer}), slowed and starved while it runs,
 *       and then become a zombie ({@link Kind#ZOMBIE}): hungry, weak, burning in daylight
 *       without a helmet, and ignored by zombies. {@link #curePlayer} stops an infection or
 *       starts a cure of a zombie.</li>
 * </ul>
 *
 * A running change is kept in the entity's persistent data so it survives a reload.
 */
public final class Transformations {

    private Transformations() {}

    /** Ticks for a mob to change. */
    public static final int MOB_TICKS = 300;
    /** Ticks for an infected player to become a zombie. */
    public static final int PLAYER_TICKS = 1200;
    /** Ticks for a zombie player to be cured. */
    public static final int PLAYER_CURE_TICKS = 600;
    /**
     * Boolean flag in a player's persistent data; it is what keeps the zombie state across
     * reloads, because save writes nothing for ZOMBIE.
     */
    private static final String ZOMBIE_TAG = "visceral_zombie";

    /** Enum order is persisted as ordinals. */
    public enum Kind { ZOMBIFY, CURE, ZOMBIE, REANIMATED }

    /** One running change. {@code into} is what a mob turns into; players have none. */
    private static final class Change {
        /**
         * Progress is (game time - start) / duration, so 1.0 or more means the change is complete;
         * moving start forward pauses it.
         */
        final Kind kind; final long start; final int duration; final @Nullable EntityType<?> into;
        Change(Kind kind, long start, int duration, @Nullable EntityType<?> into) {
            this.kind = kind; this.start = start; this.duration = duration; this.into = into;
        }
    }

    /**
     * Wrapped by Collections.synchronizedMap, so single calls are locked, but iterating still
     * needs the map's own lock, as onServerTick takes it.
     */
    private static final Map<Entity, Change> CHANGES =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Persistent-data key of a running change. */
    private static final String SAVE = "visceral_transform";

    public static void startMob(Mob mob, Kind kind, EntityType<?> into) {
        // Replaces any running change on the mob without checking what it was.
        put(mob, new Change(kind, mob.level().getGameTime(), MOB_TICKS, into));
    }

    /** Starts the infection of {@code p}, unless they are already infected or a zombie. */
    public static void infectPlayer(ServerPlayer p) {
        Change now = CHANGES.get(p);
        // An infection or an existing zombie makes this a no-op, but a cure that is in progress is
        // replaced by a new infection.
        if (now != null && (now.kind == Kind.ZOMBIE || now.kind == Kind.ZOMBIFY)) return;
        put(p, new Change(Kind.ZOMBIFY, p.level().getGameTime(), PLAYER_TICKS, null));
        p.displayClientMessage(Component.translatable("visceral.zombie.infected"), true);
    }

    /** A cure reached {@code p}: an infection stops at once, a zombie starts being cured.
     *  Returns false if there was nothing to cure or a cure is already running. */
    public static boolean curePlayer(ServerPlayer p) {
        Change now = CHANGES.get(p);
        // False for no change, or for a cure already running.
        if (now == null || now.kind == Kind.CURE) return false;
        if (now.kind == Kind.ZOMBIFY) {
            // A running infection is dropped outright, with no cure countdown.
            end(p);
            p.displayClientMessage(Component.translatable("visceral.zombie.stopped"), true);
            return true;
        }
        // Any other kind, such as ZOMBIE, is replaced by a CURE that counts PLAYER_CURE_TICKS from
        // now.
        put(p, new Change(Kind.CURE, p.level().getGameTime(), PLAYER_CURE_TICKS, null));
        p.displayClientMessage(Component.translatable("visceral.zombie.curing"), true);
        return true;
    }

    /** Is {@code e} a zombie player, including one that is still being cured? */
    public static boolean isZombie(Entity e) {
        Change c = CHANGES.get(e);
        // && binds tighter than ||, so this reads ZOMBIE, or CURE on a player; a mob being cured
        // does not count.
        return c != null && (c.kind == Kind.ZOMBIE || c.kind == Kind.CURE && e instanceof Player);
    }

    /**
     * Map, persistent data, then packet: the packet's elapsed time is taken from the same change
     * just stored.
     */
    private static void put(LivingEntity e, Change c) {
        CHANGES.put(e, c);
        save(e, c);
        send(e, c);
    }

    private static void end(LivingEntity e) {
        CHANGES.remove(e);
        e.getPersistentData().remove(SAVE);
        // Kind -1 tells trackers that no change is running.
        VisceralNetwork.sendToTrackers(e,
                new TransformPacket(e.getId(), -1, 0, 0));
        // Clearing the flag keeps onLogin from bringing the zombie back later.
        if (e instanceof Player p) p.getPersistentData().remove(ZOMBIE_TAG);
    }

    /** Saves and re-pushes {@code e}'s running change, if any. */
    public static void resend(LivingEntity e) {
        Change c = CHANGES.get(e);
        if (c != null) { save(e, c); send(e, c); }
    }

    private static void send(LivingEntity e, Change c) {
        // The elapsed time, not the start: the client's clock is not the server's.
        int elapsed = (int) (e.level().getGameTime() - c.start);
        VisceralNetwork.sendToTrackers(e,
                new TransformPacket(e.getId(), c.kind.ordinal(), elapsed, c.duration));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        List<Map.Entry<Entity, Change>> all;
        // The entries are copied under the map's lock, so the put and remove calls inside the loop
        // do not disturb the iteration.
        synchronized (CHANGES) { all = new ArrayList<>(CHANGES.entrySet()); }
        for (var e : all) {
            // Dead, removed or non-living keys are dropped from the map only; their persistent
            // data is left as it is.
            if (!(e.getKey() instanceof LivingEntity living) || !living.isAlive() || living.isRemoved()) {
                CHANGES.remove(e.getKey());
                continue;
            }
            Change c = e.getValue();
            // A dying body pauses its change: the start moves forward by the tick.
            if (c.kind != Kind.ZOMBIE && Dying.isDying(living)) {
                // Shifting start keeps elapsed fixed: with start 1000 at tick 1100, elapsed is
                // 100, and on the next tick start 1001 at 1101 still gives 100. This put touches
                // only the map and neither saves nor sends. ZOMBIE is exempt because it has no
                // countdown.
                CHANGES.put(living, new Change(c.kind, c.start + 1, c.duration, c.into));
                continue;
            }
            step(living, c);
        }
    }

    private static void step(LivingEntity e, Change c) {
        if (!(e.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // The max guards a zero duration, for example one restored from a bad save. As an example,
        // start 0 at tick 150 with duration 300 gives t = 0.5.
        double t = (double) (now - c.start) / Math.max(1, c.duration);

        // A zombie is a lasting state, not a countdown.
        if (c.kind == Kind.ZOMBIE) {
            // Every ZOMBIE change comes from a player path, which is why the cast is made.
            zombieLife((Player) e, now);
            return;
        }

        // The save runs every 20 ticks of elapsed time, so a reload loses at most 19 ticks of
        // progress.
        if ((now - c.start) % 20 == 0) save(e, c); // progress survives reload
        if ((now - c.start) % 40 == 0) {
            // Slowed harder as it nears the end.
            int level2 = t > 0.6 ? 1 : 0;
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    60, level2, false, false));
            if (e instanceof Player && c.kind == Kind.ZOMBIFY) {
                e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 1, false, false));
                // Nausea is added once the infection is past half, so from tick 600 of 1200.
                if (t > 0.5) e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false));
            }
            // A one-in-three chance on each 40-tick beat; infection plays the zombie-villager
            // sound and every other kind plays breathing.
            if (level.random.nextInt(3) == 0) level.playSound(null, e.getX(), e.getY(), e.getZ(),
                    c.kind == Kind.ZOMBIFY ? SoundEvents.ZOMBIE_VILLAGER_AMBIENT : SoundEvents.PLAYER_BREATH,
                    SoundSource.NEUTRAL, 0.6f, 0.8f);
        }
        if (t < 1) return;

        if (e instanceof ServerPlayer p) {
            if (c.kind == Kind.ZOMBIFY) {
                // The infection completes: the player becomes a zombie, flagged so it lasts.
                put(p, new Change(Kind.ZOMBIE, now, 1, null));
                p.getPersistentData().putBoolean(ZOMBIE_TAG, true);
                // Nearby zombies stop hunting them.
                for (var z : level.getEntitiesOfClass(Zombie.class, p.getBoundingBox().inflate(32),
                        z -> z.getTarget() == p)) {
                    z.setTarget(null);
                }
                p.displayClientMessage(Component.translatable("visceral.zombie.turned"), true);
                level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ZOMBIE_VILLAGER_CONVERTED,
                        SoundSource.PLAYERS, 1.0f, 0.8f);
            } else {
                // The cure completes.
                end(p);
                p.displayClientMessage(Component.translatable("visceral.zombie.cured"), true);
                level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ZOMBIE_VILLAGER_CURE,
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            return;
        }

        // Done for a mob: it is converted into its target type.
        CHANGES.remove(e);
        e.getPersistentData().remove(SAVE);
        if (e instanceof Mob mob && c.into != null) {
            Mob made = Entities.convert(mob,
                    (EntityType<? extends Mob>) c.into, true);
            level.sendParticles(Particles.effect(0.6f, 0.45f, 0.75f),
                    e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 40, 0.3, 0.5, 0.3, 1);
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                    c.kind == Kind.CURE ? SoundEvents.ZOMBIE_VILLAGER_CURE : SoundEvents.ZOMBIE_VILLAGER_CONVERTED,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
            // convert may give null, in which case effects still play but nothing is carried over.
            if (made != null) {
                made.setPersistenceRequired();
                // The serum carried by the old body and its curer move to the new one.
                SerumUpkeep.carry(mob, made);
                // The curer UUID is copied only when the old body had one.
                if (e.getPersistentData().hasUUID("visceral_curer")) {
                    made.getPersistentData().putUUID("visceral_curer",
                            e.getPersistentData().getUUID("visceral_curer"));
                }
            }
        }
        // The clear packet goes out under the old body's id even when no conversion happened, for
        // example when into is null.
        VisceralNetwork.sendToTrackers(e, new TransformPacket(e.getId(), -1, 0, 0));
    }

    /** The lasting penalties of a zombie player: hunger and weakness, and catching fire in
     *  daylight under open sky without a helmet. */
    private static void zombieLife(Player p, long now) {
        // Timing here uses absolute game time, not time since the change began, so every zombie
        // player is hit on the same ticks.
        if (now % 40 == 0) {
            p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false));
        }
        // Burning needs day, survival or adventure mode, no water, rain or bubbles, and an empty
        // head slot; after that, the sky and brightness are checked at eye height.
        if (now % 20 == 0 && p.level().isDay() && !p.isCreative() && !p.isSpectator()
                && !p.isInWaterRainOrBubble() && p.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            BlockPos head = BlockPos.containing(p.getX(), p.getEyeY(), p.getZ());
            if (p.level().canSeeSky(head) && p.getLightLevelDependentMagicValue() > 0.5f) {
                Entities.ignite(p, 8);
            }
        }
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Only server-side targets are checked; a zombie turning on a zombie player, including one
        // being cured, is cancelled.
        if (event.getEntity() instanceof Zombie && event.getNewTarget() != null
                && !event.getNewTarget().level().isClientSide()
                && isZombie(event.getNewTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        LogOnce.guard("a player's change as they join", () -> {
            Player p = event.getEntity();
            // A saved change continues; otherwise the zombie flag brings the zombie state back.
            if (!restore(p) && p.getPersistentData().getBoolean(ZOMBIE_TAG))
                put(p, new Change(Kind.ZOMBIE, p.level().getGameTime(), 1, null));
        });
    }

    /** A mob joining a level picks up a saved change where it stopped. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        // A mob that is already tracked keeps its live entry instead of being reset from an older
        // save.
        if (!CHANGES.containsKey(mob)) restore(mob);
    }

    private static void save(LivingEntity e, @Nullable Change c) {
        // A zombie saves no change; its flag carries it.
        if (c == null || c.kind == Kind.ZOMBIE) { e.getPersistentData().remove(SAVE); return; }
        CompoundTag t = new CompoundTag();
        t.putInt("Kind", c.kind.ordinal());
        // Elapsed ticks are stored rather than start, because the game clock differs after a
        // reload.
        t.putInt("Done", (int) (e.level().getGameTime() - c.start));
        t.putInt("Of", c.duration);
        if (c.into != null) t.putString("Into", BuiltInRegistries.ENTITY_TYPE.getKey(c.into).toString());
        e.getPersistentData().put(SAVE, t);
    }

    private static boolean restore(LivingEntity e) {
        CompoundTag t = e.getPersistentData().getCompound(SAVE);
        if (t.isEmpty()) return false;
        Kind[] kinds = Kind.values();
        // The stored ordinal is clamped, so 7 becomes REANIMATED and -1 becomes ZOMBIFY.
        Kind kind = kinds[Math.max(0, Math.min(kinds.length - 1, t.getInt("Kind")))];
        EntityType<?> into = t.contains("Into")
                ? BuiltInRegistries.ENTITY_TYPE.getOptional(Ids.parse(t.getString("Into"))).orElse(null) : null;
        // Players have no target type, so only mobs are refused here.
        if (e instanceof Mob && into == null) {
            // A mob's change whose target no longer resolves cannot be continued.
            e.getPersistentData().remove(SAVE);
            return false;
        }
        // start is rebuilt as now - Done: Done 150 at tick 5000 gives start 4850, which leaves 150
        // of a 300-tick change.
        put(e, new Change(kind, e.level().getGameTime() - t.getInt("Done"), t.getInt("Of"), into));
        return true;
    }

    /** Stops a running change of {@code kind}, and only that kind. */
    public static boolean stop(Mob mob, Kind kind) {
        Change c = CHANGES.get(mob);
        // Returns false when nothing runs or a different kind runs; the other kind is left
        // untouched.
        if (c == null || c.kind != kind) return false;
        end(mob);
        return true;
    }

    /** Stops whatever change is running or saved on {@code e}, players included. */
    public static boolean stopAny(LivingEntity e) {
        // Also catches a change that is only saved or flagged and not in the map, such as a body
        // whose map entry was dropped.
        if (CHANGES.containsKey(e) || !e.getPersistentData().getCompound(SAVE).isEmpty()
                || e.getPersistentData().getBoolean(ZOMBIE_TAG)) {
            end(e);
            return true;
        }
        return false;
    }

    /** Re-pushes the change after a dimension change. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Change c = CHANGES.get(event.getEntity());
        if (c != null) send(event.getEntity(), c);
    }

    /** Carries the change over to the new player object, except after a death. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // After a death nothing is copied, so the new player starts clean; the old entry is
        // dropped by the tick's liveness check.
        if (event.isWasDeath()) return;
        Change c = CHANGES.remove(event.getOriginal());
        if (c != null) CHANGES.put(event.getEntity(), c);
        // Copied unconditionally: a missing SAVE becomes an empty compound, which restore treats
        // as nothing saved.
        event.getEntity().getPersistentData().put(SAVE,
                event.getOriginal().getPersistentData().getCompound(SAVE));
        event.getEntity().getPersistentData().putBoolean(ZOMBIE_TAG,
                event.getOriginal().getPersistentData().getBoolean(ZOMBIE_TAG));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        LogOnce.guard("a player's change as they respawn", () -> {
            Change c = CHANGES.get(event.getEntity());
            if (c != null) send(event.getEntity(), c);
        });
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A new viewer is sent the running change of the body it starts seeing.
        if (!(event.getTarget() instanceof LivingEntity e)
                || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        Change c = CHANGES.get(e);
        // Sent only to the new viewer, with the elapsed time measured on the server.
        if (c != null) VisceralNetwork.sendTo(viewer,
                new TransformPacket(e.getId(),
                        c.kind.ordinal(), (int) (e.level().getGameTime() - c.start), c.duration));
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Only the in-memory map is cleared; saved data and flags carry the state into the next
        // session.
        CHANGES.clear();
    }
}
