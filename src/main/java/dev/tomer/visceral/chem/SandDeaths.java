/*
 * Rewards sand-form players through SandPower.feed from server events. A death credits the sand
 * player behind the killing blow by the victim's bounding volume, and a damage event records a Hit
 * holding the victim's lost-limb bitmask. Each server tick compares the victim's current lost
 * limbs against that bitmask and feeds the hitter for new losses. HITS is the shared state: damage
 * events write it, ticks read, update and expire it, and deaths and server stop clear it. Entries
 * expire MARK_TICKS after the latest hit.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.item.SandHammerItem;
import dev.tomer.visceral.net.SandKitPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Feeds a sand player for what he kills and for the limbs his victims lose soon after his hits.
 * A kill feeds by the victim's volume up to {@link #KILL_CAP}; each limb lost within
 * {@link #MARK_TICKS} of a hit feeds {@link #PART_HEAL}, counting at most {@link #MOST_PARTS} at once.
 */
public final class SandDeaths {
    private SandDeaths() {}

    /** Most a single kill feeds. */
    public static final int KILL_CAP = 400;
    /** Share of a whole sand body a player-sized kill feeds. */
    public static final double KILL_SHARE = 0.25;

    /** Fed per limb a victim loses after a sand player's hit. */
    public static final int PART_HEAL = 60;

    /** At most this many newly lost limbs count at once. */
    public static final int MOST_PARTS = 4;

    /** Ticks a hit keeps crediting lost limbs, and how long its mark shows. */
    public static final int MARK_TICKS = 30;

    /** A sand player's hit: who struck, the victim's lost limbs at the time, and the game time. */
    private record Hit(ServerPlayer by, int lostBefore, long at) {}

    /**
     * Wrapped as a synchronized map because event handlers and the tick both modify it.
     */
    private static final Map<Entity, Hit> HITS = Collections.synchronizedMap(EntityKeys.weakMap());

    /** What a kill feeds: the victim's volume relative to a player's, clamped, scaled, capped. */
    public static int killHeal(final double victimVolume, final double manVolume) {
        // The volume ratio is clamped to 0.2..2, with the divisor kept above zero; a half-volume
        // victim gives 1664 * 0.25 * 0.5 = 208.
        final double share = Math.max(0.2, Math.min(2.0, victimVolume / Math.max(0.001, manVolume)));
        // A player-sized kill gives 416, which the cap lowers to 400.
        return (int) Math.min((long) KILL_CAP, Math.round(SandBody.TOTAL * KILL_SHARE * share));
    }

    /**
     * The living sand-form player behind the damage: a sand spear's owner, the source of a
     * {@link SandPower#BITE}, or a player swinging a sand hammer.
     */
    @Nullable
    static ServerPlayer sandman(final DamageSource source) {
        final Entity direct = source.getDirectEntity();
        final ServerPlayer p;
        if (direct instanceof SandSpear spear && spear.getOwner() instanceof ServerPlayer owner) p = owner;
        else if (source.is(SandPower.BITE) && source.getEntity() instanceof ServerPlayer owner)
            p = owner;
        else if (direct instanceof ServerPlayer owner
                && source.getEntity() == owner
                && owner.getMainHandItem().getItem() instanceof SandHammerItem)
            p = owner;
        else p = null;
        // Whichever source matched, the player must currently be in sand form and alive, otherwise
        // nothing is credited.
        return p != null && MaterialForms.of(p) == MaterialForm.SAND && p.isAlive() ? p : null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(final LivingDeathEvent event) {
        final LivingEntity target = event.getEntity();
        // At LOWEST priority the handler runs after others, so cancelled deaths are skipped, and
        // sand-form victims never feed anyone.
        if (target.level().isClientSide() || event.isCanceled() || MaterialForms.of(target) == MaterialForm.SAND) return;
        final ServerPlayer p = sandman(event.getSource());
        if (p == null || p == target) return;
        // Drops any pending hit so the tick does not go on crediting this victim's limbs.
        HITS.remove(target);
        VisceralNetwork.sendToTrackers(target, SandKitPacket.sandDeath(target.getId(), p.getId()));
        // A player's bounding volume, 0.6 * 0.6 * 1.8.
        final double man = 0.648;
        // Width squared times height, compared against the player volume above.
        final double volume = target.getBbWidth() * target.getBbWidth() * target.getBbHeight();
        SandPower.feed(p, killHeal(volume, man));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(final LivingDamageEvent event) {
        final LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || event.isCanceled()) return;
        if (MaterialForms.of(target) == MaterialForm.SAND) {
            // A sand-form target gets a mark credited to itself for 60 ticks, and no Hit is
            // recorded, so it never feeds anyone.
            VisceralNetwork.sendToTrackers(target, SandKitPacket.sandMark(target.getId(), target.getId(), 60));
            return;
        }
        final ServerPlayer p = sandman(event.getSource());
        if (p == null || p == target) return;
        final Hit was = HITS.get(target);
        // Keep the lost limbs from the first hit of a run, so later hits do not hide earlier losses.
        HITS.put(target, new Hit(p, was != null ? was.lostBefore() : Combat.lostLimbs(target),
                target.level().getGameTime()));
        // The stored time is refreshed on every hit, so a steady run keeps the entry alive past
        // the first MARK_TICKS.
        VisceralNetwork.sendToTrackers(target, SandKitPacket.sandMark(target.getId(), p.getId(), MARK_TICKS));
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase, and does nothing while no hits are pending.
        if (event.phase != TickEvent.Phase.END || HITS.isEmpty()) return;
        LogOnce.guard("sand deaths", () -> {
            final List<Map.Entry<Entity, Hit>> all;
            synchronized (HITS) {
                // Iterating a synchronized map requires holding its lock, so a snapshot is taken
                // and processed outside it.
                all = new ArrayList<>(HITS.entrySet());
            }
            for (final Map.Entry<Entity, Hit> e : all) {
                if (!(e.getKey() instanceof LivingEntity target) || target.isRemoved()) {
                    HITS.remove(e.getKey());
                    continue;
                }
                final Hit h = e.getValue();
                // Only bits absent from lostBefore count, so a limb lost before the run never
                // pays.
                final int lost = Combat.lostLimbs(target) & ~h.lostBefore();
                if (lost != 0 && h.by().isAlive()) {
                    // Each new limb feeds 60, with at most 4 counted: five new losses at once
                    // still give 240.
                    SandPower.feed(h.by(), PART_HEAL * Math.min(MOST_PARTS, Integer.bitCount(lost)));
                    // Folding the paid limbs into lostBefore makes each limb pay only once per
                    // run.
                    HITS.put(target, new Hit(h.by(), h.lostBefore() | lost, h.at()));
                }
                // Uses the hit time from before the update, which the update above keeps
                // unchanged.
                if (target.level().getGameTime() - h.at() > MARK_TICKS) HITS.remove(target);
            }
        });
    }

    @SubscribeEvent
    public static void onStopping(final ServerStoppingEvent event) {
        // Clears pending hits so none outlive the server that made them.
        HITS.clear();
    }
}
