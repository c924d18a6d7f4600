/*
 * Holds a server player who would otherwise die at a sliver of health in a dying state, until they
 * are revived, bleed out or give up. onDeath cancels a qualifying death, and strikeDown records
 * the cause and start time in DYING, saves a persistent flag and pins the player down. While the
 * player is dying, the tick, attack, target, interaction and travel handlers keep them there.
 * revive, die, logout and server stop each end the state by removing the DYING entry first.
 * CERTAIN holds the death message while a real death runs, and FINAL marks the tick of a finishing
 * blow so that death is let through.
 */
package dev.tomer.visceral.hit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.VisceralAdvancements;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.chem.Transformations;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.DyingPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityTravelToDimensionEvent;
import dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.platform.event.level.BlockEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.sound.ServerSounds;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Every member is static, so all dying state lives in these maps for the whole server process and
 * is keyed by player UUID. Only the client set is keyed by entity id.
 */
public final class Dying {

    /** The health a dying player is held at. */
    public static final float SLIVER = 0.5F;
    /** Health a revival restores. */
    public static final float REVIVED_HEALTH = 4.0F;

    /** Reach for reviving with a held potion. */
    private static final double REACH = 6.0;

    /** A dying player: the source and death message of the held death, and the game time it began. */
    private record State(DamageSource source, Component message, long since) {}

    /**
     * Presence of a UUID here is the server-side dying flag. Every exit path starts by calling
     * remove and acts only if it got a State back, so a revive and a death for the same player
     * cannot both act on one entry.
     */
    private static final Map<UUID, State> DYING = new ConcurrentHashMap<>();
    /** Death message to keep while the real death finishes. */
    private static final Map<UUID, Component> CERTAIN = new ConcurrentHashMap<>();
    /** Entity ids of dying players, client-side. */
    private static final Set<Integer> CLIENT = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Game time of each player's final blow. */
    private static final Map<UUID, Long> FINAL = new ConcurrentHashMap<>();

    /** Persistent data key, so a player who left while dying is checked again on login. */
    private static final String SAVED = "visceral_dying";
    /** Weakness and slowness after rising, in ticks. */
    private static final int WEAK_TICKS = 600;

    private Dying() {}

    /**
     * The client answers from the entity-id set fed by setClient, and the server answers from
     * DYING. A null or non-player entity fails the instanceof test and gives false.
     */
    public static boolean isDying(@Nullable Entity e) {
        if (e instanceof Player p) {
            return p.level().isClientSide()
                    ? CLIENT.contains(p.getId())
                    : DYING.containsKey(p.getUUID());
        }
        return false;
    }

    /** Client side only. */
    public static void setClient(int id, boolean dying) {
        // Adding an id that is already present, or removing one that is absent, changes nothing,
        // so repeated packets are harmless.
        if (dying) {
            CLIENT.add(id);
        } else {
            CLIENT.remove(id);
        }
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    /** The held death message of a player whose real death is under way. */
    @Nullable
    public static Component deathMessage(LivingEntity e) {
        // This is non-null only between a held death being released and the respawn, login or
        // server stop that clears CERTAIN.
        return e instanceof Player p ? CERTAIN.get(p.getUUID()) : null;
    }

    /**
     * Whether this death message is one already held for a player's death, compared by identity.
     */
    public static boolean toldAlready(@Nullable Component message) {
        // The check uses reference equality, so an equal but separately built component gives
        // false. An empty CERTAIN returns before any iteration.
        if (message == null || CERTAIN.isEmpty()) {
            return false;
        }
        for (Component kept : CERTAIN.values()) {
            if (kept == message) {
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcasts a death message the way vanilla does, honouring the game rule and the team's
     * death message visibility.
     */
    static void tellDeath(ServerPlayer p, Component message) {
        // With the game rule off nothing is sent. A player with no team counts as ALWAYS, and any
        // visibility not listed, such as NEVER, falls to the empty default and sends nothing.
        if (!p.serverLevel().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            return;
        }
        PlayerList list = p.server.getPlayerList();
        PlayerTeam team = p.getTeam();
        Team.Visibility shown = team == null ? Team.Visibility.ALWAYS : team.getDeathMessageVisibility();
        switch (shown) {
            case ALWAYS -> list.broadcastSystemMessage(message, false);
            case HIDE_FOR_OTHER_TEAMS -> list.broadcastSystemToTeam(p, message);
            case HIDE_FOR_OWN_TEAM -> list.broadcastSystemToAllExceptTeam(p, message);
            default -> {
            }
        }
    }

    /** Record the killing blow, so a death in this same tick is let through rather than held. */
    public static void finalBlow(ServerPlayer p) {
        // This overwrites any earlier entry, so each player keeps only their latest final-blow
        // tick.
        FINAL.put(p.getUUID(), p.level().getGameTime());
    }

    private static boolean isFinal(ServerPlayer p) {
        // Only an exact tick match counts. After finalBlow at game time 1000, a death at tick 1000
        // passes straight through, while a death at 1001 is judged by goesDown again.
        Long at = FINAL.get(p.getUUID());
        return at != null && at == p.level().getGameTime();
    }

    /** Whether this is a singleplayer world with no one else connected. */
    public static boolean alone(boolean singlePlayer, int players) {
        // For example, a singleplayer world with only its host connected gives true. The same
        // world with a second player connected (2 players), or any dedicated server, gives false.
        return singlePlayer && players <= 1;
    }

    /** Whether this death puts the player down dying instead. */
    static boolean goesDown(ServerPlayer p, DamageSource source) {
        // Every condition must hold, and they are checked left to right with short-circuiting, so
        // the config switch is read first. The damage exemptions here match those in onAttacked,
        // so damage that kills outright is also damage that can still reach a dying player.
        return VisceralConfig.COMMON.downedState.get()
                && !p.isCreative() && !p.isSpectator()
                // A fake player has no client to show this to.
                && p.connection != null && !Platform.services().isFakePlayer(p)
                && (VisceralConfig.COMMON.downedAlone.get() || !alone(p.server.isSingleplayer(), p.server.getPlayerCount()))
                && !Chemistry.immortal(p)
                && !PermaWreck.holdsOn(p, source)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.is(DamageTypes.LAVA) && !p.isInLava()
                && !Stoning.turnsToStone(source)
                // Never left dying below the world.
                && p.getY() > Entities.minY(p.level());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // HIGHEST priority lets this run before other listeners. A death some other listener has
        // already cancelled is left alone.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) {
            return;
        }

        // A real death already under way: let it through.
        if (CERTAIN.containsKey(p.getUUID())) {
            return;
        }

        // A dying player finished off by other damage: let the death through, keeping the
        // death message from when they went down.
        State state = DYING.remove(p.getUUID());
        if (state != null) {
            finalBlow(p);
            p.getPersistentData().remove(SAVED);
            CERTAIN.put(p.getUUID(), state.message());
            send(p, false);
            return;
        }

        // A death in the same tick as a recorded final blow, or one that goesDown rejects,
        // proceeds normally.
        if (isFinal(p) || !goesDown(p, event.getSource())) {
            return;
        }

        // The event is cancelled before strikeDown runs. If strikeDown throws, the catch undoes
        // the map entry and the saved flag, sets health to zero and uncancels, so the player dies
        // as they would have without this class.
        event.setCanceled(true);
        try {
            strikeDown(p, event.getSource(), true);
        } catch (RuntimeException e) {
            LogOnce.warn("a player going down dying", e);
            // Undo what ran and let the death happen.
            DYING.remove(p.getUUID());
            p.getPersistentData().remove(SAVED);
            p.setHealth(0.0F);
            event.setCanceled(false);
        }
    }

    // ---- Going down -----------------------------------------------------

    private static void strikeDown(ServerPlayer p, DamageSource source, boolean tell) {
        // Take the death message before health changes.
        Component message = p.getCombatTracker().getDeathMessage();
        // The since field is the start point for bleedOutLeft. The persistent SAVED flag is what
        // lets onLogin put the player down again after they leave or the server goes down
        // mid-dying.
        DYING.put(p.getUUID(), new State(source, message, p.level().getGameTime()));
        p.getPersistentData().putBoolean(SAVED, true);
        // Health is set only after the death message above was read, so the message still reflects
        // the fatal damage.
        p.setHealth(SLIVER);

        // Sleeping, riding, sprinting, burning and any open container are all ended so the dying
        // player is left in one plain state.
        if (p.isSleeping()) {
            p.stopSleeping();
        }
        p.stopRiding();
        p.setSprinting(false);
        p.clearFire();
        if (p.containerMenu != p.inventoryMenu) {
            p.closeContainer();
        }

        // The duration is Integer.MAX_VALUE >>> 2, which is 536,870,911. dyingTick applies it
        // again whenever Knockdowns no longer reports the player as downed.
        Knockdowns.holdDown(p, Integer.MAX_VALUE >>> 2);
        // Trackers get the dying flag, while the player alone gets the cause message and the
        // bleed-out clock.
        send(p, true);
        VisceralNetwork.sendTo(p, DyingPacket.cause(message));
        sendBleedOut(p);

        // onLogin passes false, so re-downing a returning player does not broadcast the death
        // message again.
        if (tell) {
            LogOnce.guard("a dying player's death message", () -> tellDeath(p, message));
        }
        // Each guarded step is handed to LogOnce.guard separately, so a failure in the broadcast
        // does not stop mobs from dropping the player as a target.
        LogOnce.guard("mobs turning away from a dying player", () -> loseInterest(p));
    }

    /** Seconds left to bleed out, or -1 when not dying or the timer is off. */
    public static int bleedOutLeft(ServerPlayer p) {
        // A limit of zero or less turns the timer off, and so does a player who is not dying. Both
        // give -1.
        State s = DYING.get(p.getUUID());
        int limit = VisceralConfig.COMMON.bleedOutSeconds.get();
        if (s == null || limit <= 0) {
            return -1;
        }
        // Elapsed ticks are divided by 20 with integer division, then clamped at 0. For example,
        // with a limit of 60, since 1000 and a current time of 1450: 450 / 20 = 22, and 60 - 22 =
        // 38 seconds.
        return (int) Math.max(0, limit - (p.level().getGameTime() - s.since()) / 20);
    }

    /** Tells the player how many seconds they have left, if the timer runs. */
    private static void sendBleedOut(ServerPlayer p) {
        // When the timer is off the result is -1, so no bleed-out packet is sent.
        int left = bleedOutLeft(p);
        if (left >= 0) {
            VisceralNetwork.sendTo(p, DyingPacket.bleedOut(left));
        }
    }

    /** Mobs within 48 blocks that target the player drop the target. */
    private static void loseInterest(ServerPlayer p) {
        // The filter keeps only mobs whose current target is this player; other mobs in the box
        // are left alone.
        List<Mob> mobs = p.level().getEntitiesOfClass(
                Mob.class, p.getBoundingBox().inflate(48.0), m -> m.getTarget() == p);
        for (Mob m : mobs) {
            m.setTarget(null);
        }
    }

    // ---- Staying alive and giving way -----------------------------------

    /**
     * Revive a dying player. Returns whether there was one to revive. The survivor leaves
     * weakened and slowed for thirty seconds.
     */
    public static boolean revive(ServerPlayer p, @Nullable Entity by) {
        // Removing first makes this the single claim on the dying state. A second revive, or a die
        // for the same player, then finds nothing and returns false.
        if (DYING.remove(p.getUUID()) == null) {
            return false;
        }
        p.getPersistentData().remove(SAVED);

        // Taking the maximum never lowers health. A player already above 4 keeps their current
        // health.
        p.setHealth(Math.max(p.getHealth(), REVIVED_HEALTH));
        patchUp(p);
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, WEAK_TICKS, 0));
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, WEAK_TICKS, 0));

        // Trackers receive the revived packet, and Knockdowns releases the hold that strikeDown
        // and dyingTick applied.
        VisceralNetwork.sendToTrackers(p, DyingPacket.revived(p.getId()));
        Knockdowns.releasePlayer(p);

        if (p.level() instanceof ServerLevel level) {
            ServerSounds.play(level, p.getX(), p.getY(), p.getZ(), "player.revive",
                    SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8F, 1.0F);
            level.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 0.4, p.getZ(),
                    6, 0.4, 0.2, 0.4, 0.05);
        }

        // The advancement and both messages need a reviver who is a server player other than the
        // one revived. A null or non-player reviver, such as a command from the console, skips
        // them.
        if (by instanceof ServerPlayer reviver && reviver != p) {
            VisceralAdvancements.award(reviver, "bring_someone_back");
            reviver.displayClientMessage(Component.translatable("visceral.dying.revived_them",
                    p.getDisplayName()), true);
            p.displayClientMessage(Component.translatable("visceral.dying.revived_by",
                    reviver.getDisplayName()), true);
        }
        return true;
    }

    /**
     * Clears what the fall left on a rising player: combat and chemistry state, wounds, stuck
     * arrows and stingers, fire, lost air, freezing and fall distance.
     */
    static void patchUp(ServerPlayer p) {
        // Combat, chemistry, wounds, fall tracking and the player's own counters are each reset
        // here, and Transformations.resend is called as well.
        Combat.patchUp(p);
        Chemistry.patchUp(p);
        Transformations.resend(p);
        Wounded.reset(p);
        p.setArrowCount(0);
        p.setStingerCount(0);
        p.clearFire();
        p.setAirSupply(p.getMaxAirSupply());
        p.setTicksFrozen(0);
        p.fallDistance = 0;
        DownedFalls.forget(p);
    }

    /**
     * Ends a dying player for real, with the source they went down to. Returns whether they were
     * dying.
     */
    public static boolean die(ServerPlayer p) {
        // Removing the entry first means a second call returns false. CERTAIN is filled before
        // p.die, so onDeath lets that death through and deathMessage returns the held message. The
        // finally block clears CERTAIN even if die throws.
        State s = DYING.remove(p.getUUID());
        if (s == null) {
            return false;
        }
        p.getPersistentData().remove(SAVED);
        send(p, false);
        CERTAIN.put(p.getUUID(), s.message());
        try {
            p.setHealth(0.0F);
            p.die(s.source());
        } finally {
            CERTAIN.remove(p.getUUID());
        }
        return true;
    }

    /**
     * The player chose to respawn: a dying player dies now; otherwise their client is told they
     * are no longer dying.
     */
    public static void chooseRespawn(ServerPlayer p) {
        // A player who is not dying still gets a revived packet, which brings their client back in
        // line with the server.
        if (!die(p)) {
            VisceralNetwork.sendTo(p, DyingPacket.revived(p.getId()));
        }
    }

    // ---- The hold -------------------------------------------------------

    /**
     * Attacks on a dying player are cancelled, except damage that bypasses invulnerability, lava
     * and stoning.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        // HIGH priority cancels the attack before lower-priority listeners see it. Bypassing
        // damage, lava and stoning are let through so they can still kill the player.
        if (event.getEntity() instanceof ServerPlayer p
                && DYING.containsKey(p.getUUID())
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !event.getSource().is(DamageTypes.LAVA)
                && !Stoning.turnsToStone(event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** Mobs may not take a dying player as their target. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // This blocks mobs from newly choosing a dying player as their target. loseInterest
        // already cleared the mobs that targeted them when they went down.
        if (event.getNewTarget() instanceof ServerPlayer p
                && DYING.containsKey(p.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // This acts only once per tick, at the END phase, on the server, and only for a dying
        // player.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer p)
                || !DYING.containsKey(p.getUUID())) {
            return;
        }
        LogOnce.guard("a dying player's tick", () -> dyingTick(p));
    }

    private static void dyingTick(ServerPlayer p) {
        // The order of checks matters. A dead player is forgotten, a creative or spectator player
        // is revived, and an expired clock kills the player. Only a player still dying after all
        // three gets the clock resend, the health cap and the hold.
        if (!p.isAlive()) {
            over(p);
            return;
        }
        if (p.isCreative() || p.isSpectator()) {
            revive(p, null);
            return;
        }
        // The check is for exactly 0, because bleedOutLeft clamps at 0 and returns -1 when the
        // timer is off, so a disabled timer never kills.
        if (bleedOutLeft(p) == 0) {
            die(p);
            return;
        }
        // Resend the clock every five seconds.
        if (p.level().getGameTime() % 100 == 0) {
            // This runs only on ticks whose game time is a multiple of 100, such as 1100 or 1200,
            // which is every five seconds at 20 ticks per second.
            sendBleedOut(p);
        }
        // Any healing from potions or regeneration is pulled back down, so health stays at SLIVER
        // while the player is dying.
        if (p.getHealth() > SLIVER) {
            p.setHealth(SLIVER);
        }
        if (!Knockdowns.isDowned(p)) {
            Knockdowns.holdDown(p, Integer.MAX_VALUE >>> 2);
        }
    }

    /** A dying player who is no longer alive: forget the dying state. */
    private static void over(ServerPlayer p) {
        // over does not call p.die or fill CERTAIN, because the player is already dead. It only
        // clears the dying records and updates trackers.
        DYING.remove(p.getUUID());
        p.getPersistentData().remove(SAVED);
        send(p, false);
    }

    // ---- Coming back to life --------------------------------------------

    /** A respawn after death clears everything kept for that death. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End through the exit portal also raises this event but does not follow a
        // death, so held state is kept.
        if (event.isEndConquered()) {
            return;
        }
        DYING.remove(event.getEntity().getUUID());
        CERTAIN.remove(event.getEntity().getUUID());
        event.getEntity().getPersistentData().remove(SAVED);
    }

    /** A dying player who logs out dies. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGHEST priority runs die while the player is still connected. If die throws, the DYING
        // entry is still removed so it does not outlive the session.
        if (event.getEntity() instanceof ServerPlayer p
                && DYING.containsKey(p.getUUID())) {
            try {
                die(p);
            } catch (RuntimeException e) {
                DYING.remove(p.getUUID());
                LogOnce.warn("a dying player leaving", e);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Any leftover in-memory state is dropped, so only the persisted SAVED flag decides
        // whether the player goes down again.
        DYING.remove(p.getUUID());
        CERTAIN.remove(p.getUUID());
        if (!p.getPersistentData().getBoolean(SAVED)) {
            return;
        }
        p.getPersistentData().remove(SAVED);
        // A dead player has nothing to restore. The flag has already been removed just above.
        if (!p.isAlive()) {
            return;
        }
        // Saved while dying: put them down again if that still applies.
        DamageSource source = p.damageSources().generic();
        try {
            if (goesDown(p, source)) {
                strikeDown(p, source, false);
                return;
            }
        } catch (RuntimeException e) {
            // On failure, everything strikeDown may have set is undone, and the code falls through
            // to the health restore below.
            LogOnce.warn("a player back from a crash while dying", e);
            DYING.remove(p.getUUID());
            p.getPersistentData().remove(SAVED);
            Knockdowns.releasePlayer(p);
        }
        // Not going down: give back revival health.
        p.setHealth(Math.max(p.getHealth(), REVIVED_HEALTH));
    }

    /** No changing dimension while dying or downed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // Being downed by Knockdowns alone also blocks travel, even for a player who is not in
        // DYING.
        if (event.getEntity() instanceof ServerPlayer p
                && (DYING.containsKey(p.getUUID()) || Knockdowns.isDowned(p))) {
            event.setCanceled(true);
        }
    }

    /** After a dimension change, resend the downed state, dying state, cause and clock to the player. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The downed state is resent for every player. The dying state, cause and clock are resent
        // only when a DYING entry exists.
        Knockdowns.resendToSelf(p);
        State s = DYING.get(p.getUUID());
        if (s != null) {
            VisceralNetwork.sendTo(p, DyingPacket.state(p.getId(), true));
            VisceralNetwork.sendTo(p, DyingPacket.cause(s.message()));
            sendBleedOut(p);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The newly tracking viewer is told the target is dying. Players already tracking were
        // told when the target went down.
        if (!(event.getTarget() instanceof ServerPlayer p)
                || !DYING.containsKey(p.getUUID())
                || !(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        VisceralNetwork.sendTo(viewer, DyingPacket.state(p.getId(), true));
    }

    // ---- Sealing the body off ---------------------------------------------

    /** A dying player cannot interact, attack or break blocks. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent event) {
        // Only cancelable interaction events on the server side are blocked. The isCancelable
        // check keeps this from calling setCanceled on an event that does not support it.
        if (event.isCancelable()
                && !event.getLevel().isClientSide()
                && DYING.containsKey(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        // Attacking is blocked on whichever side raises the event, because the check uses only the
        // UUID.
        if (DYING.containsKey(event.getEntity().getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // This is keyed on the breaking player, so a dying player's block breaks are refused.
        if (DYING.containsKey(event.getPlayer().getUUID())) {
            event.setCanceled(true);
        }
    }

    // ---- Bringing a potion to them --------------------------------------

    /** Whether this is a potion carrying instant health, judged by its effects. */
    public static boolean heals(ItemStack stack) {
        // Only drinkable, splash and lingering potions qualify, and only when one of their effects
        // is instant health.
        if (!stack.is(Items.POTION) && !stack.is(Items.SPLASH_POTION) && !stack.is(Items.LINGERING_POTION)) {
            return false;
        }
        for (MobEffectInstance effect : Stacks.potionEffects(stack)) {
            if (effect.getEffect() == MobEffects.HEAL) {
                return true;
            }
        }
        return false;
    }

    /**
     * A held healing potion given to a dying player within reach revives them; the potion is
     * used up and leaves a glass bottle, unless in creative.
     */
    public static void reviveWithPotion(ServerPlayer by, InteractionHand hand, int targetId) {
        ItemStack stack = by.getItemInHand(hand);
        // The helper must be alive and not dying, and must hold a drinkable potion, which excludes
        // splash and lingering ones, that carries instant health.
        if (!by.isAlive() || isDying(by) || !stack.is(Items.POTION) || !heals(stack)) {
            return;
        }
        if (!(by.level().getEntity(targetId) instanceof ServerPlayer target)) {
            return;
        }
        // Squared distances are compared, so a REACH of 6 means at most 36. Helping oneself is
        // refused, and the potion is used only if revive actually revived someone.
        if (target == by || by.distanceToSqr(target) > REACH * REACH || !revive(target, by)) {
            return;
        }
        // In creative mode the potion is kept. Otherwise one is used, and the bottle replaces the
        // emptied stack, goes into the inventory, or is dropped when the inventory is full.
        if (!by.getAbilities().instabuild) {
            stack.shrink(1);
            ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
            if (stack.isEmpty()) {
                by.setItemInHand(hand, bottle);
            } else if (!by.getInventory().add(bottle)) {
                by.drop(bottle, false);
            }
        }
    }

    @SubscribeEvent
    public static void onPotionImpact(ProjectileImpactEvent event) {
        // These are cheap exits taken before the area search: a projectile that is not a thrown
        // potion, the client side, nobody dying, or a potion without instant health.
        if (!(event.getProjectile() instanceof ThrownPotion potion)
                || potion.level().isClientSide()
                || DYING.isEmpty()
                || !heals(potion.getItem())) {
            return;
        }
        Entity thrower = potion.getOwner();
        // Revive every dying player near the impact.
        List<ServerPlayer> caught = potion.level().getEntitiesOfClass(
                ServerPlayer.class, new AABB(potion.blockPosition()).inflate(4.5), Dying::isDying);
        for (ServerPlayer p : caught) {
            // The owner may be null or not a player. revive still works and only skips the reviver
            // messages.
            revive(p, thrower);
        }
    }

    // ---- Command --------------------------------------------------------

    public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is required, and the targets argument accepts players only.
        dispatcher.register(Commands.literal("visceral")
                .then(Commands.literal("revive")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> reviveCommand(ctx.getSource(), targets(ctx))))));
    }

    /**
     * The {@code targets} argument, falling back to a typed player name looked up among connected
     * players when the selector finds nobody.
     */
    private static Collection<ServerPlayer> targets(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        try {
            // Failed selectors are caught here so that a plain typed name can still be tried
            // before the error goes back to the user.
            return EntityArgument.getPlayers(ctx, "targets");
        } catch (CommandSyntaxException e) {
            String typed = null;
            for (ParsedCommandNode<CommandSourceStack> node : ctx.getNodes()) {
                // The raw input covered by the targets node is taken. If more than one node
                // matches, the last one wins.
                if ("targets".equals(node.getNode().getName())) {
                    typed = node.getRange().get(ctx.getInput()).trim();
                }
            }
            // A selector keeps its own failure; so does a name nobody is connected under.
            ServerPlayer found = typed == null || typed.isEmpty() || typed.startsWith("@")
                    ? null : SafeRespawn.findConnected(ctx.getSource().getServer(), typed);
            // The original exception is rethrown, so the user sees the selector's own error
            // message.
            if (found == null) {
                throw e;
            }
            return List.of(found);
        }
    }

    public static int reviveCommand(CommandSourceStack source, Collection<ServerPlayer> targets) {
        // n counts revived players plus respawned dead ones, while dying counts revivals only, for
        // the summary message.
        int n = 0;
        int dying = 0;
        for (ServerPlayer p : targets) {
            if (revive(p, source.getEntity())) {
                n++;
                dying++;
            } else if (!p.isAlive()) {
                // Dead players are respawned instead.
                ServerPlayer was = p;
                boolean up = false;
                try {
                    // A throw from respawnFor is logged and counts as not respawned.
                    up = SafeRespawn.respawnFor(p);
                } catch (RuntimeException e) {
                    LogOnce.warn("respawning a dead player by command", e);
                }
                if (up) {
                    n++;
                    source.sendSuccess(() -> Component.translatable(
                            "visceral.dying.command.respawned", was.getDisplayName()), true);
                }
            }
        }
        // Nothing was done for any target. A single target is named in the message; several get an
        // empty component.
        if (n == 0) {
            source.sendFailure(Component.translatable(targets.size() == 1
                            ? "visceral.dying.command.none_one" : "visceral.dying.command.none",
                    targets.size() == 1 ? targets.iterator().next().getDisplayName() : Component.empty()));
            return 0;
        }
        // The count covers revived players only; respawns were reported one by one.
        int revived = dying;
        // revived copies dying because dying is changed inside the loop and so cannot be captured
        // by the lambda.
        if (revived > 0) {
            source.sendSuccess(() -> Component.translatable("visceral.dying.command",
                    revived), true);
        }
        return n;
    }

    // ---- Wire -----------------------------------------------------------

    private static void send(ServerPlayer p, boolean dying) {
        // The packet carries the entity id, which matches the keys of the client-side set that
        // setClient maintains.
        VisceralNetwork.sendToTrackers(p, DyingPacket.state(p.getId(), dying));
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Players still dying when the server stops die for real.
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            // Each still-dying player is finished with the source they went down to. A failure for
            // one is logged and the loop moves on to the others.
            if (DYING.containsKey(p.getUUID())) {
                try {
                    die(p);
                } catch (RuntimeException e) {
                    LogOnce.warn("a dying player as the server stops", e);
                }
            }
        }
        // The maps are cleared after the loop, which also drops any entries a failed die left
        // behind, so no state carries over into the next server start in the same process.
        DYING.clear();
        CERTAIN.clear();
        FINAL.clear();
    }
}
