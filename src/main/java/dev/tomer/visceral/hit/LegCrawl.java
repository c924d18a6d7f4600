/*
 * Tracks a damage share for each of a player's legs on the server and turns those shares into a
 * crawling state. Blows arrive through onBlow, landed or legHit; each is divided by the player's
 * give-way blow and added to one leg by hurt. hurt then saves the shares to persistent data and
 * calls update, which puts the player down or gets them up. serverTick mends both legs from the
 * player's healing, holds or releases the forced swimming pose, sets the speed and attack
 * modifiers, and drops the entry once the player stands mended. Packets keep each client's down
 * set in step, and lifecycle events restore, carry over or clear the state on login, clone,
 * respawn and tracking.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.Healing;
import dev.tomer.visceral.combat.PlayerHealing;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.CripplePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.tie.Ties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Leg crawling for players. Each leg builds up its own share of damage; enough
 * of it puts the player on the floor, crawling at reduced speed and attack,
 * until the legs mend back above the line.
 *
 * <p>Kept weakly per player on the server, mirrored to clients with
 * {@link CripplePacket}, and saved to the player's persistent data so a crawler
 * rejoins already on the ground.
 */
public final class LegCrawl {
    private LegCrawl() {}

    /**
     * Per-player leg state: each leg's share, whether the player is down, and
     * what the mending read last tick.
     */
    private static final class Legs {
        /**
         * Damage share of each leg in GIVES_WAY units; every writer keeps it within [0, KEPT].
         */
        float left;
        float right;
        /**
         * Set only by goDown and cleared only by getUp; on the server, down() reads it directly.
         */
        boolean down;
        /**
         * Player health at the end of the previous serverTick, or -1 before the first tick, so
         * that no mending is counted from a missing baseline.
         */
        float lastHealth = -1f;

        /**
         * The natural heal read last tick, so the next tick sees what natural
         * healing gave back in that interval.
         */
        float lastNatural = -1f;
        /**
         * Game time at which getting up ends; rising() and the RISE_KEEP speed apply while the
         * current time is below it, and goDown sets it back to zero.
         */
        long riseUntil;

        /** Whether we forced {@link Pose#SWIMMING}, so it can be put back. */
        boolean posed;

        /** What the persistent tag last held, to write nothing unchanged. */
        float saved = -1f;
    }

    /**
     * Server-side state keyed by player, wrapped in a synchronized map; a player with no entry
     * reads as sound and standing everywhere below.
     */
    private static final Map<Player, Legs> SERVER =
        Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Client-side set of players known to be down: only whether a key is present is read, and the
     * stored Boolean never is.
     */
    private static final Map<Entity, Boolean> CLIENT = EntityMaps.weakIdentity();

    /**
     * Fixed modifier ids, so that set() can find, compare and replace this class's own speed and
     * attack modifiers from one tick to the next.
     */
    private static final UUID SPEED_ID =
        UUID.fromString("6f1d8c64-3c1e-4a8e-9b7e-1f5e0d2a9a31");
    private static final UUID ATTACK_ID =
        UUID.fromString("6f1d8c64-3c1e-4a8e-9b7e-1f5e0d2a9a32");

    /** Crawling speed, as a fraction of normal. */
    static final double CRAWL_KEEP = 0.70;

    /** Speed while getting back up, as a fraction of normal. */
    static final double RISE_KEEP = 0.30;

    /** Fraction taken off attack damage while crawling. */
    public static final double ATTACK_PENALTY = 0.25;

    /** How long getting back up takes, in ticks. */
    public static final int RISE_TICKS = 25;

    /** One leg's share at which the player goes down. */
    public static final float GIVES_WAY = 1.0f;

    /** The share at which both legs together put the player down. */
    public static final float HARD = 0.6f;

    /**
     * Fraction of the going-down lines the legs must mend below before the
     * player gets back up.
     */
    public static final float HOLDS_AGAIN = 0.75f;

    /** The most a leg's share builds up to. */
    public static final float KEPT = 1.6f;

    /** Scale from wound closing to leg mending. */
    public static final float MEND = 1.0f;

    /** Base mending per second at full health. */
    public static final float MEND_PER_SECOND = 0.015f;

    /** Persistent data key for the legs' shares. */
    private static final String SAVED = "visceral_crawl_legs";

    /**
     * Whether these shares put the legs down: one leg at {@link #GIVES_WAY}, or
     * both at {@link #HARD}.
     */
    public static boolean goesDown(float left, float right) {
        // Example: shares of 1.0 and 0 go down through the first test, 0.6 and 0.6 through the
        // second, while 0.9 and 0.5 pass neither.
        return Math.max(left, right) >= GIVES_WAY || Math.min(left, right) >= HARD;
    }

    /** Base mending per tick, scaled by the fraction of health left. */
    public static float mendPerTick(float health, float max) {
        // 0.00075 is MEND_PER_SECOND spread over 20 ticks. max is floored at 1 to avoid dividing
        // by zero, and the ratio is clamped to [0, 1]; at 10 of 20 health this gives 0.000375 a
        // tick.
        return 0.00075f * Math.max(0f, Math.min(1f, health / Math.max(1f, max)));
    }

    /** Whether these shares keep a downed player down. */
    public static boolean staysDown(float left, float right) {
        // The get-up lines are the go-down lines scaled by HOLDS_AGAIN: one leg must fall below
        // 0.75 and, when both are hurt, the lesser must fall below 0.45. Because of this gap,
        // shares hovering near a single line cannot switch the player between down and up every
        // tick.
        return Math.max(left, right) >= HOLDS_AGAIN || Math.min(left, right) >= HARD * HOLDS_AGAIN;
    }

    // ---- reading -----------------------------------------------------------------------------

    /** Whether the legs are down; on the client, from the last {@link CripplePacket}. */
    public static boolean down(Entity entity) {
        // Only players can be down. The client reads the packet-fed CLIENT set, while the server
        // reads the Legs entry.
        if (entity instanceof Player p) {
            if (p.level().isClientSide())
                return CLIENT.containsKey(p);
            Legs l = SERVER.get(p);
            return l != null && l.down;
        }
        return false;
    }

    /** States in which a player with downed legs is still not lying on the floor. */
    public static boolean standsAnyway(Player p) {
        return p.isInWater() || p.isInLava() || p.isPassenger() || p.isSleeping()
            || p.getAbilities().flying || p.isFallFlying() || p.isSpectator();
    }

    /** Down, alive, and not in a state that keeps the player up. */
    public static boolean bodyDown(Player p) {
        return down(p) && !standsAnyway(p) && p.isAlive();
    }

    /**
     * Whether the player is actually crawling: body down, and neither
     * {@linkplain Dying dying} nor {@linkplain PermaWreck wrecked}.
     */
    public static boolean crawling(Player p) {
        // This check, not down(), gates the forced pose and the modifiers in serverTick and the
        // jump damping in onJump.
        return bodyDown(p) && !Dying.isDying(p) && !PermaWreck.wrecked(p);
    }

    /** The two legs' shares, {@code {left, right}}. */
    public static float[] shares(Player p) {
        Legs l = SERVER.get(p);
        // Returns a new array on each call, holding zeros when no entry exists.
        return l == null ? new float[]{0f, 0f} : new float[]{l.left, l.right};
    }

    /** One leg's share. Zero for anything that is not a leg. */
    public static float share(Player p, BodyRegion leg) {
        Legs l = SERVER.get(p);
        return l == null ? 0f
            : leg == BodyRegion.LEFT_LEG ? l.left
            : leg == BodyRegion.RIGHT_LEG ? l.right : 0f;
    }

    /** @return whether leg crawling is on at all ({@code true} when config is not loaded) */
    public static boolean on() {
        // Reading the config throws IllegalStateException before it is loaded, and in that case
        // crawling counts as on.
        try {
            return VisceralConfig.COMMON.playerLegCrawl.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    // ---- changing ----------------------------------------------------------------------------

    /** The blow that takes one leg all the way, scaled by the player's leg bar. */
    public static float givesWay(Player p) {
        CreatureMaterial mat = Materials.of(p);
        // GIVES_WAY is 1, so this is the leg bar but never below 1. Example: with a leg bar of 4,
        // a blow of 2 gives a share of 0.5.
        return Math.max(GIVES_WAY, Combat.legBar(p, mat) * GIVES_WAY);
    }

    /**
     * A blow has landed on the player; work out what it does to the legs.
     *
     * @param giantBlast whether the blast counts as a giant one, hitting the
     *     struck leg like any blow
     * @param blastAt    the blast's source, when known; an ordinary blast only
     *     reaches the legs when it is low enough
     */
    public static void onBlow(Player p, HitInfo hit, BodyRegion region, float blow,
                              boolean giantBlast, @Nullable Vec3 blastAt) {
        HitKind kind = hit.kind();
        // A fall gives both legs the same share. The first hurt call does not settle, so saving
        // and the down check run once, after both legs have their share.
        if (kind == HitKind.FALL) {
            // A fall lands on both legs.
            float share = LegHarm.fallShare(blow, givesWay(p));
            hurt(p, BodyRegion.LEFT_LEG, share, false);
            hurt(p, BodyRegion.RIGHT_LEG, share, true);
        } else if (kind == HitKind.EXPLOSION) {
            if (giantBlast) {
                legHit(p, region, blow);
            } else if (blastAt != null && LegHarm.blastAtLegs(blastAt.y, p.getY(),
                    Dims.height(p.getDimensions(Pose.STANDING)), HitShapes.lying(p))) {
                // A low ordinary blast puts BLAST_LEGS of its blow on each leg. Example: with a
                // give-way of 4, a blast of 10 gives each leg 10 × 0.4 / 4 = 1.0, which is enough
                // to go down.
                float share = blow * LegHarm.BLAST_LEGS / givesWay(p);
                hurt(p, BodyRegion.LEFT_LEG, share, false);
                hurt(p, BodyRegion.RIGHT_LEG, share, true);
            }
            // A blast that misses the legs does nothing here.
        } else if (LegHarm.strikes(kind)) {
            // Melee, projectile and hitscan hits land on the struck region alone, and hurt ignores
            // that region unless it is a leg.
            legHit(p, region, blow);
        }
        // Other kinds leave the legs alone.
    }

    /** A single leg landing at {@code speed}. */
    public static void landed(Player p, BodyRegion leg, float speed) {
        // The landing speed becomes the damage a plain fall would deal to reach it, and that
        // damage is then spared like any fall.
        hurt(p, leg, LegHarm.fallShare(LegHarm.fallDamageAt(speed), givesWay(p)), true);
    }

    /** A blow to one leg. */
    public static void legHit(Player p, BodyRegion leg, float blow) {
        hurt(p, leg, blow / givesWay(p), true);
    }

    /**
     * Land {@code share} (in {@link #GIVES_WAY} units) on a single leg, capped at
     * {@link #KEPT}. A lost leg takes no more.
     *
     * @param settle whether to save the shares and put the player down or up now
     */
    private static void hurt(Player p, BodyRegion leg, float share, boolean settle) {
        if (p.level().isClientSide())
            return;
        // A leg takes damage only when the region is a leg, the share is positive and that leg's
        // bit is absent from the lost-limb mask. An entry is created only in that case, so any
        // other call just settles an existing entry.
        boolean adds = leg.isLeg() && share > 0f && (Combat.lostLimbs(p) & leg.bit()) == 0;
        Legs l = adds ? SERVER.computeIfAbsent(p, k -> new Legs()) : SERVER.get(p);
        if (adds) {
            if (leg == BodyRegion.LEFT_LEG)
                l.left = Math.min(KEPT, l.left + share);
            else
                l.right = Math.min(KEPT, l.right + share);
        }
        // When settle is false nothing is saved or checked, so the caller has to follow with a
        // settling call, as onBlow does for the second leg.
        if (settle && l != null) {
            save(p, l);
            update(p, l);
        }
    }

    /** Set both legs' shares at once, clamped to {@code [0, KEPT]}. */
    public static void setLegs(Player p, float left, float right) {
        Legs l = SERVER.computeIfAbsent(p, k -> new Legs());
        l.left = Math.max(0f, Math.min(KEPT, left));
        l.right = Math.max(0f, Math.min(KEPT, right));
        save(p, l);
        update(p, l);
    }

    /** Mend one leg by {@code share}. @return whether that leg had any damage */
    public static boolean ease(Player p, BodyRegion leg, float share) {
        Legs l = SERVER.get(p);
        if (l == null)
            return false;
        // A leg already at zero still runs save and update; the return value only reports whether
        // there was anything to mend.
        boolean had;
        if (leg == BodyRegion.LEFT_LEG) {
            had = l.left > 0f;
            l.left = Math.max(0f, l.left - share);
        } else if (leg == BodyRegion.RIGHT_LEG) {
            had = l.right > 0f;
            l.right = Math.max(0f, l.right - share);
        } else
            return false;
        save(p, l);
        update(p, l);
        return had;
    }

    /** Mend both legs fully. */
    public static void heal(Player p) {
        Legs l = SERVER.get(p);
        // Without an entry, only the saved tag can still hold shares, so removing it is enough.
        if (l == null) {
            p.getPersistentData().remove(SAVED);
            return;
        }
        l.left = 0f;
        l.right = 0f;
        save(p, l);
        update(p, l);
    }

    /** Write the shares to persistent data when their sum has changed. */
    private static void save(Player p, Legs l) {
        // The sum serves as a cheap change check against the last write. A sum of zero removes the
        // key instead of storing zeros, so onLogin then restores nothing.
        float sum = l.left + l.right;
        if (sum == l.saved)
            return;
        l.saved = sum;
        if (sum <= 0f) {
            p.getPersistentData().remove(SAVED);
        } else {
            CompoundTag t = new CompoundTag();
            t.putFloat("left", l.left);
            t.putFloat("right", l.right);
            p.getPersistentData().put(SAVED, t);
        }
    }

    /** Put the player down or back up when the shares or a tie cross the line. */
    private static void update(Player p, Legs l) {
        boolean tied = Ties.legsTied(p);
        // Tied legs keep the player down whatever the shares say.
        if (!l.down && p.isAlive() && (tied || (on() && goesDown(l.left, l.right)))) {
            goDown(p, l, !tied);
        } else if (l.down && !tied && (!on() || !staysDown(l.left, l.right))) {
            getUp(p, l);
        }
    }

    /** Called when the player's legs are tied or untied. */
    public static void tiedChanged(Player p) {
        if (p.level().isClientSide())
            return;
        // An entry is created even without damage so that a tie alone can put the player down;
        // serverTick removes it again once the player is standing and mended.
        update(p, SERVER.computeIfAbsent(p, k -> new Legs()));
    }

    private static void goDown(Player p, Legs l, boolean tell) {
        if (!HitShapes.lying(p))
            HitShapes.clearLive(p);
        l.down = true;
        // Resetting riseUntil ends any getting-up period that was still running.
        l.riseUntil = 0;
        p.setSprinting(false);

        // Creative players are put down without the message.
        if (tell && p instanceof ServerPlayer sp && !sp.isCreative())
            p.displayClientMessage(
                Component.translatable("visceral.player.legs_gave_way"), true);

        // Only the size is refreshed here; the forced pose itself is applied by the next
        // serverTick, once crawling() holds.
        p.refreshDimensions();
        // Tell whoever is tracking the player that they are down.
        VisceralNetwork.sendToTrackers(p, new CripplePacket(p.getId(), -1));
    }

    private static void getUp(Player p, Legs l) {
        l.down = false;
        // Starts RISE_TICKS of slowed movement with jumps blocked; down is already false, so
        // rising() reads true until this time.
        l.riseUntil = p.level().getGameTime() + RISE_TICKS;

        if (p.isAlive())
            p.displayClientMessage(
                Component.translatable("visceral.player.legs_hold"), true);

        unpose(p, l);
        VisceralNetwork.sendToTrackers(p, new CripplePacket(p.getId(), 0));
    }

    private static void unpose(Player p, Legs l) {
        // A pose is cleared only if this class took it as its own.
        if (l.posed) {
            l.posed = false;
            // Only clear the swimming pose when nothing else still crawls.
            if (p.getForcedPose() == Pose.SWIMMING && !Combat.isCrawling(p))
                p.setForcedPose(null);
            p.refreshDimensions();
        }
    }

    // ---- owning ------------------------------------------------------------------------------

    /**
     * Mend the legs, hold or drop the crawl pose, and set the speed and attack
     * modifiers.
     */
    public static void serverTick(Player p) {
        // No entry means no damage, no tie and no rise in progress, so there is nothing to do.
        Legs l = SERVER.get(p);
        if (l == null)
            return;

        if (!p.isAlive())
            return;

        // The legs mend with the player's own healing.
        float ease = 0f;
        boolean treatment = PlayerHealing.needsTreatment();
        float natural = PlayerHealing.natural(p);
        // Natural healing is read as a running total, and the difference from last tick is what it
        // gave since. On the first tick both baselines are -1, so that tick only records them.
        float naturalSince = l.lastNatural >= 0f ? natural - l.lastNatural : 0f;
        l.lastNatural = natural;
        // PlayerHealing.mending decides how much of the health change counts; Healing.closes then
        // turns that gain, measured against max health, into a leg share.
        float mending = l.lastHealth >= 0f
            ? PlayerHealing.mending(p.getHealth() - l.lastHealth, naturalSince, treatment) : 0f;
        if (mending > 0f)
            ease += Healing.closes(l.lastHealth, l.lastHealth + mending, p.getMaxHealth()) * MEND;
        // Plus a slow base rate while not dying and no treatment is needed.
        if (!Dying.isDying(p) && !treatment)
            ease += mendPerTick(p.getHealth(), p.getMaxHealth());

        // Whatever mends comes off both legs.
        if (ease > 0f && (l.left > 0f || l.right > 0f)) {
            // The same amount comes off each leg, so the less hurt leg reaches zero first and the
            // worse one keeps its remainder.
            l.left = Math.max(0f, l.left - ease);
            l.right = Math.max(0f, l.right - ease);
        }

        l.lastHealth = p.getHealth();

        // Mending from ticks is saved once a second, while every other changer saves at once.
        if (p.tickCount % 20 == 0) save(p, l);

        // update runs after mending, so shares that just fell below the staysDown lines stand the
        // player up on this same tick.
        update(p, l);

        long now = p.level().getGameTime();
        boolean crawls = crawling(p);

        // Hold the swimming pose while crawling, and remember it is ours.
        if (crawls) {
            if (p.getForcedPose() != Pose.SWIMMING) {
                p.setForcedPose(Pose.SWIMMING);
                l.posed = true;
            } else if (!l.posed) {
                // Already forced to swimming: take it as ours so it is cleared later.
                l.posed = true;
            }
            // A box still taller than one block means the pose has not yet reached the player's
            // dimensions.
            if (p.getBbHeight() > 1f)
                p.refreshDimensions();
            p.setSprinting(false);
        } else
            unpose(p, l);

        // The modifiers multiply the total: crawling keeps 70% of speed (-0.3), rising keeps 30%
        // (-0.7), and crawling cuts attack by 25%.
        boolean rising = !l.down && now < l.riseUntil;

        set(p.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_ID, "Visceral leg crawl",
            crawls ? -(1.0 - CRAWL_KEEP)
                : rising ? -(1.0 - RISE_KEEP) : 0.0);
        set(p.getAttribute(Attributes.ATTACK_DAMAGE), ATTACK_ID, "Visceral leg crawl",
            crawls ? -ATTACK_PENALTY : 0.0);

        // Standing and fully mended: nothing left to track.
        if (!l.down && !rising && l.left <= 0f && l.right <= 0f) {
            // Removing both the entry and the tag ends tracking here; a later blow or tie creates
            // a fresh entry.
            SERVER.remove(p);
            p.getPersistentData().remove(SAVED);
        }
    }

    private static void set(AttributeInstance attr, UUID id, String name, double value) {
        if (attr == null)
            return;
        AttributeModifier old = AttributeMods.get(attr, id);
        // An existing modifier whose amount is within 1e-9 of the new one is left in place rather
        // than removed and re-added every tick; a zero value only removes.
        if (old != null && Math.abs(AttributeMods.amount(old) - value) < 1e-9)
            return;
        AttributeMods.remove(attr, id);
        if (value != 0.0)
            attr.addTransientModifier(AttributeMods.make(id, name, value, AttributeMods.MULTIPLY_TOTAL));
    }

    /** Whether the player is still getting back up. */
    public static boolean rising(Player p) {
        Legs l = SERVER.get(p);
        return l != null && !l.down && p.level().getGameTime() < l.riseUntil;
    }

    /** Crawling or rising players cannot jump. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        // On the client only crawling is checked, because riseUntil lives in server state.
        if (event.getEntity() instanceof Player p
            && (crawling(p) || (!p.level().isClientSide() && rising(p)))) {
            Vec3 v = p.getDeltaMovement();
            // Horizontal speed is cut to a fifth and any upward speed dropped, so the jump gives
            // no lift; hasImpulse marks the changed motion.
            p.setDeltaMovement(v.x * 0.2, Math.min(0.0, v.y), v.z * 0.2);
            p.hasImpulse = true;
        }
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        LogOnce.guard("a player's crawling legs as they join", () -> {
        Player p = event.getEntity();
        // Restore the legs saved with the player.
        if (p.getPersistentData().contains(SAVED)) {
            CompoundTag t = p.getPersistentData().getCompound(SAVED);
            Legs l = SERVER.computeIfAbsent(p, k -> new Legs());
            // Saved values are clamped again on load, and saved is set to their sum so that the
            // next save() writes nothing while nothing changed.
            l.left = Math.max(0f, Math.min(KEPT, t.getFloat("left")));
            l.right = Math.max(0f, Math.min(KEPT, t.getFloat("right")));
            l.saved = l.left + l.right;
            // update may put the player down at once, before the player's own client is told
            // below.
            update(p, l);
        }
        // Tell the player's own client whether they are down.
        resendToSelf(p);
        });
    }

    /** Re-send the down state to the player's own client after a dimension change. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        resendToSelf(event.getEntity());
    }

    private static void resendToSelf(Player p) {
        if (p instanceof ServerPlayer sp && LegCrawl.down(p))
            VisceralNetwork.sendTo(sp, new CripplePacket(p.getId(), -1));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // After a death nothing carries over: the old entry is dropped and the new body's tag
        // cleared.
        if (event.isWasDeath()) {
            SERVER.remove(event.getOriginal());
            event.getEntity().getPersistentData().remove(SAVED);
            return;
        }
        // Otherwise the entry moves to the new entity and the tag is copied across, so the shares
        // survive.
        EntityKeys.move(SERVER, event.getOriginal(), event.getEntity());
        if (event.getOriginal().getPersistentData().contains(SAVED))
            event.getEntity().getPersistentData().put(SAVED,
                event.getOriginal().getPersistentData().get(SAVED).copy());
        Legs l = SERVER.get(event.getEntity());
        if (l != null)
            l.posed = false; // the forced pose did not come over to the new entity
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.isEndConquered()) {
            // Leaving the End keeps the legs; only the client needs telling again.
            resendToSelf(event.getEntity());
            return;
        }
        Player p = event.getEntity();
        // Respawning from death starts with sound legs: the state, the tag and both modifiers are
        // cleared, and trackers are told only if an entry existed.
        boolean was = SERVER.remove(p) != null;
        p.getPersistentData().remove(SAVED);
        set(p.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_ID, "", 0.0);
        set(p.getAttribute(Attributes.ATTACK_DAMAGE), ATTACK_ID, "", 0.0);
        if (was)
            VisceralNetwork.sendToTrackers(p, new CripplePacket(p.getId(), 0));
    }

    /** Tell a player who starts tracking a downed player that they are down. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only a down state is sent here, never an up one.
        if (event.getTarget() instanceof Player target && LegCrawl.down(target)
            && event.getEntity() instanceof ServerPlayer player)
            VisceralNetwork.sendTo(player, new CripplePacket(target.getId(), -1));
    }

    // ---- rendering ---------------------------------------------------------------------------

    /** Client side: record a {@link CripplePacket} for this player. */
    public static void setClient(Player player, int ticks) {
        boolean was = CLIENT.containsKey(player);
        if (ticks == 0)
            CLIENT.remove(player);
        else
            CLIENT.put(player, Boolean.TRUE);
        // Dimensions are refreshed only when membership actually changed, so a repeated packet
        // costs nothing.
        if (was != CLIENT.containsKey(player))
            player.refreshDimensions();
    }

    /** Forget every client-side entry. */
    public static void clearClient() {
        CLIENT.clear();
    }

    /** Client side: the players known to be down whose bodies are lying on the floor. */
    public static List<Player> clientBodiesDown() {
        List<Player> out = new ArrayList<>();
        // The matching players are copied out while the map's monitor is held, and the caller gets
        // a separate list.
        synchronized (CLIENT) {
            for (Entity e : CLIENT.keySet())
                if (e instanceof Player p && bodyDown(p))
                    out.add(p);
        }
        return out;
    }

    // ---- uninstalling -------------------------------------------------------------------------

    /** Remove every trace of leg crawling from the player. */
    public static void forget(Player p) {
        // Unlike respawn, this also releases the pose, and it tells trackers only if the player
        // was down.
        Legs l = SERVER.remove(p);
        p.getPersistentData().remove(SAVED);
        if (l != null) {
            unpose(p, l);
            set(p.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_ID, "", 0.0);
            set(p.getAttribute(Attributes.ATTACK_DAMAGE), ATTACK_ID, "", 0.0);
            if (l.down)
                VisceralNetwork.sendToTrackers(p, new CripplePacket(p.getId(), 0));
        }
    }
}
