/*
 * Tracks drowsiness as a drowsy effect whose amplifier is the level minus one, and treats the top
 * level as sleep. Doses, knockouts and the serum all rewrite that effect, either through set or
 * through a two-step chain built by hand. The per-tick handler then reads the level back, lays
 * sleepers down through Knockdowns, tells trackers with SleepingPacket, and wakes them when they
 * are hit hard or stood up. Four shared server-side collections record who darted whom, pending
 * wakes, who is lying and who was knocked out, while the other event handlers block a sleeper's
 * actions.
 */
package dev.tomer.visceral.sleep;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.SleepingPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerSleepInBedEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;

/**
 * Drowsiness and sleep, kept as the {@link SleepRegistry#DROWSY} effect. Each
 * dose raises the level; at the top level the entity is asleep: it lies down,
 * mobs drop their target, players can't act, and a hard enough hit wakes it.
 */
public final class Drowsy {

    private Drowsy() {}

    /**
     * Levels run from 1 to MAX_LEVEL, and the amplifier is one less, so MAX_LEVEL 5 is amplifier
     * 4, the last entry in DrowsyEffect's tables.
     */
    public static final int MAX_LEVEL = 5;
    /** Ticks at each level below the full sleep; the full sleep is sleepSeconds. */
    public static final int LEVEL_TICKS = 600;
    public static final int ASLEEP_TICKS = 1200;

    /** @return the whole-sleep duration in ticks from the sleepSeconds
     *  setting, at least one tick. */
    public static int asleepTicks() {
        // Config seconds times 20 ticks, rounded: 30 seconds gives 600 ticks, while 0.01 seconds
        // rounds to 0 and is lifted to 1, so a sleep never gets a zero duration.
        return Math.max(1, (int) Math.round(
                VisceralConfig.setting(VisceralConfig.COMMON.sleepSeconds) * 20.0));
    }

    /** Damage at or above this wakes a sleeper. */
    public static final float WAKE_DAMAGE = 4.0F;

    /** Who last darted each entity. */
    private static final Map<LivingEntity, UUID> DARTED_BY =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Sleepers hit hard enough to wake on their next tick. */
    private static final Set<LivingEntity> TO_WAKE =
            Collections.synchronizedSet(Collections.newSetFromMap(EntityKeys.<LivingEntity, Boolean>weakMap()));
    /** Sleepers currently laid down; trackers are told through SleepingPacket. */
    private static final Set<LivingEntity> LYING =
            Collections.synchronizedSet(Collections.newSetFromMap(EntityKeys.<LivingEntity, Boolean>weakMap()));
    /** Sleepers put down by a knockout; they wake to the groggy level. */
    private static final Set<LivingEntity> KNOCKED =
            Collections.synchronizedSet(Collections.newSetFromMap(EntityKeys.<LivingEntity, Boolean>weakMap()));

    /** The level a knocked-out sleeper wakes to. */
    static final int GROGGY_LEVEL = 2;
    /** How long the groggy level lasts. */
    static final int GROGGY_TICKS = 200;

    /** The level the serum raises an awake target to. */
    public static final int SERUM_DROWSY_LEVEL = 3;
    public static final int SERUM_DROWSY_TICKS = 80;

    /** Client mirror of sleepers for rendering (fed by the packet). */
    private static final Set<Integer> CLIENT_SLEEPING = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // ---- state ----

    public static int level(LivingEntity entity) {
        // Only the outermost instance is read; the lower levels of a chain built by set sit hidden
        // inside it and are not seen here.
        MobEffectInstance effect = entity.getEffect(SleepRegistry.DROWSY.holder());
        // No effect reads as level 0 and amplifier 0 as level 1; an amplifier above 4 from any
        // other source is capped at MAX_LEVEL.
        return effect == null ? 0 : Math.min(MAX_LEVEL, effect.getAmplifier() + 1);
    }

    /** @return fully asleep - from any source. */
    public static boolean asleep(LivingEntity entity) {
        // Any route to the top level counts: a fifth dose, a knockout, or set called with level 5.
        return level(entity) >= MAX_LEVEL;
    }

    /** @return ticks left of the whole sleep, or 0 if they aren't asleep. */
    public static long asleepTicksLeft(LivingEntity entity) {
        MobEffectInstance effect = entity.getEffect(SleepRegistry.DROWSY.holder());
        if (!asleep(entity)) {
            return 0;
        }
        // An infinite effect reports Integer.MAX_VALUE; otherwise the remaining duration, never
        // below 1, so a sleeper on its last tick still reads as having time left.
        return effect.isInfiniteDuration() ? Integer.MAX_VALUE : Math.max(1, effect.getDuration());
    }

    /** Resets the whole sleep to the given duration, if the entity is asleep. */
    public static void shortenSleep(LivingEntity entity, int ticks) {
        // Goes through set, so the lower levels are recomputed from the new top duration and a
        // knockout's groggy follow-up is replaced by the ordinary chain; an awake entity is
        // untouched.
        if (asleep(entity)) {
            set(entity, MAX_LEVEL, ticks);
        }
    }

    /** @return whether the client was told this entity is lying asleep. */
    public static boolean sleepingBody(Entity entity) {
        // Client-side lookup by entity id, filled and emptied through setClientSleeping and
        // clearClient rather than by reading the server's LYING set.
        return CLIENT_SLEEPING.contains(entity.getId());
    }

    public static void setClientSleeping(int entityId, boolean value) {
        if (value) {
            CLIENT_SLEEPING.add(entityId);
        } else {
            CLIENT_SLEEPING.remove(entityId);
        }
    }

    /**
     * The server-stop handler clears only the server-side collections, so this is the only way the
     * client mirror is emptied wholesale.
     */
    public static void clearClient() {
        CLIENT_SLEEPING.clear();
    }

    /** @return who last darted them, if anyone. */
    public static @Nullable UUID dartedBy(LivingEntity entity) {
        // Null when no shooter was recorded; a later dart from another shooter overwrites the
        // entry.
        return DARTED_BY.get(entity);
    }

    // ---- the dose ----

    /** Lands a dose: each steps the level up, and the full sleep happens at
     *  the fifth.
     *  @return false if it didn't take (client side, dead, boss, blacklisted,
     *  or stopped by a helmet). */
    public static boolean dose(LivingEntity target, @Nullable Entity dartedBy) {
        // A refused dose leaves both the level and the dart record as they were.
        if (target.level().isClientSide() || !target.isAlive()
                || target.getType().is(Tags.EntityTypes.BOSSES)
                || MobBlacklist.listed(target)) {
            return false;
        }
        // A helmet stops half of the doses.
        if (target.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof ArmorItem) {
            // nextBoolean gives even odds, so with any ArmorItem on the head roughly every second
            // dose is lost before the level changes.
            if (target.getRandom().nextBoolean()) {
                return false;
            }
        }
        // One step per dose, capped: level 4 goes to 5, and a dose at 5 stays at 5 but restarts
        // the full sleep.
        int level = Math.min(MAX_LEVEL, level(target) + 1);
        // Reaching the top gets the configured sleep length; any lower level gets LEVEL_TICKS, for
        // example 600 ticks at level 3.
        int levelTicks = level == MAX_LEVEL ? asleepTicks() : LEVEL_TICKS;
        set(target, level, levelTicks);
        if (dartedBy != null) {
            DARTED_BY.put(target, dartedBy.getUUID());
        }
        if (level == MAX_LEVEL) {
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
        // The tick handler only lays down sleepers not yet in LYING, so a body already down has
        // its knockdown extended here to the new duration.
        if (LYING.contains(target)) {
            // Already down: keep them down for the new duration.
            lieDown(target, levelTicks);
        }
        return true;
    }

    /** Knocks the target out for the given ticks, followed by the groggy
     *  level. A longer sleep already running is kept.
     *  @return false if it didn't take (client side, dead, immune, no ticks). */
    public static boolean knockOut(LivingEntity target, int ticks) {
        if (target.level().isClientSide() || !target.isAlive()) {
            return false;
        }
        if (KnockOuts.immune(target) || ticks <= 0) {
            return false;
        }
        // Drops a wake queued by earlier damage, so the new knockout is not undone on the next
        // tick.
        TO_WAKE.remove(target);
        // Already asleep for at least this long: success is reported without shortening the
        // current sleep, for example 500 ticks left against a 300-tick knockout.
        if (asleepTicksLeft(target) >= ticks) {
            return true;
        }
        MobEffect drowsy = SleepRegistry.DROWSY.get();
        target.removeEffect(Effects.ref(drowsy));
        // The groggy level takes over when the knockout runs out.
        MobEffectInstance groggy = new MobEffectInstance(Effects.ref(drowsy),
                ticks + GROGGY_TICKS, GROGGY_LEVEL - 1, false, true, true, null);
        // Level 5 lasts ticks with groggy level 2 hidden beneath it; both count down together, so
        // groggy remains for GROGGY_TICKS after the top expires, for example 300 ticks asleep,
        // then 200 more groggy.
        target.addEffect(new MobEffectInstance(Effects.ref(drowsy),
                ticks, MAX_LEVEL - 1, false, true, true, groggy));
        // The mark makes wake step down to the groggy level; the tick handler drops it once asleep
        // turns false.
        KNOCKED.add(target);
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        if (LYING.contains(target)) {
            lieDown(target, ticks);
        }
        return true;
    }

    /** @return asleep from a knockout. */
    public static boolean knockedOut(LivingEntity target) {
        // KNOCKED can still hold an entity whose sleep has just ended, so asleep is required as
        // well.
        return asleep(target) && KNOCKED.contains(target);
    }

    /** Raises an awake target to at least the serum level; a sleeper is left
     *  as it is.
     *  @return false if it didn't take (client side, dead, immune). */
    public static boolean serum(LivingEntity target) {
        if (target.level().isClientSide() || !target.isAlive()
                || KnockOuts.immune(target)) {
            return false;
        }
        // Only awake targets change, and the level never drops: level 4 stays 4 and level 1 rises
        // to 3, each with SERUM_DROWSY_TICKS at the top.
        if (!asleep(target)) {
            set(target, Math.max(level(target), SERUM_DROWSY_LEVEL), SERUM_DROWSY_TICKS);
        }
        return true;
    }

    /** Knocks a drowsy target out for a share of the whole sleep scaled by
     *  strength (clamped to 0.25..1), at least 40 ticks. */
    public static void afterSerum(LivingEntity target, double strength) {
        if (target.isAlive() && level(target) > 0) {
            // With a 600-tick sleep, strength 0.5 gives 300 ticks and strength 0.1 is raised to
            // 0.25 for 150; with a 100-tick sleep, 0.25 gives 25, which is lifted to 40.
            knockOut(target, (int) Math.max(40L,
                    Math.round(asleepTicks() * Math.max(0.25, Math.min(1.0, strength)))));
        }
    }

    /** Knocks the body down for the sleep.
     *  @return whether it is down. */
    private static boolean lieDown(LivingEntity target, int ticks) {
        if (target.isSleeping()) {
            target.stopSleeping();
        }
        if (target instanceof ServerPlayer player) {
            // A dying player, or one Knockdowns won't floor, stays up; the tick handler then keeps
            // it out of LYING and tries again on the next tick.
            if (Dying.isDying(player) || !Knockdowns.floorable(player)) {
                return false;
            }
            player.stopRiding();
            player.ejectPassengers();
            // The knockdown's own result is returned, so a refused knockdown keeps the player out
            // of LYING.
            return Knockdowns.downPlayerFor(player, ticks);
        }
        if (target instanceof Mob mob && Knockdowns.floorable(mob)) {
            mob.stopRiding();
            mob.ejectPassengers();
            // Extend a mob that is already down rather than downing it again.
            if (Knockdowns.isDowned(mob)) {
                // holdDown lengthens the current knockdown instead of starting a new one.
                Knockdowns.holdDown(mob, ticks);
            } else {
                Knockdowns.down(mob, ticks, null, 0.0);
            }
            // Reports the downed state after the call rather than assuming success.
            return Knockdowns.isDowned(mob);
        }
        // Entities that are neither players nor mobs never lie down, though they can still be
        // asleep.
        return false;
    }

    /** Wakes a sleeper: a knocked-out one to the groggy level, any other to
     *  the level below full sleep, and gets it back up. */
    public static void wake(LivingEntity target) {
        if (!asleep(target)) {
            return;
        }
        // remove both tests for the knockout mark and clears it: a knockout steps down to level 2
        // for 200 ticks, any other sleep to level 4 for LEVEL_TICKS.
        if (KNOCKED.remove(target)) {
            set(target, GROGGY_LEVEL, GROGGY_TICKS);
        } else {
            set(target, MAX_LEVEL - 1, LEVEL_TICKS);
        }
        stopLying(target);
        getUp(target);
    }

    /** Ends the knockdown unless the entity is dying. */
    private static void getUp(LivingEntity entity) {
        if (!Dying.isDying(entity)) {
            // A knockdown shortened to zero ticks ends at once; a dying entity's knockdown is left
            // as it is.
            Knockdowns.shorten(entity, 0L);
        }
    }

    /** Clears the lying state and tells the trackers. */
    private static void stopLying(LivingEntity entity) {
        // The packet goes out only when the entity was in LYING, so repeated calls send no
        // duplicate "up" messages.
        if (LYING.remove(entity)) {
            VisceralNetwork.sendToTrackers(entity, new SleepingPacket(entity.getId(), false));
        }
    }

    // ---- the effect itself ----

    /** Replaces the effect with a chain of instances, one per level up to
     *  {@code level}: the top lasts {@code topTicks}, and each level below
     *  lasts LEVEL_TICKS longer than the one above. */
    public static void set(LivingEntity entity, int level, int topTicks) {
        Holder<MobEffect> drowsy = SleepRegistry.DROWSY.holder();
        // The old effect is removed so the new chain replaces it outright; a level of 0 or below
        // just clears it.
        entity.removeEffect(drowsy);
        if (level <= 0) {
            return;
        }
        MobEffectInstance carry = null;
        // Built from level 1 upward, each new instance wraps the previous one as its hidden
        // effect, so the one added is the top. For level 3 with topTicks 100, level 1 lasts 1300
        // ticks, level 2 lasts 700 and level 3 lasts 100.
        for (int l = 1; l <= level; l++) {
            carry = new MobEffectInstance(drowsy, ticksLeft(level, l, topTicks),
                    l - 1, false, true, true, carry);
        }
        entity.addEffect(carry);
    }

    /** Duration of level {@code l} in a chain topped at {@code level}. */
    static int ticksLeft(int level, int l, int topTicks) {
        // Each level lasts topTicks plus LEVEL_TICKS for every level above it, so each step down
        // outlives the one above by 600 ticks.
        return topTicks + LEVEL_TICKS * (level - l);
    }

    /** Stops a sleeping mob's movement.
     *  @return true when the mob is asleep and the tick is handled. */
    public static boolean sleepAiTick(Mob mob) {
        if (!asleep(mob)) {
            return false;
        }
        mob.getNavigation().stop();
        // The sideways, vertical and forward inputs, the speed and jumping are all zeroed, so the
        // mob stays put this tick and does not just lose its path.
        mob.setXxa(0.0F);
        mob.setYya(0.0F);
        mob.setZza(0.0F);
        mob.setSpeed(0.0F);
        mob.setJumping(false);
        return true;
    }

    /** Clears the mob's target and aggression. */
    private static void forgetTarget(Mob mob) {
        // Both the goal-based target and the brain's attack memory are cleared, so mobs driven by
        // either one lose their target.
        if (mob.getTarget() != null) {
            mob.setTarget(null);
        }
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        mob.setAggressive(false);
        // Defuse a swelling creeper.
        if (mob instanceof Creeper creeper) {
            // A negative swell direction makes the creeper's fuse count back down instead of going
            // on.
            creeper.setSwellDir(-1);
        }
    }

    // ---- events ----

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }
        // Woken on the next tick.
        if (event.getAmount() >= WAKE_DAMAGE && asleep(target)) {
            // Amounts below WAKE_DAMAGE, such as 3.9, leave the sleeper asleep; the wake itself
            // happens on the entity's next living tick.
            TO_WAKE.add(target);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        // The isEmpty test skips the synchronized removal in the usual case where no wakes are
        // pending.
        if (!TO_WAKE.isEmpty() && TO_WAKE.remove(entity)) {
            wake(entity);
        }
        if (!asleep(entity)) {
            if (!KNOCKED.isEmpty()) {
                // Once the entity is awake the knockout mark goes, whether the sleep ran out or
                // the entity was woken.
                KNOCKED.remove(entity);
            }
            // No longer asleep: stop lying, and get up once the effect is gone.
            if (!LYING.isEmpty() && LYING.contains(entity)) {
                stopLying(entity);
                // While a lower drowsy level remains, the knockdown keeps the length it was given;
                // it is ended early only once no effect is left.
                if (level(entity) == 0) {
                    getUp(entity);
                }
            }
            return;
        }
        if (entity instanceof Mob mob) {
            // Repeated on every sleeping tick, so a target set by other code is cleared again.
            forgetTarget(mob);
        }
        if (LYING.contains(entity)) {
            // Knocked back up by something else: wake.
            if (!Knockdowns.isDowned(entity)) {
                wake(entity);
            }
        } else if (entity.isAlive()) {
            // Retried each tick until the body goes down; the Integer.MAX_VALUE reported for an
            // infinite sleep is capped at a quarter of that before being passed on as ticks.
            if (lieDown(entity, (int) Math.min(Integer.MAX_VALUE / 4, asleepTicksLeft(entity)))) {
                LYING.add(entity);
                VisceralNetwork.sendToTrackers(entity, new SleepingPacket(entity.getId(), true));
            }
        }
    }

    /** Sleepers take no new target. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Only switches to a new target are blocked; clearing a target to null still goes through.
        if (event.getNewTarget() != null && asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Tells players who start tracking a lying body. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The packet sent at lay-down reached only the trackers of that moment, so a player who
        // starts tracking later is told here.
        if (LYING.contains(event.getTarget()) && event.getEntity() instanceof ServerPlayer viewer) {
            VisceralNetwork.sendTo(viewer, new SleepingPacket(event.getTarget().getId(), true));
        }
    }

    /** Carries the lying state over when a player is cloned without dying. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only a clone without death moves the entry to the new player object; on death nothing is
        // carried over.
        if (!event.isWasDeath() && LYING.remove(event.getOriginal())) {
            LYING.add(event.getEntity());
        }
    }

    /** Sleepers can't use a bed. */
    @SubscribeEvent
    public static void onSleepInBed(PlayerSleepInBedEvent event) {
        if (asleep(event.getEntity())) {
            event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        }
    }

    /** Sleepers can't attack. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // The direct entity is checked, so damage delivered through a projectile is not blocked
        // here.
        if (event.getSource().getDirectEntity() instanceof LivingEntity attacker && asleep(attacker)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerAttack(AttackEntityEvent event) {
        if (asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Cancelling the break speed stops mining progress, which the click handlers alone would
        // not cover.
        if (asleep(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Clears only the server-side collections; the client mirror is left for clearClient.
        DARTED_BY.clear();
        TO_WAKE.clear();
        LYING.clear();
        KNOCKED.clear();
    }
}
