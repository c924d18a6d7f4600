/*
 * Treats wounds on the server and tracks which band bits each entity wears. apply and applyAt stop
 * bleeding and ease limbs through Combat, LegCrawl and BodyStatus, then record a band with an
 * expiry time and send the mask to tracking clients. A tick handler removes bands once a second,
 * and new trackers are sent the current mask. On the client, setClient stores the received masks
 * and clientWorn reads them for drawing.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.net.BandagePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Treating a wound with a bandage: stops bleeding, eases hurt limbs, and records which bands are
 * worn so clients can draw them.
 *
 * <p>Worn bands come off on their own once the entity is back at full health or the wear time
 * has run out.
 */
public final class Bandages {

    /** How far one application eases a player's leg crawl. */
    public static final float LEG_EASE = 0.5f;

    /** How far one application eases a limb. */
    public static final float LIMB_EASE = 0.35f;

    public static final float PANEL_EASE = 0.35f;

    /** How long a band stays worn, in ticks. */
    public static final int WORN_TICKS = 20 * 300;

    /** The worn band bits and the game time they come off at. */
    private record Band(int mask, long until) {
    }

    /**
     * Server-side worn bands. The map is wrapped as synchronized, and onServerTick locks it while
     * iterating.
     */
    private static final Map<LivingEntity, Band> SERVER =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * The mask last received for each entity on the client. It only holds entities with a nonzero
     * mask.
     */
    private static final Map<Entity, Integer> CLIENT = EntityMaps.weakIdentity();

    private Bandages() {
    }

    /**
     * The regions that were actually treated, each null when nothing was done there.
     */
    public record Result(@Nullable BodyRegion bleeding, @Nullable BodyRegion limb) {
        /** True when anything was actually treated. */
        public boolean any() {
            return bleeding != null || limb != null;
        }
    }

    /**
     * Treats the worst bleed and the worst still-attached limb, and wraps a band on the treated
     * limb if there is one.
     */
    public static Result apply(LivingEntity target) {
        BodyRegion bleed = Combat.worstBleed(target);
        // A bleed that could not be stopped is dropped, so the result and the band choice only
        // reflect real treatment.
        if (bleed != null && !Combat.stopBleedingAt(target, bleed)) {
            bleed = null;
        }
        BodyRegion limb = worstLimb(target);
        if (limb != null) {
            if (target instanceof Player p) {
                boolean eased = false;
                if (limb.isLeg()) {
                    eased = LegCrawl.ease(p, limb, LEG_EASE);
                }
                // The ease amount is max(1, maxHealth / 2) * LIMB_EASE. At 20 max health that is
                // 10 * 0.35 = 3.5; at 1 max health it is 1 * 0.35 = 0.35.
                eased |= BodyStatus.ease(p, limb,
                    Math.max(1f, p.getMaxHealth() * 0.5f) * LIMB_EASE);
                if (!eased) {
                    limb = null;
                }
            } else if (!Combat.easeLimb(target, limb, LIMB_EASE)) {
                limb = null;
            }
        }
        // The eased limb gets the band; otherwise a stopped bleed on a limb does.
        BodyRegion band = limb != null ? limb : (bleed != null && bleed.isLimb() ? bleed : null);
        if (band != null) {
            wrap(target, band);
        }
        return new Result(bleed, limb);
    }

    /** The band bit drawn for one region. */
    public static int bandBit(BodyRegion region) {
        return InjuryParts.bandBit(region);
    }

    /**
     * Treats the one region a click was pointed at. A lost limb cannot be treated.
     */
    public static boolean applyAt(LivingEntity target, BodyRegion region) {
        // A limb whose bit is set in the lost mask cannot be treated, so the result is false and
        // no band is added.
        if (region.isLimb() && (Combat.lostLimbs(target) & region.bit()) != 0) {
            return false;
        }
        // Each later step uses |=, which evaluates both sides. So leg crawl and limb easing still
        // run after a bleed has been stopped.
        boolean treated = Combat.stopBleedingAt(target, region);
        if (target instanceof Player p) {
            if (region.isLeg()) {
                treated |= LegCrawl.ease(p, region, LEG_EASE);
            }
            treated |= BodyStatus.ease(p, region,
                Math.max(1f, p.getMaxHealth() * 0.5f) * LIMB_EASE);
        } else if (region.isLimb()) {
            treated |= Combat.easeLimb(target, region, LIMB_EASE);
        }
        if (treated) {
            wrapBit(target, bandBit(region));
        }
        return treated;
    }

    /**
     * The most hurt limb that is still attached, or null when none is hurt beyond a trace.
     */
    @Nullable
    static BodyRegion worstLimb(LivingEntity e) {
        BodyRegion best = null;
        // Starting at 0.01 ignores trace hurt. Because the test is strictly greater, a tie keeps
        // the earlier region in the order left leg, right leg, left arm, right arm.
        float worst = 0.01f;
        int lost = Combat.lostLimbs(e);
        for (BodyRegion r : new BodyRegion[] {
            BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG, BodyRegion.LEFT_ARM, BodyRegion.RIGHT_ARM
        }) {
            if ((lost & r.bit()) != 0) continue;
            float hurt;
            if (e instanceof Player p) {
                // For a player, hurt is the larger of the leg crawl share and the body status
                // level divided by 15. For example, level 6 gives 0.4.
                hurt = Math.max(r.isLeg() ? LegCrawl.share(p, r) : 0f,
                    BodyStatus.level(p, r) / 15.0f);
            } else {
                hurt = Combat.limbHurt(e, r);
            }
            if (hurt > worst) {
                worst = hurt;
                best = r;
            }
        }
        return best;
    }

    static void wrap(LivingEntity target, BodyRegion region) {
        wrapBit(target, bandBit(region));
    }

    /**
     * Adds a band bit to what the entity wears, restarts the wear time, and tells the trackers.
     */
    private static void wrapBit(LivingEntity target, int bit) {
        // The new bit is merged into the existing mask, and the expiry is reset for the whole
        // mask. Trackers always receive the full mask, not just the added bit.
        Band old = SERVER.get(target);
        int mask = (old == null ? 0 : old.mask) | bit;
        SERVER.put(target, new Band(mask, target.level().getGameTime() + WORN_TICKS));
        VisceralNetwork.sendToTrackers(target,
            new BandagePacket(target.getId(), mask));
    }

    /** What is worn on an entity right now, 0 if nothing. */
    public static int worn(LivingEntity e) {
        Band b = SERVER.get(e);
        return b == null ? 0 : b.mask;
    }

    private static void unwrap(LivingEntity e) {
        // A packet clearing the mask goes out only if an entry was actually removed and the entity
        // is still alive.
        if (SERVER.remove(e) != null && e.isAlive()) {
            VisceralNetwork.sendToTrackers(e, new BandagePacket(e.getId(), 0));
        }
    }

    /**
     * Once a second, takes bands off entities that died, were removed, healed fully or wore them
     * out.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and returns early when no bands are worn. The check at the
        // next line then limits the work to every 20th server tick.
        if (event.phase != TickEvent.Phase.END || SERVER.isEmpty()) return;
        if (event.getServer().getTickCount() % 20 != 0) return;
        // Expired entities are collected while holding the lock and unwrapped afterwards, because
        // unwrap removes from the same map and sends packets.
        List<LivingEntity> off = new ArrayList<>();
        synchronized (SERVER) {
            for (var e : SERVER.entrySet()) {
                LivingEntity m = e.getKey();
                // A band comes off on death, removal, full health, or when game time reaches its
                // expiry.
                if (!m.isAlive() || m.isRemoved()
                    || m.getHealth() >= m.getMaxHealth()
                    || m.level().getGameTime() >= e.getValue().until) {
                    off.add(m);
                }
            }
        }
        for (LivingEntity m : off) unwrap(m);
    }

    /** A player who starts tracking an already-banded entity is sent its bands. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        // Only server players are sent packets. If the mask is 0, nothing is sent.
        if (e.getTarget() instanceof LivingEntity m && e.getEntity() instanceof ServerPlayer p) {
            int mask = worn(m);
            if (mask != 0) {
                VisceralNetwork.sendTo(p, new BandagePacket(m.getId(), mask));
            }
        }
    }

    public static void forgetForTests(LivingEntity e) {
        SERVER.remove(e);
    }

    // Client -------------------------------------------------------------------------------------

    public static void setClient(Entity e, int mask) {
        // A zero mask removes the entry, which keeps the map limited to banded entities and lets
        // clientWorn return quickly when the map is empty.
        if (mask == 0) {
            CLIENT.remove(e);
        } else {
            CLIENT.put(e, mask);
        }
    }

    public static int clientWorn(Entity e) {
        if (CLIENT.isEmpty()) return 0;
        Integer m = CLIENT.get(e);
        return m == null ? 0 : m;
    }

}
