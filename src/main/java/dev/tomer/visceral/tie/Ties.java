/*
 * Tracks whether a living body's hands or legs are bound, and applies what that means in play. A
 * tie starts as a job keyed by the tying player. Each server tick advances the job until the hold
 * is long enough; then a lead is spent and the spot is written into the body's persistent data.
 * From then on, hits can cut or blast a rope off, struggle presses wear it down, and a tick keeps
 * the body held down and crippled. The same tick keeps the end of a hands rope with a player or
 * fence knot, through a tether, a leash or a pull. Event handlers refuse what tied hands would do.
 * Every change ends in sync, which sends a TieSyncPacket to trackers, and the client mirrors it
 * into weak maps.
 */
package dev.tomer.visceral.tie;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.api.TieEvent;
import dev.tomer.visceral.chem.SandForm;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.ShapeScale;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.net.TieSyncPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.EntityMobGriefingEvent;
import dev.tomer.visceral.platform.event.entity.EntityTravelToDimensionEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDestroyBlockEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.entity.living.MobSpawnEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.platform.event.level.BlockEvent;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.sync.SharedBodies;
import dev.tomer.visceral.tether.BodyTether;
import dev.tomer.visceral.tie.TieRules.Spot;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Tying someone's hands or feet: the rules in {@link TieRules} applied to
 * entities, packets and ticks.
 *
 * <p>On the server the ties live in the entity's persistent data under
 * {@link #KEY}: two booleans, how worn each rope is, and who or which fence
 * knot holds the end of a hands rope. The client keeps its own copy, filled
 * from {@link TieSyncPacket}s.</p>
 */
public final class Ties {
    /**
     * Only static members; the class is never instantiated.
     */
    private Ties() {}

    /**
     * The compound under this key exists only while at least one of Hands or Legs is true, because
     * store removes it otherwise. Its mere presence therefore serves as the quick "tied at all"
     * test in tickBody, packet, onJoin and onClone.
     */
    public static final String KEY = "visceral_ties";

    /**
     * Client-side flags per entity, keyed weakly so unloaded entities fall out on their own. An
     * entity missing from the map counts as untied. Only setClient and clearClient change it.
     */
    private static final Map<Entity, Integer> CLIENT = EntityMaps.weakIdentity();
    /** Per flagged body on the client, the id of the entity leading its end. */
    private static final Map<Entity, Integer> CLIENT_HOLDER = EntityMaps.weakIdentity();

    // ---- reading it ----------------------------------------------------

    /** The flags on {@code e}, from whichever side is asking. */
    public static int flags(Entity e) {
        // The client answers from its own map and the server from NBT, so the same call works in
        // shared code on either side; the isEmpty check skips the lookup when the client knows of
        // no tied body.
        if (e.level().isClientSide()) {
            if (CLIENT.isEmpty()) return 0;
            Integer f = CLIENT.get(e);
            return f == null ? 0 : f;
        }
        // No compound means 0. Otherwise the two booleans are packed by TieRules.pack into the bit
        // layout that Spot.bit() tests, so hands alone gives just the HANDS bit.
        CompoundTag pd = e.getPersistentData();
        if (!pd.contains(KEY)) return 0;
        CompoundTag t = pd.getCompound(KEY);
        return TieRules.pack(t.getBoolean("Hands"), t.getBoolean("Legs"));
    }

    /**
     * Null-safe, unlike tied and anyTied, which call flags directly.
     */
    public static boolean handsTied(@Nullable Entity e) {
        return e != null && (flags(e) & Spot.HANDS.bit()) != 0;
    }

    public static boolean legsTied(@Nullable Entity e) {
        return e != null && (flags(e) & Spot.LEGS.bit()) != 0;
    }

    /**
     * Unlike handsTied and legsTied, this needs a non-null entity.
     */
    public static boolean tied(Entity e, Spot spot) {
        return (flags(e) & spot.bit()) != 0;
    }

    public static boolean anyTied(Entity e) {
        return flags(e) != 0;
    }

    // ---- the body keeps it ---------------------------------------------

    private static CompoundTag data(Entity e) {
        // Returns the stored compound or, when the key is absent, a fresh empty one. Callers
        // always pass their edits back through store so that a newly made compound is actually
        // attached.
        return e.getPersistentData().getCompound(KEY);
    }

    private static void store(Entity e, CompoundTag t) {
        // Dropping the key once both spots are free also discards the worn counts, Holder and Knot
        // in one step, so no stale end or wear survives a full untie.
        if (!t.getBoolean("Hands") && !t.getBoolean("Legs")) e.getPersistentData().remove(KEY);
        else e.getPersistentData().put(KEY, t);
    }

    /**
     * Any spot other than HANDS maps to "Legs". These names also prefix the wear keys "HandsWorn"
     * and "LegsWorn".
     */
    private static String name(Spot spot) {
        return spot == Spot.HANDS ? "Hands" : "Legs";
    }

    // ---- the verdict on a body -----------------------------------------

    /** May {@code target} be tied right now. */
    public static boolean mayTie(@Nullable net.minecraft.world.entity.player.Player by, LivingEntity target) {
        // A dead target is refused before any other state is gathered.
        if (!target.isAlive()) return false;
        boolean player = target instanceof net.minecraft.world.entity.player.Player;
        // True only when the target is a player, a tying player is given, the server allows PvP,
        // that player may harm the target, and the target is neither creative nor spectator. A mob
        // target always gives false here.
        boolean pvp = target instanceof net.minecraft.world.entity.player.Player other
                && by != null && other.level().getServer() != null
                && other.level().getServer().isPvpAllowed()
                && by.canHarmPlayer(other)
                && !other.isCreative() && !other.isSpectator();
        // a thing with no body has nothing to bind
        if (formless(target)) return false;
        // Either a crippled body or one crawling on its legs counts as crawling for the rules.
        boolean crawling = dev.tomer.visceral.hit.Crippled.isCrippled(target)
                || LegCrawl.down(target);
        // All body states are gathered here and the verdict is left to TieRules.mayTie. The last
        // argument tells it when a player is tying themself.
        return TieRules.mayTie(
                Knockdowns.isDowned(target) || Knockdowns.rising(target),
                MobGrabs.held(target),
                Drowsy.asleep(target),
                crawling,
                target.getType().is(dev.tomer.visceral.platform.Tags.EntityTypes.BOSSES),
                player, pvp, by == target);
    }

    /** Whether {@code target} has the limb the spot is on. */
    public static boolean fits(LivingEntity target, Spot spot) {
        // A BIPED plan reports two-legged hands, and every plan except LEGLESS reports legs.
        // TieRules.spotFits decides from those two flags.
        BodyPlan plan = BodyPlans.forEntity(target);
        return TieRules.spotFits(spot, plan == BodyPlan.BIPED, plan != BodyPlan.LEGLESS);
    }

    // ---- the tying ------------------------------------------------------

    /** A tie under way: who is being tied, where, since when, and with the lead in which hand. */
    private record Job(LivingEntity target, Spot spot, long start, InteractionHand hand) {}

    /**
     * At most one job per player, since put replaces. The map is a synchronized wrapper, so
     * iteration in beingTied locks on it by hand.
     */
    private static final Map<Entity, Job> JOBS = java.util.Collections.synchronizedMap(EntityKeys.weakMap());
    /** When each player last pressed to struggle. */
    private static final Map<Entity, Long> PRESSED = java.util.Collections.synchronizedMap(EntityKeys.weakMap());
    /** Who holds the end of each tied body's hands rope, as last found. */
    private static final Map<Entity, Entity> HOLDERS = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * A tie completes once HOLD_TICKS - HOLD_EVERY = 30 ticks have passed since the start, not 40.
     * The same difference also bounds the sound cues.
     */
    static final int HOLD_TICKS = 40;

    /** Spacing of the sound cues while tying. */
    static final int HOLD_EVERY = 10;
    /** Reach for working a corpse's rope, and the slack added to it. */
    static final double CORPSE_REACH = 7.0;
    /**
     * onCorpseTie allows cutting or untying while the player's eye is within 7 + 4 = 11 blocks of
     * the corpse.
     */
    static final double CORPSE_SLACK = 4.0;

    /**
     * Network handler. Spot byte 1 means legs and any other value means hands. Unknown ids or
     * non-living targets are silently ignored, and action values outside 0 to 3 do nothing.
     */
    public static void onAction(ServerPlayer p, byte action, int targetId, byte spotByte) {
        // 1 cancels, 0 starts, 2 unties, 3 leads
        if (action == 1) {
            // Cancelling needs no target id. The job's own target is re-synced so trackers drop
            // its being-tied bit.
            Job gone = JOBS.remove(p);
            if (gone != null) sync(gone.target());
            return;
        }
        Spot spot = spotByte == 1 ? Spot.LEGS : Spot.HANDS;
        Entity target = p.level().getEntity(targetId);
        if (!(target instanceof LivingEntity living)) return;
        if (action == 0) {
            // a refused start puts the client's view back
            if (!startTying(p, living, spot))
                VisceralNetwork.sendTo(p, new dev.tomer.visceral.net.TieSyncPacket(living.getId(), (byte) flags(living), -1));
        }
        else if (action == 2) untie(p, living, spot);
        else if (action == 3) lead(p, living);
    }

    /** Take the end of a body whose hands are tied; a second time, let go of it. */
    public static boolean lead(ServerPlayer p, LivingEntity target) {
        // A lead must be in either hand, the player alive and not spectating, their own hands
        // free, the target's hands tied, and the target in reach.
        if (leadHand(p) == null || !p.isAlive() || p.isSpectator()) return false;
        if (handsTied(p) || !handsTied(target)) return false;
        if (!inReach(p, target)) return false;
        // Acts as a toggle. A player already holding this end lets it go, and false reports that
        // no end was taken.
        if (holdsEnd(p, target)) {
            letGoOfEnd(target);
            p.displayClientMessage(Component.translatable("visceral.tie.let_go"), true);
            return false;
        }
        // takeEnd refuses when some player already holds the end.
        if (!takeEnd(p, target)) return false;
        p.displayClientMessage(Component.translatable("visceral.tie.leading"), true);
        return true;
    }

    @Nullable
    private static InteractionHand leadHand(net.minecraft.world.entity.player.Player p) {
        // The main hand wins when both hands hold a lead. That is the hand the job records and
        // later spends from.
        if (p.getMainHandItem().is(net.minecraft.world.item.Items.LEAD)) return InteractionHand.MAIN_HAND;
        if (p.getOffhandItem().is(net.minecraft.world.item.Items.LEAD)) return InteractionHand.OFF_HAND;
        return null;
    }

    /**
     * Reach grows with the target's width: a 0.6-wide body gives 5.6 blocks, compared squared
     * (31.36) against the eye's distance to the box centre. Bodies in different levels are never
     * in reach.
     */
    private static boolean inReach(Player p, LivingEntity target) {
        // roomier for the size of the thing
        double reach = 5.0 + target.getBbWidth();
        if (p.level() != target.level()) return false;
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
        if (eye.distanceToSqr(target.getBoundingBox().getCenter()) <= reach * reach) return true;
        // a body lying flat is also in reach by any of its posed parts
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> parts =
                dev.tomer.visceral.hit.HitShapes.lying(target)
                        ? dev.tomer.visceral.hit.HitShapes.boxes(target) : null;
        // Only a lying body gets this second chance. Each posed box centre is checked against the
        // same reach, so a long fallen body can be reached at its far end.
        if (parts != null) for (var b : parts)
            if (eye.distanceToSqr(b.center().x, b.center().y, b.center().z) <= reach * reach) return true;
        return false;
    }

    /** Keeps a mob being tied on the ground while the tie is worked. */
    private static void keepDown(LivingEntity target) {
        // Only mobs are affected. A mob rising but not yet down is knocked down again for 40
        // ticks, and every call renews a 15-tick hold. tickJob calls this every tick, so the mob
        // stays down for the whole job.
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            if (!Knockdowns.isDowned(mob) && Knockdowns.rising(mob))
                Knockdowns.down(mob, 40, null, 0.0);
            Knockdowns.holdDown(mob, 15);
        }
    }

    /**
     * Begin the tie. Nothing is spent yet: the lead stays in the hand until the
     * hold has run its course.
     *
     * @return whether tying began
     */
    public static boolean startTying(ServerPlayer p, LivingEntity target, Spot spot) {
        // Nothing is stored on the target yet. A refusal here makes onAction resend the target's
        // real state to the player.
        InteractionHand hand = leadHand(p);
        if (hand == null || !p.isAlive() || p.isSpectator()) return false;
        // a body with its hands tied cannot tie anyone else up either
        if (handsTied(p)) return false;
        if (!inReach(p, target)) return false;
        if (tied(target, spot) || !fits(target, spot) || !mayTie(p, target)) return false;
        // The start is game time; tickJob measures the hold from it. put replaces any earlier job
        // this player had running.
        Job before = JOBS.put(p, new Job(target, spot, p.level().getGameTime(), hand));
        // When the replaced job was on another body, that body is re-synced so it stops showing as
        // being tied.
        if (before != null && before.target() != target) sync(before.target());
        target.level().playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.4,
                target.getZ(), net.minecraft.sounds.SoundEvents.LEASH_KNOT_PLACE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.7f);
        // keepDown runs before sync, so the first packet already reflects the hold on a mob.
        keepDown(target);
        // packet reads beingTied from JOBS, so trackers now see the new spot as under way.
        sync(target);
        return true;
    }

    /** What the player is tying right now. */
    @Nullable
    public static Spot tying(net.minecraft.world.entity.player.Player p) {
        // Null when the player has no job running.
        Job j = JOBS.get(p);
        return j == null ? null : j.spot();
    }

    /** Run the player's tie under way, once a tick. */
    public static void tickTying(ServerPlayer p) {
        // Called each server tick from onLivingTick for every player.
        Job j = JOBS.get(p);
        if (j != null) tickJob(p, j);
    }

    private static void tickJob(ServerPlayer p, Job j) {
        LivingEntity target = j.target();
        long now = p.level().getGameTime();
        net.minecraft.world.item.ItemStack lead = p.getItemInHand(j.hand());
        // Every condition is checked again each tick: the lead must still be in the recorded hand,
        // the target present and in reach, the spot not already tied by someone else, the target
        // still tieable, and the tier's own hands free. Any failure ends the job through cancel.
        if (!p.isAlive() || target.isRemoved() || !lead.is(net.minecraft.world.item.Items.LEAD)
                || !inReach(p, target) || tied(target, j.spot()) || !mayTie(p, target)
                || handsTied(p))
                {
            cancel(p);
            return;
        }
        // held is zero on the starting tick, which the held > 0 guards skip, since startTying
        // already played a sound.
        long held = now - j.start();
        keepDown(target);
        // With HOLD_EVERY 10, knot sounds come at held 10 and 20, at pitch 0.8 + 0.1 × (held / 10)
        // = 0.9 and 1.0, using whole-number division.
        if (held > 0 && held % HOLD_EVERY == 0 && held < HOLD_TICKS - HOLD_EVERY) {
            target.level().playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.4,
                    target.getZ(), net.minecraft.sounds.SoundEvents.LEASH_KNOT_PLACE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 0.8f + 0.1f * (held / HOLD_EVERY));
        }
        // Offset by half a step, the strain sound comes at held 5, 15 and 25, at pitch 0.55, 0.60
        // and 0.65.
        if (held > 0 && held % HOLD_EVERY == HOLD_EVERY / 2
                && held < HOLD_TICKS - HOLD_EVERY) {
            target.level().playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.4,
                    target.getZ(), net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_MIDDLE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.3f, 0.55f + 0.05f * (held / HOLD_EVERY));
        }
        // Completes at held ≥ 30. A job whose start lies in the future gives a negative held and
        // simply waits.
        if (held < HOLD_TICKS - HOLD_EVERY) return;
        // The job is removed before tie runs, so the sync inside tie no longer counts this spot as
        // being tied.
        JOBS.remove(p);
        // Creative players keep their lead.
        if (!p.getAbilities().instabuild) lead.shrink(1);
        tie(target, j.spot(), p);
        // When tie refused, for example because the target died on this tick, this sync still
        // clears the being-tied bit. A successful tie has already synced.
        if (!tied(target, j.spot())) sync(target);
    }

    private static void cancel(ServerPlayer p) {
        // The stopped message and re-sync happen only when a job really existed, so a second
        // cancel is silent.
        Job gone = JOBS.remove(p);
        if (gone != null) {
            p.displayClientMessage(Component.translatable("visceral.tie.stopped"), true);
            sync(gone.target());
        }
    }

    /** The spots being worked on {@code target} right now, as bits. */
    static int beingTied(Entity target) {
        // ORs the spot bits of every job on this body. Two players tying hands and legs at once
        // give both bits.
        if (JOBS.isEmpty()) return 0;
        int bits = 0;
        // Iterating a synchronized wrapper requires holding its lock.
        synchronized (JOBS) {
            for (Job j : JOBS.values()) if (j.target() == target) bits |= j.spot().bit();
        }
        return bits;
    }

    /** Any damage taken by the player doing the tying spends the attempt. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // The isEmpty check keeps the cost near zero when nobody is tying.
        if (JOBS.isEmpty() || !JOBS.containsKey(p)) return;
        // Hurt events with zero damage leave the attempt running.
        if (event.getAmount() > 0) cancel(p);
    }

    // ---- tying and untying ----------------------------------------------

    /** Bind the spot. Consumes nothing; the caller spends the lead. */
    public static void tie(LivingEntity target, Spot spot, @Nullable Entity by) {
        // Server only, living targets only. Tying an already tied spot does nothing, so no event
        // fires twice.
        if (target.level().isClientSide() || !target.isAlive() || tied(target, spot)) return;
        CompoundTag t = data(target);
        t.putBoolean(name(spot), true);
        t.remove(name(spot) + "Worn"); // a tie binds fresh
        store(target, t);
        target.level().playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.4,
                target.getZ(), net.minecraft.sounds.SoundEvents.LEASH_KNOT_PLACE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
        // Tied hands stop a player's sprint at once. tickBody keeps it off after that.
        if (spot == Spot.HANDS && target instanceof net.minecraft.world.entity.player.Player p) p.setSprinting(false);
        // Applies the mechanical effects of the new flags before anyone is told.
        applied(target);
        if (target instanceof net.minecraft.world.entity.player.Player p) {
            p.displayClientMessage(Component.translatable(
                    spot == Spot.HANDS ? "visceral.tie.your_hands" : "visceral.tie.your_legs"), true);
        }
        // The tier's message goes only to a player other than the target, so a self-tie shows only
        // the "your" message.
        if (by instanceof net.minecraft.world.entity.player.Player p && p != target) {
            p.displayClientMessage(Component.translatable(
                    spot == Spot.HANDS ? "visceral.tie.tied_hands" : "visceral.tie.tied_legs"), true);
        }
        sync(target);
        // The API event is posted after the state is stored and synced, so listeners read the new
        // ties.
        Platform.services().postApiEvent(new dev.tomer.visceral.api.TieEvent(
                target, spot, true, dev.tomer.visceral.api.TieEvent.Cause.TIED, by));
    }

    private static void applied(LivingEntity e) {
        // Called after both tie and untie, so it must bring effects in line with the flags in
        // either direction.
        boolean hands = handsTied(e);
        boolean legs = legsTied(e);
        // tied legs cripple a mob, and make a player crawl
        if (e instanceof net.minecraft.world.entity.Mob mob) {
            // A mob is crippled indefinitely (-1) while its legs are tied. Once the legs are free,
            // a crippled mob is released through Crippled.untied.
            if (legs && !dev.tomer.visceral.hit.Crippled.isCrippled(mob))
                dev.tomer.visceral.hit.Crippled.cripple(mob, -1);
            else if (!legs && dev.tomer.visceral.hit.Crippled.isCrippled(mob))
                dev.tomer.visceral.hit.Crippled.untied(mob);
        } else if (e instanceof Player crawler) {
            LegCrawl.tiedChanged(crawler);
        }
        // TieRules decides which combinations of spots pin a body down.
        if (TieRules.holdsDown(hands, legs)) holdDown(e);
    }

    /** Keep a tied body on the ground; creative and spectator players are left alone. */
    private static void holdDown(LivingEntity e) {
        // Creative and spectator players are left alone entirely.
        if (e instanceof net.minecraft.world.entity.player.Player p && (p.isCreative() || p.isSpectator())) return;
        if (e instanceof net.minecraft.world.entity.Mob mob && !Knockdowns.isDowned(mob)) {
        Knockdowns.down(mob, 40, null, 0);
        } else if (e instanceof net.minecraft.server.level.ServerPlayer sp && !Knockdowns.isDowned(sp)) {
        Knockdowns.holdDown(sp, 40);
        }
        // Mobs not already down are knocked down for 40 ticks, and server players not already down
        // are held for 40. Every body also gets the 40-tick tied hold. tickBody calls this every
        // 10 ticks, or whenever the body is up, so the window never runs out.
        Knockdowns.holdTied(e, 40);
    }

    /** Free the spot, whatever the cause, and tell the API. */
    public static void untie(LivingEntity target, Spot spot, TieEvent.Cause cause, @Nullable Entity by) {
        // Server only, and nothing happens for a spot that is not tied, so no duplicate event.
        if (target.level().isClientSide() || !tied(target, spot)) return;
        // read before the rope comes off
        boolean heldDown = TieRules.holdsDown(handsTied(target), legsTied(target));
        CompoundTag t = data(target);
        t.remove(name(spot));
        t.remove(name(spot) + "Worn");
        // The end belongs to the hands rope. Freeing the hands drops holder, knot, leash and
        // tether; freeing the legs leaves the end alone.
        if (spot == Spot.HANDS) dropEnd(target, t);
        store(target, t);
        applied(target);
        // The body is let up for 20 ticks only when the ropes had been holding it down and it is
        // still alive.
        if (heldDown && target.isAlive())
            Knockdowns.letGo(target, 20);
        // the struggle timing goes with the last rope
        if (!target.getPersistentData().contains(KEY)) PRESSED.remove(target);
        // Sync runs after store, so an untie of the last rope sends flags 0 and zeroed wear.
        sync(target);
        Platform.services().postApiEvent(new TieEvent(target, spot, false, cause, by));
    }

    /**
     * A player unties a living body by hand. The lead goes back to the player
     * unless in creative.
     */
    public static boolean untie(ServerPlayer p, LivingEntity target, Spot spot) {
        // TieRules.mayUntie gets whether the player is untying themself and whether their own
        // hands are tied.
        if (!TieRules.mayUntie(p == target, handsTied(p))) return false;
        // Untying needs an empty main hand, unlike tying, which needs a lead.
        if (!p.isAlive() || p.isSpectator() || !p.getMainHandItem().isEmpty()) return false;
        if (!inReach(p, target) || !tied(target, spot)) return false;
        untie(target, spot, TieEvent.Cause.UNTIED, p);
        target.level().playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.4,
                target.getZ(), net.minecraft.sounds.SoundEvents.LEASH_KNOT_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
        // The lead goes to the inventory, or is dropped by the player when the inventory refuses
        // it. Creative players get nothing back.
        if (!p.getAbilities().instabuild) {
            if (!p.getInventory().add(new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.LEAD)))
                p.drop(new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.LEAD), false);
        }
        return true;
    }

    /** Break the rope off the spot, with the snapping effects at the rope. */
    public static void snapOff(LivingEntity target, Spot spot, TieEvent.Cause cause, @Nullable Entity by) {
        snapOff(target, spot, cause, by, null);
    }

    /**
     * Break the rope off the spot. {@code at} is where the blow touched it; the
     * effects play there when it lies within a block of the rope, else at the rope.
     */
    public static void snapOff(LivingEntity target, Spot spot, TieEvent.Cause cause,
                               @Nullable Entity by, @Nullable net.minecraft.world.phys.Vec3 at) {
        // Does nothing for an untied spot, so no effects play.
        if (!tied(target, spot)) return;
        // The rope's position is read while it is still on.
        net.minecraft.world.phys.Vec3 rope = spotAt(target, spot);
        // A contact point within one block of the rope (squared distance ≤ 1) places the effects;
        // at 1.5 blocks off they fall back to the rope itself.
        net.minecraft.world.phys.Vec3 from = at != null && at.distanceToSqr(rope) <= 1.0 ? at : rope;
        untie(target, spot, cause, by);
        snapFx(target.level(), from, 1f);
    }

    /** The sound of a rope parting, and fibres on the server. */
    public static void snapFx(Level level, net.minecraft.world.phys.Vec3 at, float volume) {
        // Pitch varies randomly between 0.9 and 1.1.
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.LEASH_KNOT_BREAK,
                net.minecraft.sounds.SoundSource.NEUTRAL, volume,
                0.9f + level.getRandom().nextFloat() * 0.2f);
        // Particles are sent only from a ServerLevel, so on the client this call plays the sound
        // alone.
        if (level instanceof net.minecraft.server.level.ServerLevel server) fibres(server, at);
    }

    /** Rope coming apart: bits of lead and brown wool. */
    private static void fibres(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        // Eighteen lead item particles with a small spread, then six brown wool block particles
        // with a tighter one.
        level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                net.minecraft.core.particles.ParticleTypes.ITEM,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.LEAD)),
                at.x, at.y, at.z, 18, 0.1, 0.1, 0.1, 0.12);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                net.minecraft.core.particles.ParticleTypes.BLOCK,
                net.minecraft.world.level.block.Blocks.BROWN_WOOL.defaultBlockState()),
                at.x, at.y, at.z, 6, 0.08, 0.08, 0.08, 0.05);
    }

    // ---- hits -----------------------------------------------------------

    /**
     * A hit on a tied body. A blast frees the spot nearest to it when
     * {@link TieRules#blastFrees} allows; anything that cuts frees the first
     * spot whose rope it lands on.
     */
    public static void onHit(LivingEntity target, HitInfo hit, @Nullable BodyRegion region, DamageSource source) {
        // Skipped on the client and for untied bodies, so most hits leave after one NBT check.
        if (target.level().isClientSide() || !anyTied(target)) return;
        // Fire damage is passed to both the blast rule and the cut rule.
        boolean fire = source.is(DamageTypeTags.IS_FIRE);
        Entity by = source.getEntity();
        // Explosions never reach the cut check below.
        if (hit.kind() == HitKind.EXPLOSION) {
            // measured from the blast's origin where there is one
            net.minecraft.world.phys.Vec3 blast = hit.rayOrigin() != null
                    ? hit.rayOrigin() : hit.point();
            // Both distances are measured even when one spot is untied, and an untied spot's
            // distance still serves as the comparison for the other.
            double hands = spotDistance(target, Spot.HANDS, blast);
            double legs = spotDistance(target, Spot.LEGS, blast);
            // The 0.05 margin lets near-equal spots both go: with hands at 1.20 and legs at 1.22,
            // each passes the nearest test, and each snaps if blastFrees allows.
            for (Spot s : Spot.values()) {
                double d = s == Spot.HANDS ? hands : legs;
                double other = s == Spot.HANDS ? legs : hands;
                // only the spot nearest the blast
                if (tied(target, s) && TieRules.blastFrees(d, fire) && d <= other + 0.05) {
                    snapOff(target, s, TieEvent.Cause.BLAST, by);
                }
            }
            return;
        }
        // TieRules.cuts judges the hit kind, weapon and fire. A hit that cannot cut frees nothing.
        if (!TieRules.cuts(hit.kind(), hit.weapon(), fire)) return;
        // Spots are tried in enum order, and the loop returns at the first rope hit.
        for (Spot s : Spot.values()) {
            if (!tied(target, s)) continue;
            if (!onRope(target, s, hit)) continue;
            snapOff(target, s, TieEvent.Cause.CUT, by, hit.point());
            return; // one cut frees one spot
        }
    }

    /**
     * Did the hit land on this spot's rope. Uses the rope's bands where the body
     * has them, else a sphere around {@link #spotAt}; hitscan and fast
     * projectiles get a wider reach.
     */
    static boolean onRope(LivingEntity target, Spot spot, HitInfo hit) {
        // Hitscan hits, and projectiles at speed 100 or more, get double reach.
        boolean fast = hit.kind() == HitKind.HITSCAN
                || hit.projectileSpeed() >= 100.0f;
        // Reaches are in model pixels, so they scale with the body.
        double px = px(target);
        // Slow hits reach 1.5 px from the rope and fast ones 3 px. Ray reach is 1 px or 2 px.
        double reach = (fast ? 3.0 : 1.5) * px;
        double rayReach = (fast ? 2.0 : 1.0) * px;
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> bands = bands(target, spot);
        if (bands != null && !bands.isEmpty())
            return RopeBand.lands(bands, hit.point(), hit.rayOrigin(), reach, rayReach);
        net.minecraft.world.phys.Vec3 at = spotAt(target, spot);
        // Without bands, the rope is treated as a sphere of 4 px. For an unscaled mob (px = 1/16)
        // and a slow hit, the radius is 5.5 / 16 ≈ 0.34 blocks.
        double r = 4.0 * px + reach;
        if (hit.point().distanceTo(at) <= r) return true;
        net.minecraft.world.phys.Vec3 from = hit.rayOrigin();
        // When the point misses, the shot's path from its origin may still pass within 4 px plus
        // ray reach of the rope; without an origin, this test is skipped.
        return from != null && segmentDistance(from, hit.point(), at) <= 4.0 * px + rayReach;
    }

    /** The closest the segment from {@code a} to {@code b} comes to {@code p}. */
    private static double segmentDistance(net.minecraft.world.phys.Vec3 a,
                                          net.minecraft.world.phys.Vec3 b,
                                          net.minecraft.world.phys.Vec3 p) {
        // Projects p onto the segment, with the parameter clamped to its ends.
        net.minecraft.world.phys.Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A segment of near-zero length uses a, which avoids dividing by zero.
        double t = len2 < 1e-12
                ? 0 : Mth.clamp(p.subtract(a).dot(ab) / len2, 0, 1);
        return a.add(ab.scale(t)).distanceTo(p);
    }

    /** One model pixel of {@code target}, in blocks. */
    static double px(LivingEntity target) {
        // Player pixels are scaled by 0.9375. For scale 1, a player pixel is 0.9375 / 16 ≈ 0.0586
        // blocks and a mob pixel 0.0625.
        double s = ShapeScale.of(target);
        return (target instanceof Player ? s * 0.9375 : s) / 16.0;
    }

    /** Whether the body is shaped like a man: players and humanoid mobs. */
    static boolean manShaped(LivingEntity e) {
        // An explicit class list; other humanoid mobs get neither the man-shape fallback nor the
        // posed arms in bands.
        return e instanceof net.minecraft.world.entity.player.Player
                || e instanceof net.minecraft.world.entity.monster.Zombie
                || e instanceof net.minecraft.world.entity.monster.AbstractSkeleton
                || e instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin
                || e instanceof net.minecraft.world.entity.monster.EnderMan
                || e instanceof net.minecraft.world.entity.monster.Giant;
    }

    /**
     * The bands a spot's rope makes around the body's parts, or null when the
     * body has no parts to put them on.
     */
    @Nullable
    public static java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox>
    bands(LivingEntity target, Spot spot) {
        // A lying body's parts come only from HitShapes.boxes; the man-shape fallback is for
        // standing bodies.
        boolean lying = dev.tomer.visceral.hit.HitShapes.lying(target);
        boolean man = manShaped(target);
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> hit =
                dev.tomer.visceral.hit.HitShapes.boxes(target);
        // A standing man-shaped body without boxes gets a generic man shape, so it still has
        // bands.
        if (hit == null && man && !lying) hit = dev.tomer.visceral.hit.HitShapes.manShape(target);
        // Null tells onRope, spotAt and spotDistance to use their sphere or pose estimates
        // instead.
        if (hit == null) return null;
        double px = px(target);
        // without a fresh pose, put the arms where tied hands hold them:
        // behind the back for players, in front for mobs
        if (spot == Spot.HANDS && man && !lying
                && !dev.tomer.visceral.hit.HitShapes.posedFresh(target)
                && !target.level().isClientSide()) {
            // Uses the body's rotation, not the head's, so a turned head does not swing the bound
            // arms.
            double yaw = target.yBodyRot * Mth.DEG_TO_RAD;
            // Builds a new list rather than changing the list HitShapes returned; only arm boxes
            // are replaced.
            java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> posed = new java.util.ArrayList<>(
                    hit.size());
            for (var b : hit) {
                if (b.region().isArm()) {
                    boolean right = b.region() == dev.tomer.visceral.combat.BodyRegion.RIGHT_ARM;
                    b = RopeBand.posedArm(b, yaw,
                            target instanceof Player
                                    ? TieRules.behindBack(right)
                                    : TieRules.boundInFront(right), px);
                }
                posed.add(b);
            }
            // From here on, the arms sit in the bound pose for the band calculation.
            hit = posed;
        }
        // armour stands the rope further off the limb
        return RopeBand.bands(hit,
                spot == Spot.HANDS, px,
                RopeBand.armoured(target, spot == Spot.HANDS)
                        ? 1.0499999523162842
                        : 0.5);
    }

    /**
     * Where the spot's rope is: the middle of its bands when there are any,
     * otherwise estimated from the body's pose and height.
     */
    public static net.minecraft.world.phys.Vec3 spotAt(LivingEntity target, Spot spot) {
        // A non-null but empty list falls through to the estimate, because n stays 0.
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> boxes = bands(target, spot);
        if (boxes != null)
        {
            // A plain average of band centres. For two bands the rope sits midway between them.
            double x = 0, y = 0, z = 0;
            int n = 0;
            for (var b : boxes) {
                x += b.center().x;
                y += b.center().y;
                z += b.center().z;
                n++;
            }
            if (n > 0) return new net.minecraft.world.phys.Vec3(x / n, y / n, z / n);
        }
        // Downed, lying, crippled or crawling all count as lying for the estimate.
        boolean lying = Knockdowns.isDowned(target) || dev.tomer.visceral.hit.HitShapes.lying(target)
                || dev.tomer.visceral.hit.Crippled.isCrippled(target) || LegCrawl.down(target);
        // Height comes from the type's standard dimensions rather than the current box, so a
        // lowered pose does not shorten the estimate.
        double tall = Dims.height(target.getType().getDimensions());
        // Posed parts are read only on the server, and a null result falls through to the flat
        // estimate.
        if (lying && !target.level().isClientSide()) {
            net.minecraft.world.phys.Vec3 posed = posedSpot(target, spot, tall);
            if (posed != null) return posed;
        }
        // On a lying body the hands lie ahead along the facing and the legs behind. For height
        // 1.8, hands are 0.54 blocks forward and legs 0.63 back, raised by at most 0.3.
        if (lying) {
            float yaw = target.getYRot() * Mth.DEG_TO_RAD;
            net.minecraft.world.phys.Vec3 ahead = new net.minecraft.world.phys.Vec3(
                    -Math.sin(yaw), 0, Math.cos(yaw))
                    .scale(tall * (spot == Spot.HANDS ? 0.3 : -0.35));
            return target.position().add(0, Math.min(0.3, target.getBbHeight() * 0.5), 0).add(ahead);
        }
        // On a standing body: for height 1.8, hands sit 0.99 above the feet and legs 0.27.
        return target.position().add(0, tall * (spot == Spot.HANDS ? 0.55 : 0.15), 0);
    }

    /** The spot on a fallen body, from its posed parts, or null when they are missing or far off. */
    @Nullable
    static net.minecraft.world.phys.Vec3 posedSpot(LivingEntity target, Spot spot, double tall) {
        // Needs the shared body and at least two posed parts; otherwise null.
        SharedBodies.Body b = SharedBodies.livingBody(target);
        java.util.List<RemainsPose.Bone> parts = b == null ? null : SharedBodies.partsOf(b);
        if (parts == null || parts.size() < 2) return null;
        // When the middle part lies more than 3 blocks (9 squared) from the entity, the pose is
        // ignored as belonging elsewhere.
        RemainsPose.Bone torso = TieRules.middlePart(parts);
        if (torso == null || new net.minecraft.world.phys.Vec3(torso.x(), torso.y(), torso.z())
                .distanceToSqr(target.position()) > 9.0) return null;
        // TieRules.alongBody returns x, y and z along the torso for the spot.
        double[] at = TieRules.alongBody(torso, spot, tall);
        return new net.minecraft.world.phys.Vec3(at[0], at[1], at[2]);
    }

    /** How far {@code point} is from the spot's rope, by its bands or else by {@link #spotAt}. */
    static double spotDistance(LivingEntity target, Spot spot,
                               net.minecraft.world.phys.Vec3 point) {
        // The nearest distance to any band. The infinity start is always replaced, since the list
        // is non-empty.
        java.util.List<dev.tomer.visceral.hit.HitShapes.WorldBox> bands = bands(target, spot);
        if (bands != null && !bands.isEmpty()) {
            double d = Double.POSITIVE_INFINITY;
            for (var b : bands) d = Math.min(d, RopeBand.distance(b, point));
            return d;
        }
        // Without bands, a straight distance to the estimated rope spot.
        return spotAt(target, spot).distanceTo(point);
    }

    // ---- struggling -----------------------------------------------------

    /** A tied player pressed to struggle. */
    public static boolean struggle(ServerPlayer p) {
        // Uses level game time as the clock for press spacing.
        return struggle(p, p.level().getGameTime());
    }

    public static boolean struggle(ServerPlayer p, long now) {
        // Dead, dying or untied players cannot struggle, and the press is not recorded.
        if (!anyTied(p) || !p.isAlive() || Dying.isDying(p)) return false;
        // the credit for a press depends on the time since the last one
        Long last = PRESSED.get(p);
        // With no earlier press, or a clock behind the last press, a very large gap is passed, so
        // the first press earns whatever TieRules gives a long rest.
        int credit = TieRules.credit(last != null && now >= last ? now - last : 2305843009213693951L);
        // A press worth nothing is not recorded, so pressing too fast does not reset the gap.
        if (credit <= 0) return false;
        PRESSED.put(p, now);
        CompoundTag t = data(p);
        // Every tied spot takes the same credit. Both ropes wear together, and each may free on
        // the same press.
        java.util.List<Spot> free = new java.util.ArrayList<>();
        for (Spot s : Spot.values()) {
            if (!t.getBoolean(name(s))) continue;
            int worn = t.getInt(name(s) + "Worn") + credit;
            t.putInt(name(s) + "Worn", worn);
            if (TieRules.struggledFree(s, worn)) free.add(s);
        }
        // The wear is stored before any untie, and untie then removes the wear of each spot it
        // frees.
        store(p, t);
        // The rope's position is taken before untie, so the fibres and sound play where the rope
        // was.
        for (Spot s : free) {
            net.minecraft.world.phys.Vec3 at = spotAt(p, s);
            untie(p, s, TieEvent.Cause.STRUGGLED, p);
            snapFx(p.level(), at, 0.8f);
            // Each freed rope drops one lead by the player, whatever their game mode.
            Entities.drop(p, new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.LEAD));
            p.displayClientMessage(Component.translatable(
                    s == Spot.HANDS ? "visceral.tie.free_hands" : "visceral.tie.free_legs"), true);
        }
        // untie already synced any freed spot, so the sync here only covers a press that freed
        // nothing and so sends the new wear.
        if (free.isEmpty()) {
            // the sound of straining, alternating every few ticks
            net.minecraft.world.phys.Vec3 at = p.position().add(0, p.getBbHeight() * 0.45, 0);
            // Game time divided by 3 alternates the sound every three ticks: ticks 0 to 2 strain,
            // ticks 3 to 5 knot.
            if ((now / 3) % 2 == 0) p.level().playSound(null, at.x, at.y, at.z,
            net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_MIDDLE,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.3f, 0.5f + p.getRandom().nextFloat() * 0.25f);
            else p.level().playSound(null, at.x, at.y, at.z,
                    net.minecraft.sounds.SoundEvents.LEASH_KNOT_PLACE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.25f, 0.6f + p.getRandom().nextFloat() * 0.3f);
            sync(p);
        }
        // True means the press counted, even when nothing came free.
        return true;
    }

    /** How worn the spot's rope is from struggling. */
    public static int worn(Entity p, Spot spot) {
        // Zero when the spot is untied or has not been struggled against.
        return data(p).getInt(name(spot) + "Worn");
    }

    // ---- the end of the rope --------------------------------------------

    @Nullable
    private static BodyTether endRope(ServerLevel level, LivingEntity body) {
        // Only tethers within 16 blocks of the body's box are found. The first live tie-end tether
        // on a living body with this id is returned.
        for (BodyTether t : level.getEntitiesOfClass(BodyTether.class,
                body.getBoundingBox().inflate(16),
                t -> t.body() == body.getId() && t.isTieEnd() && t.isLiving() && !t.isRemoved())) {
            return t;
        }
        return null;
    }

    /** Whether the mob's leash is the end of our rope. */
    private static boolean ownLead(Mob mob, CompoundTag t) {
        // True when the mob is leashed while the tie records a holder or knot.
        return mob.isLeashed() && (t.hasUUID("Holder") || t.contains("Knot"));
    }

    /**
     * Whoever holds the end right now: a fence knot by its position, or an
     * entity by its UUID.
     */
    @Nullable
    private static Entity holderOf(ServerLevel level, LivingEntity body, CompoundTag t) {
        // A knot holder is checked before any UUID holder, and the two are kept exclusive by
        // heldBy and takeEnd.
        if (t.contains("Knot")) {
            BlockPos pos = BlockPos.of(t.getLong("Knot"));
            // An unloaded chunk gives null without touching the data, so the knot survives until
            // the chunk can be checked.
            if (!level.isLoaded(pos)) return null;
            // This mutates t and stores it, so callers holding t see the Knot removed.
            if (!level.getBlockState(pos).is(BlockTags.FENCES)) {
                // the fence is gone and so is the rope on it
                t.remove("Knot");
                store(body, t);
                return null;
            }
            return LeashFenceKnotEntity.getOrCreateKnot(level, pos);
        }
        // Without a holder UUID there is nobody to find.
        if (!t.hasUUID("Holder")) return null;
        UUID id = t.getUUID("Holder");
        // the holder found last time, while it is still the same and here
        Entity kept = HOLDERS.get(body);
        // The cache spares a lookup each tick while the same holder stays loaded in this level.
        if (kept != null && !kept.isRemoved() && kept.getUUID().equals(id) && kept.level() == level)
            return kept;
        // Players are looked up first, then any entity in this level with that UUID.
        Entity found = level.getServer() == null ? null : level.getServer().getPlayerList().getPlayer(id);
        if (found == null) found = level.getEntity(id);
        // Holders in another level are neither cached nor returned; the UUID stays, so they are
        // found again once they come back.
        if (found != null && found.level() == level && !found.isRemoved()) HOLDERS.put(body, found);
        return found != null && found.level() == level && !found.isRemoved() ? found : null;
    }

    private static void heldBy(LivingEntity body, CompoundTag t, @Nullable Entity holder) {
        // NBT is rewritten only when it differs, so calling this every tick costs nothing when
        // nothing changed.
        if (holder instanceof LeashFenceKnotEntity knot) {
            long at = knot.getPos().asLong();
            // A knot holder replaces any player UUID and leaves the cache, since knots are found
            // by position.
            if (!t.contains("Knot") || t.getLong("Knot") != at || t.hasUUID("Holder")) {
                t.putLong("Knot", at);
                t.remove("Holder");
                store(body, t);
            }
            HOLDERS.remove(body);
        } else if (holder instanceof Player p) {
            // A player holder replaces any knot and is cached. Holders of any other type are
            // ignored.
            if (!t.hasUUID("Holder") || !t.getUUID("Holder").equals(p.getUUID()) || t.contains("Knot")) {
                t.putUUID("Holder", p.getUUID());
                t.remove("Knot");
                store(body, t);
            }
            HOLDERS.put(body, p);
        }
    }

    private static void dropEnd(LivingEntity body, CompoundTag t) {
        // This does not store t. Every caller stores it afterwards.
        t.remove("Holder");
        t.remove("Knot");
        HOLDERS.remove(body);
        // A leashed mob comes off its leash too, since the leash is one way of holding the end.
        if (body instanceof Mob mob && mob.isLeashed()) mob.dropLeash(true, false);
        // Any tether carrying this end is handed over.
        if (body.level() instanceof ServerLevel level) {
            BodyTether rope = endRope(level, body);
            if (rope != null) rope.handOver();
        }
    }

    /**
     * Forget who held this body's end, leaving the tie in place.
     */
    public static void endGone(LivingEntity body) {
        // Unlike dropEnd, this leaves any leash or tether alone and only forgets who held the end.
        if (body.level().isClientSide() || !handsTied(body)) return;
        CompoundTag t = data(body);
        t.remove("Holder");
        t.remove("Knot");
        HOLDERS.remove(body);
        store(body, t);
        sync(body);
    }

    /** Let go of the body's end, whoever holds it. */
    public static void letGoOfEnd(LivingEntity body) {
        // Works from the hands flag. A body without tied hands has no end to let go.
        if (!handsTied(body)) return;
        CompoundTag t = data(body);
        dropEnd(body, t);
        store(body, t);
        sync(body);
    }

    /** The end snaps out of the holder's hand. */
    private static void snapEnd(LivingEntity body, CompoundTag t) {
        // The break sound plays one block above the feet, then everything proceeds as in
        // letGoOfEnd.
        body.level().playSound(null, body.getX(), body.getY() + 1, body.getZ(),
                net.minecraft.sounds.SoundEvents.LEASH_KNOT_BREAK,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
        dropEnd(body, t);
        store(body, t);
        sync(body);
    }

    /** Whether {@code holder} holds the end of {@code body}'s hands rope. */
    public static boolean holdsEnd(Entity holder, LivingEntity body) {
        // Only player UUID holders match, never a fence knot. Matching by UUID keeps it true for a
        // holder who reconnects.
        if (!handsTied(body)) return false;
        CompoundTag t = data(body);
        return t.hasUUID("Holder") && t.getUUID("Holder").equals(holder.getUUID());
    }

    /** Who holds the end of the body's hands rope, on the server. */
    @Nullable
    public static Entity endHolder(LivingEntity body) {
        // Null on the client or when the hands are free.
        if (!(body.level() instanceof ServerLevel level) || !handsTied(body)) return null;
        return holderOf(level, body, data(body));
    }

    /**
     * Keep the end of a tied body's hands rope in order, once a tick: note who
     * holds it, then hold it by a tether rope, a leash, or a pull, as
     * {@link TieRules#end} decides.
     */
    private static void tickEnd(ServerLevel level, LivingEntity e, CompoundTag t) {
        // Four steps run in order: adopt whoever the tether or leash is really on, ask
        // TieRules.end how to hold the end, resolve and check the holder, then enact. Trackers are
        // told afterwards when the pulling holder changed.
        Mob mob = e instanceof Mob m ? m : null;
        BodyTether rope = endRope(level, e);
        // whoever the rope or leash is on now is the holder
        if (rope != null) {
            Entity h = rope.holder();
            if (rope.knotAt() != null) {
                if (h instanceof net.minecraft.world.entity.decoration.LeashFenceKnotEntity)
                heldBy(e, t, h);
            } else if (h instanceof Player) {
                heldBy(e, t, h);
            }
        } else if (mob != null && mob.isLeashed() && mob.getLeashHolder() != null) {
            heldBy(e, t, mob.getLeashHolder());
        }
        // Held means the NBT names a holder, whether or not that holder is loaded.
        boolean held = t.hasUUID("Holder") || t.contains("Knot");
        // TieRules.end decides from being held, being downed and being a mob.
        TieRules.End want = TieRules.end(held,
                Knockdowns.isDowned(e),
                mob != null);
        // holderOf may itself clear a knot whose fence is gone.
        Entity holder = held ? holderOf(level, e, t) : null;
        // A dead or dying player holder releases the end, and the tick ends there.
        if (holder instanceof Player hp && (!hp.isAlive() || Dying.isDying(hp))) {
            // a dead or dying holder lets go
            dropEnd(e, t);
            store(e, t);
            sync(e);
            return;
        }
        // The cases other than ROPE hand over any tether, so one body never has a tether and
        // another hold at once.
        switch (want) {
            case NONE -> {
                if (rope != null) rope.handOver();
            }
            // The leash is dropped so the tether alone holds the body.
            case ROPE -> {
                if (mob != null && mob.isLeashed()) mob.dropLeash(true, false);
                // A tether is made only when none exists and there is a holder or at least a
                // recorded UUID. The UUID lets the tether name a holder who is not loaded.
                if (rope == null && (holder != null || t.hasUUID("Holder"))) {
                    net.minecraft.core.BlockPos knot = t.contains("Knot")
                            ? net.minecraft.core.BlockPos.of(t.getLong("Knot")) : null;
                    BodyTether.tieEnd(level, e, holder,
                            t.hasUUID("Holder") ? t.getUUID("Holder") : null, knot, true);
                }
            }
            // Only mob bodies come here, since TieRules.end was told whether the body is a mob.
            case LEASH -> {
                if (rope != null) rope.handOver();
                // Without a resolved holder the leash comes off, and the tick ends before any
                // told-holder sync.
                if (holder == null) {
                    if (mob.isLeashed()) mob.dropLeash(true, false);
                    return;
                }
                // Distance from the mob to the holder's position, not to its hand.
                double d = mob.distanceTo(holder);
                // a mob getting up near its holder goes off the leash meanwhile
                if (Knockdowns.rising(mob) && d <= 19.0) {
                    if (mob.isLeashed()) mob.dropLeash(true, false);
                    return;
                }
                // TieRules.endSnaps decides the break distance. Snapping clears the end and syncs,
                // so nothing below runs.
                if (TieRules.endSnaps(d)) {
                    snapEnd(e, t);
                    return;
                }
                // Re-leashed only when the leash holder differs, so an unchanged leash is not
                // reset every tick.
                if (mob.getLeashHolder() != holder) {
                    mob.setLeashedTo(holder, true);
                }
                // mobs that cannot path are tugged toward a player holder
                if (d > 4.5 && !(holder instanceof LeashFenceKnotEntity)
                        && !(mob instanceof PathfinderMob)) {
                    // Non-pathing mobs more than 4.5 blocks from a non-knot holder are pushed
                    // horizontally. At d = 6 the tug is TieRules.pull(5.0) along the unit
                    // direction to the holder.
                    net.minecraft.world.phys.Vec3 to = holder.position().subtract(mob.position());
                    // Subtracting one block leaves slack around the holder.
                    double tug = TieRules.pull(d - 1.0);
                    mob.setDeltaMovement(mob.getDeltaMovement().add(
                            to.x / d * tug, 0, to.z / d * tug));
                    // Marks the mob so its new motion is sent to clients.
                    mob.hurtMarked = true;
                }
            }
            // Non-mob bodies, including players, are pulled toward where the holder grips the
            // rope.
            case PULL -> {
                if (rope != null) rope.handOver();
                if (holder == null) break;
                // Measured from the holder's rope grip to the body's mid-height.
                net.minecraft.world.phys.Vec3 hold = holder.getRopeHoldPosition(1.0f);
                net.minecraft.world.phys.Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
                double d = hold.distanceTo(at);
                // A pull that stretches too far breaks the end, as with a leash.
                if (TieRules.endSnaps(d)) {
                    snapEnd(e, t);
                    return;
                }
                // players are pulled on their own client
                if (!(e instanceof ServerPlayer)) {
                    // TieRules.led turns the current velocity, the direction to the grip and the
                    // distance into the new velocity.
                    net.minecraft.world.phys.Vec3 v = e.getDeltaMovement();
                    net.minecraft.world.phys.Vec3 to = hold.subtract(at);
                    double[] led = TieRules.led(v.x, v.y, v.z, to.x, to.y, to.z, d);
                    e.setDeltaMovement(led[0], led[1], led[2]);
                }
            }
        }
        // tell the trackers whenever the pulling holder changes
        int told = want == TieRules.End.PULL && holder != null
                ? holder.getId() : -1;
        // Only pulling holders are announced. A body first seen with no pull (-1 and no entry)
        // sends nothing, and later changes in either direction sync once.
        Integer before = TOLD_HOLDER.get(e);
        // A stored -1 followed by -1 again sends nothing, so steady states cost no packets.
        if (before == null ? told != -1 : before != told) {
            TOLD_HOLDER.put(e, told);
            sync(e);
        }
    }

    /** The holder id last sent for each body (see {@link dev.tomer.visceral.net.TieSyncPacket}). */
    private static final Map<Entity, Integer> TOLD_HOLDER = Collections.synchronizedMap(EntityKeys.weakMap());

    // ---- the ties themselves ---------------------------------------------

    /** Every living body, once a tick on the server: the player's tie under way, then the body's own ties. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client ticks are ignored, and every server-side body goes on to tickBody.
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        if (e instanceof ServerPlayer p) {
            // A failing job is logged once and does not stop this player's own ties from ticking
            // below.
            if (!JOBS.isEmpty())
            try {
                tickTying(p);
            } catch (RuntimeException ex) {
                LogOnce.warn("a tying under way", ex);
            }
        }
        // Runs for players and mobs alike, after any tying job.
        tickBody(e);
    }

    /** A tied body's tick: holding it down, crippling, slipping free when formless, air, and the rope's end. */
    public static void tickBody(LivingEntity e) {
        // Everything sits in one try, so a failure is logged once and the body's tick carries on
        // next time.
        try {
            // The KEY check comes first, so untied bodies cost one lookup per tick.
            if (!e.getPersistentData().contains(KEY) || !e.isAlive()
                    || !(e.level() instanceof ServerLevel level)) return;
            CompoundTag t = data(e);
            boolean hands = t.getBoolean("Hands");
            boolean legs = t.getBoolean("Legs");
            // A body that is up is held again at once; one already down has its hold renewed every
            // 10 ticks.
            if (TieRules.holdsDown(hands, legs)
                    && (e.tickCount % 10 == 0 || !Knockdowns.isDowned(e)))
                holdDown(e);
            // Every 20 ticks, crippling or crawling is restored in case something else cleared it
            // while the legs stay tied.
            if (legs && e.tickCount % 20 == 0) {
                if (e instanceof Mob mob
                        && !dev.tomer.visceral.hit.Crippled.isCrippled(mob))
                    dev.tomer.visceral.hit.Crippled.cripple(mob, -1);
                else if (e instanceof net.minecraft.world.entity.player.Player crawler
                        && !LegCrawl.down(crawler)) LegCrawl.tiedChanged(crawler);
            }
            // A formless body sheds every rope and skips the air and end steps.
            if (formless(e)) {
                slipAll(e);
                return;
            }
            // a tied player under water gets back some air every other tick
            if (e instanceof net.minecraft.world.entity.player.Player p) {
                // Only on even ticks, only while eyes are under water, and only below full air.
                // Invulnerable players get nothing.
                if (p.isEyeInFluid(FluidTags.WATER) && p.tickCount % 2 == 0
                        && p.getAirSupply() < p.getMaxAirSupply()
                        && !p.getAbilities().invulnerable)
                    p.setAirSupply(Math.min(p.getMaxAirSupply(), p.getAirSupply() + 1));
            }
            // The sprint stays off as long as the hands are tied, and only then is the end kept.
            if (hands) {
                if (e instanceof Player p) p.setSprinting(false);
            tickEnd(level, e, t);
            }
        } catch (RuntimeException ex) {
            LogOnce.warn("a tied body ticking", ex);
        }
    }

    /** Whether the body is dispersed and so has nothing to tie, on the server. */
    public static boolean formless(Entity e) {
        // The client always answers false, so slipping is decided on the server alone.
        if (e.level().isClientSide()) return false;

        return SandForm.dispersed(e);
    }

    /** Every rope slips off; each lead falls where its rope was. */
    public static void slipAll(LivingEntity e) {
        // Each spot is handled in turn. An untied spot is skipped.
        if (e.level().isClientSide()) return;
        for (Spot s : Spot.values()) {
            if (!tied(e, s)) continue;

            // Read before untie, while the rope is still on the body.
            net.minecraft.world.phys.Vec3 at = spotAt(e, s);
            untie(e, s, TieEvent.Cause.SLIPPED, e);
            e.level().playSound(null, at.x, at.y, at.z,
                    net.minecraft.sounds.SoundEvents.LEASH_KNOT_BREAK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.4f);
            // The lead is spawned as an item where the rope was, not given to the body.
            net.minecraft.world.entity.item.ItemEntity lead = new net.minecraft.world.entity.item.ItemEntity(
                    e.level(), at.x, at.y, at.z,
                    new net.minecraft.world.item.ItemStack(
                            net.minecraft.world.item.Items.LEAD));
            // The usual pickup delay stops the lead being taken again at once.
            lead.setDefaultPickUpDelay();
            e.level().addFreshEntity(lead);
        }
        // The message goes to players every time this runs.
        if (e instanceof net.minecraft.world.entity.player.Player p) {
            p.displayClientMessage(Component.translatable("visceral.tie.slipped"), true);
        }
    }

    /**
     * High priority, so the end is released before lower-priority death handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Only server levels.
        if (e.level().isClientSide() || !(e.level() instanceof ServerLevel level)) return;
        // a dying holder lets go of every end it held
        if (!HOLDERS.isEmpty()) LogOnce.guard("a holder dying", () -> letGoAllHeldBy(e));
        // Only bodies with tied hands carry an end for what follows.
        if (!handsTied(e)) return;
        // a leashed tied mob's lead becomes a tether on its body
        if (e instanceof Mob mob) {
            // A leashed mob with tied hands keeps its holder: the leash is dropped and re-tied as
            // a non-living tether on the dead body, but only when the holder is alive.
            try {
                if (mob.isLeashed()) {
                    Entity holder = mob.getLeashHolder();
                    mob.dropLeash(true, false);
                    if (holder != null && holder.isAlive())
                        BodyTether.tieEnd(level, mob, holder, null, null, false);
                }
            } catch (RuntimeException ex) {
                LogOnce.warn("a tied mob's lead as it died", ex);
            }
        }
    }

    /** Let go of every end {@code holder} was holding. Returns how many. */
    public static int letGoAllHeldBy(Entity holder) {
        // Bodies are gathered under the lock first, because letGoOfEnd removes entries from
        // HOLDERS, and changing the map during that iteration would fail.
        java.util.List<Entity> bodies = new java.util.ArrayList<>();
        synchronized (HOLDERS) {
            for (Map.Entry<Entity, Entity> en : HOLDERS.entrySet()) {
                // An entry matches by identity or by UUID, so a reconnected holder object still
                // matches.
                if (en.getValue() != holder && !en.getValue().getUUID().equals(holder.getUUID()))
                    continue;
                bodies.add(en.getKey());
            }
        }
        int n = 0;
        // holdsEnd confirms against the NBT, so a stale cache entry is not counted.
        for (Entity b : bodies)
            if (b instanceof LivingEntity body && holdsEnd(holder, body)) {
                letGoOfEnd(body);
                n++;
            }
        return n;
    }

    // -- corpses --------------------------------------------------------

    /**
     * A player acts on a corpse's rope: cuts it (0), burns it (1) or unties it
     * (2). A refused action sends the corpse's ties back to the player.
     */
    public static boolean onCorpseTie(ServerPlayer p,
                                      dev.tomer.visceral.net.CorpseTiePacket packet) {
        // Server only; dead or spectating players are refused.
        if (!(p.level() instanceof ServerLevel level) || !p.isAlive() || p.isSpectator())
            return false;
        // Missing bodies or bodies without a record are refused silently, without a resend.
        SharedBodies.Body b = SharedBodies.body(level, packet.deadId());
        if (b == null || b.record == null) return false;
        // As in onAction, value 1 means legs and anything else means hands.
        Spot spot = packet.value() == 1 ? Spot.LEGS : Spot.HANDS;
        if ((b.record.ties & spot.bit()) == 0) return false;

        net.minecraft.world.phys.Vec3 body = b.at();
        // the client's point is only trusted near the body
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(packet.x(), packet.y(), packet.z());
        // A non-finite point, or one more than 4 blocks (16 squared) from the body, is replaced by
        // the body's own position.
        if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
                || at.distanceToSqr(body) > 16) at = body;
        // Reach is measured to the body, not to the client's point.
        double reach = p.getEyePosition().distanceTo(body);

        boolean ok = switch (packet.action()) {
            // Cutting needs reach of 11 blocks, free hands, and a main-hand weapon that cuts as
            // melee without fire.
            case 0 ->
                    reach <= CORPSE_REACH + CORPSE_SLACK && !handsTied(p)
                            && TieRules.cuts(HitKind.MELEE,
                                           WeaponType.of(p.getMainHandItem()), false);
            // Burning only needs the body within 96 blocks.
            case 1 -> reach <= 96;
            // Untying needs reach of 11 blocks and an empty main hand, and is never treated as
            // untying oneself.
            case 2 ->
                    reach <= CORPSE_REACH + CORPSE_SLACK
                            && p.getMainHandItem().isEmpty()
                            && TieRules.mayUntie(false, handsTied(p));
            default -> false;
        };
        // A refusal resends the corpse's real ties to this player alone, so the client's own
        // change is undone.
        if (!ok) {
            VisceralNetwork.sendTo(p, corpsePacket(b));
            return false;
        }

        // Clears only this spot's bit in the record.
        b.record.ties &= ~spot.bit();

        // Only an untie returns a lead, to the inventory or dropped when it is full. Cutting and
        // burning give snapping effects instead.
        if (packet.action() == 2) {
            level.playSound(null, at.x, at.y, at.z,
                    net.minecraft.sounds.SoundEvents.LEASH_KNOT_BREAK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
            if (!p.getAbilities().instabuild
                    && !p.getInventory().add(new net.minecraft.world.item.ItemStack(
                    net.minecraft.world.item.Items.LEAD)))
                p.drop(new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.LEAD), false);
            p.displayClientMessage(
                    Component.translatable("visceral.tie.untied_corpse"), true);
        } else {
            snapFx(level, at, 1f);
        }
        // Players within 112 blocks of the body receive the new state.
        VisceralNetwork.sendNear(level, body, 112, corpsePacket(b));
        return true;
    }

    private static dev.tomer.visceral.net.CorpseTiePacket corpsePacket(SharedBodies.Body b) {
        net.minecraft.world.phys.Vec3 at = b.at();
        // Action 3 carries the current ties and position as a state update rather than a request.
        return new dev.tomer.visceral.net.CorpseTiePacket((byte) 3,
                b.id, (byte) b.record.ties, (float) at.x, (float) at.y, (float) at.z);
    }

    // ---- staying where it is put ----------------------------------------

    @SubscribeEvent
    public static void onAllowDespawn(MobSpawnEvent.AllowDespawn event) {
        // a tied mob does not despawn
        if (event.getEntity() == null || event.getEntity().level().isClientSide()) return;
        // Any tied spot, hands or legs, denies the despawn.
        if (anyTied(event.getEntity())) event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // Client travel is ignored.
        Entity e = event.getEntity();
        if (e.level().isClientSide()) return;

        // A body changing dimension drops its own end, and a holder changing dimension lets go of
        // every end it holds.
        LogOnce.guard("a lead through a portal", () -> {
            // no end is held across dimensions, from either side
            if (e instanceof LivingEntity body && handsTied(body)) letGoOfEnd(body);
            if (!HOLDERS.isEmpty()) letGoAllHeldBy(e);
        });
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player p = event.getEntity();
        if (p.level().isClientSide()) return;
        // Guarded, so a failure is logged once and does not break the logout.
        LogOnce.guard("a tied player leaving", () -> {
            Job gone = JOBS.remove(p);
            if (gone != null) sync(gone.target());
            // a leaving player is no longer held by anyone
            if (handsTied(p)) {
                // Only a player holder is forgotten. A knot that holds the leaving player stays
                // recorded.
                CompoundTag t = data(p);
                // Returning here only leaves the lambda.
                if (!t.hasUUID("Holder")) return;
                t.remove("Holder");
                HOLDERS.remove(p);
                store(p, t);
            }
        });
    }

    // ---- what tied hands cannot do --------------------------------------

    /**
     * Tied hands cannot attack. An empty-handed attack on a body whose end the
     * player holds lets go of it instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        // Runs on both sides, so a tied player's attack is stopped before anything is sent.
        Player p = event.getEntity();
        // Any attack with tied hands is cancelled.
        if (handsTied(p)) {
            event.setCanceled(true);
        } else if (!p.level().isClientSide()
                   && event.getTarget() instanceof LivingEntity body
                   && p.getMainHandItem().isEmpty() && holdsEnd(p, body)) {
            // An empty-handed hit on a body whose end this player holds lets go instead of
            // attacking, on the server only.
            letGoOfEnd(body);
            event.setCanceled(true);
        }
    }

    /** Attacks from anything with tied hands are cancelled, except explosions and self-harm. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Client attack events are ignored.
        if (event.getEntity().level().isClientSide()) return;
        // Self-inflicted damage, and damage without a living source, pass through.
        if (!(event.getSource().getEntity() instanceof LivingEntity by) || by == event.getEntity()) return;
        if (!handsTied(by)) return;
        // Explosions from a body with tied hands still land.
        if (event.getSource().is(DamageTypeTags.IS_EXPLOSION)) return;
        event.setCanceled(true);
    }

    /**
     * A projectile fired fresh by someone with tied hands never joins the
     * world. A tied body joining the world gets its effects back.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server joins are handled.
        Entity e = event.getEntity();
        if (event.getLevel().isClientSide()) return;

        // A projectile is blocked only when it is brand new (tick 0, not loaded from disk) and its
        // owner's hands are tied. Saved projectiles still load.
        if (e instanceof net.minecraft.world.entity.projectile.Projectile shot
                && shot.getOwner() instanceof LivingEntity owner
                && handsTied(owner) && shot.tickCount == 0 && !event.loadedFromDisk()) {
            // Cancelling the join keeps the projectile out of the world entirely.
            event.setCanceled(true);
            return;
        }

        // Bodies reloaded with ties get their crippling, crawl and hold back through applied.
        if (e instanceof LivingEntity living && e.getPersistentData().contains(KEY)) {
            LogOnce.guard("a tied body coming back", () -> {
                // the saved leash is dropped; the tie's own holder is restored by tickEnd
                if (living instanceof Mob mob && (data(mob).hasUUID("Holder") || data(mob).contains("Knot")))
                    mob.setLeashData(null);
                // applied restores crippling, crawling and the hold from the stored flags.
                applied(living);
                // A player gets their own packet, since trackers do not include the player
                // themself.
                if (living instanceof ServerPlayer p)
                    VisceralNetwork.sendTo(p, packet(p));
            });
        }
    }

    /** A mob with tied hands does no griefing. */
    @SubscribeEvent
    public static void onGriefing(EntityMobGriefingEvent event) {
        // Client events are ignored; tied hands deny the griefing check.
        if (event.getEntity() == null || event.getEntity().level().isClientSide()) return;
        if (handsTied(event.getEntity())) event.setResult(Event.Result.DENY);
    }

    /** Tied hands destroy no blocks. */
    @SubscribeEvent
    public static void onDestroyBlock(LivingDestroyBlockEvent event) {
        // Runs on both sides; any tied hands cancel the block destruction.
        if (handsTied(event.getEntity())) event.setCanceled(true);
    }

    // ---- items and fences ------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // FAIL is reported so the use counts as refused.
        if (handsTied(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Tied hands refuse every block use, including the fence tie-off below.
        if (handsTied(event.getEntity())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // right-clicking a fence ties the ends the player holds to it
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only fences, and only on the server.
        if (!level.getBlockState(event.getPos()).is(BlockTags.FENCES)) return;
        int n = 0;
        // A failure is logged once and then treated as nothing tied.
        try {
            n = tieOffAtFence(level, event.getEntity(), event.getPos());
        } catch (RuntimeException e) {
            LogOnce.warn("tying a lead's end to a fence", e);
        }
        // The click is consumed only when something was tied off; otherwise the fence use goes on
        // as usual.
        if (n > 0) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Tie every tied player whose end {@code holder} holds, and who is standing
     * near, to the fence at {@code pos}. Returns how many.
     */
    public static int tieOffAtFence(ServerLevel level, Player holder, BlockPos pos) {
        // Only players held by this holder are tied off. Mob ends stay in hand.
        int n = 0;
        LeashFenceKnotEntity knot = null;
        java.util.List<Entity> held = new java.util.ArrayList<>();
        // The held list is collected under the lock first, because heldBy removes knot-held bodies
        // from HOLDERS.
        synchronized (HOLDERS) {
            for (Map.Entry<Entity, Entity> en : HOLDERS.entrySet())
                if (en.getValue() == holder && en.getKey() instanceof Player)
                    held.add(en.getKey());
        }
        // Each candidate is checked against the NBT as well. Bodies in another level, downed
        // bodies, and bodies more than 9.5 blocks from the fence centre are skipped.
        for (Entity e : held) {
            if (!(e instanceof Player p) || p == holder || p.level() != level) continue;
            if (!handsTied(p) || !holdsEnd(holder, p)) continue;
            if (Knockdowns.isDowned(p)) continue;
            if (p.distanceToSqr(Vec3.atCenterOf(pos)) > 9.5 * 9.5) continue;

            // The knot is made only once, on the first qualifying player, so the placement sound
            // plays once.
            if (knot == null) {
                knot = LeashFenceKnotEntity.getOrCreateKnot(level, pos);
                knot.playPlacementSound();
            }
            // Moves the body's end from the player to the knot and drops it from the cache.
            heldBy(p, data(p), knot);
            sync(p);
            n++;
        }
        return n;
    }

    /**
     * The player takes the end of the body's hands rope, unless someone
     * already holds it.
     */
    public static boolean takeEnd(Player p, LivingEntity body) {
        // Refused for a self-lead, for an untied body, and for a tier whose own hands are tied.
        if (!handsTied(body) || handsTied(p) || p == body) return false;
        if (!p.isAlive() || p.isSpectator()) return false;
        CompoundTag t = data(body);
        // Only a player holder blocks taking the end. A knot-held end can be taken, and the knot
        // is cleared.
        if (t.hasUUID("Holder")) return false;
        t.putUUID("Holder", p.getUUID());
        t.remove("Knot");
        store(body, t);
        // Cached at once, so holderOf need not look the holder up on the next tick.
        HOLDERS.put(body, p);
        // a mob leashed to a fence knot comes off it
        if (body instanceof Mob mob && mob.isLeashed()
                && mob.getLeashHolder() instanceof net.minecraft.world.entity.decoration.LeashFenceKnotEntity)
            mob.dropLeash(true, false);

        // The sound plays at the body's mid-height.
        body.level().playSound(null, body.getX(), body.getY() + body.getBbHeight() * 0.5,
                body.getZ(), net.minecraft.sounds.SoundEvents.LEASH_KNOT_PLACE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.1f);
        sync(body);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Tied hands cancel left-clicking blocks.
        if (handsTied(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Player p = event.getEntity();
        // Tied hands refuse all entity interaction.
        if (handsTied(p)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // on the client, a mob with tied hands takes no interaction
        if (p.level().isClientSide()) {
            // On the client, clicks on a mob with tied hands are swallowed as SUCCESS, so the
            // client does not run the mob's own interaction.
            if (event.getTarget() instanceof Mob tied && handsTied(tied)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // clicking a fence knot takes the ends tied to it
        if (event.getTarget() instanceof LeashFenceKnotEntity knot
                && event.getHand() == InteractionHand.MAIN_HAND) {
            // Takes every tied body within 9.5 blocks of the knot whose stored knot matches this
            // position.
            int taken = 0;
            // Matching by position ties bodies to the block, not to one knot entity.
            for (LivingEntity body : p.level().getEntitiesOfClass(LivingEntity.class,
                    knot.getBoundingBox().inflate(9.5),
                    b -> handsTied(b) && data(b).contains("Knot")
                         && data(b).getLong("Knot") == knot.getPos().asLong())) {
                if (takeEnd(p, body)) taken++;
            }
            if (taken > 0) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // a body with tied hands takes no interaction; a lead, not sneaking, leads it
        if (event.getTarget() instanceof LivingEntity body && handsTied(body)) {
            // A lead without sneaking leads or releases the body. Any other click is swallowed.
            if (!p.isShiftKeyDown()
                    && event.getItemStack().is(net.minecraft.world.item.Items.LEAD)
                    && p instanceof ServerPlayer sp)
                lead(sp, body);
            // The body's own interaction never runs while its hands are tied.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * The position-specific interaction: refused with tied hands, and on the
     * server against a body with tied hands.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // Read as: the player's hands are tied, or (server side and the target's hands are tied).
        if (handsTied(event.getEntity())
                || !event.getLevel().isClientSide() && handsTied(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** Tied hands mine nothing. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // A speed of 0 stops mining progress.
        if (handsTied(event.getEntity())) event.setNewSpeed(0);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Tied hands cancel breaking blocks.
        if (handsTied(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (handsTied(event.getEntity())) event.setCanceled(true);
    }

    // ======================================================================
    // Sync
    // ======================================================================

    /** The sync packet for {@code e}. */
    public static TieSyncPacket packet(LivingEntity e) {
        // The holder id is the one last told by tickEnd, or -1.
        Integer h = TOLD_HOLDER.get(e);
        int hands = 0;
        int legs = 0;
        // Without ties, both wear bytes stay 0.
        if (e.getPersistentData().contains(KEY)) {
            CompoundTag t = data(e);
            hands = TieRules.wornByte(
                    TieRules.struggleShare(Spot.HANDS, t.getInt("HandsWorn")));
            legs = TieRules.wornByte(
                    TieRules.struggleShare(Spot.LEGS, t.getInt("LegsWorn")));
        }
        // Carries flags, pull holder, each spot's wear share as a byte, and the spots being tied
        // right now.
        return new TieSyncPacket(e.getId(), (byte) flags(e), h == null ? -1 : h,
                (byte) hands, (byte) legs, (byte) beingTied(e));
    }

    public static void sync(LivingEntity e) {
        // Every state change in this class ends here.
        VisceralNetwork.sendToTrackers(e, packet(e));
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only living targets tracked by server players are handled.
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Untied bodies need no packet, because the client treats missing entries as untied.
        if (anyTied(target) || beingTied(target) != 0) VisceralNetwork.sendTo(player, packet(target));
    }

    /** A tied player changing dimension hears about their own ties again. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only tied players are resent their own state after a dimension change.
        if (event.getEntity() instanceof ServerPlayer p && anyTied(p))
            VisceralNetwork.sendTo(p, packet(p));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A death clone starts untied. Any other clone gets a copy of the tie compound, so the two
        // players never share one tag.
        if (event.isWasDeath()) {
            // death takes the ties off
            event.getEntity().getPersistentData().remove(KEY);
        } else if (event.getOriginal().getPersistentData().contains(KEY)) {
            // copy gives the new player its own tag.
            event.getEntity().getPersistentData()
                    .put(KEY, event.getOriginal().getPersistentData().get(KEY).copy());
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Returning from the End is skipped.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer p)) return;
        // Clears the job, the press timing and the told holder, then syncs the player's current
        // ties.
        JOBS.remove(p);
        PRESSED.remove(p);
        TOLD_HOLDER.remove(p);
        sync(p);
    }

    // ======================================================================
    // The client's copy
    // ======================================================================

    public static void setClient(Entity e, int flags, int holderId) {
        // Flags 0 clears both maps, so no holder lingers on an untied body.
        if (flags == 0) {
            CLIENT.remove(e);
            CLIENT_HOLDER.remove(e);
        } else {
            CLIENT.put(e, flags);
            // Any negative holder id clears the pull holder.
            if (holderId >= 0) CLIENT_HOLDER.put(e, holderId);
            else CLIENT_HOLDER.remove(e);
        }
    }

    /**
     * The id of whoever pulls {@code e}'s end, as the client last heard, or
     * {@code -1} when nobody does.
     */
    public static int clientHolder(Entity e) {
        // Returns -1 when the body has no entry.
        if (CLIENT_HOLDER.isEmpty()) return -1;
        Integer h = CLIENT_HOLDER.get(e);
        return h == null ? -1 : h;
    }

    /** Every body the client believes is tied. */
    public static java.util.List<Entity> clientTied() {
        // A snapshot taken under the lock, so callers can iterate it while packets change the map.
        synchronized (CLIENT) {
            return CLIENT.isEmpty() ? java.util.List.of() : new java.util.ArrayList<>(CLIENT.keySet());
        }
    }

    /**
     * Empties both client maps at once.
     */
    public static void clearClient() {
        CLIENT.clear();
        CLIENT_HOLDER.clear();
    }

}
