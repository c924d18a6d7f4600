/*
 * Gates the chemistry items on a config switch and, whenever that switch is off, strips all
 * running chemistry from living bodies on the server. on() reads the config and treats a config
 * that is not yet loaded as on, while isChem and mayCraft let crafting ask whether a result is a
 * syringe or vial. onServerTick compares the switch with the value in wasOn from the previous tick
 * and, on an on-to-off edge, sweeps every loaded level once. It then drains PENDING, which onJoin
 * fills with bodies that arrive while the switch is off. onStopping resets wasOn and PENDING so
 * the next server session starts fresh.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroEnding;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.item.VialItem;
import dev.tomer.visceral.net.ChemStatePacket;
import dev.tomer.visceral.net.LivingChemPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The master switch for the chemistry side (config {@code syringes}): syringes and vials.
 *
 * <p>Turning it off ends whatever chemistry is running in every living body at once, and
 * bodies that join while it stays off are ended on the next server tick.
 */
public final class SyringeSwitch {

    private SyringeSwitch() {}

    public static boolean on() {
        try {
            // An IllegalStateException here is caught as the not-loaded case, so callers during
            // startup see the switch as on and nothing is blocked or ended.
            return VisceralConfig.setting(VisceralConfig.COMMON.syringes);
        } catch (IllegalStateException notLoaded) {
            return true; // config not loaded yet
        }
    }

    /** Is {@code item} part of the chemistry side? */
    public static boolean isChem(Item item) {
        return item instanceof SyringeItem || item instanceof VialItem;
    }

    public static boolean isChem(ItemStack stack) {
        return isChem(stack.getItem());
    }

    /** Whether a crafting result may be made: anything that is not chemistry, or chemistry
     *  while the switch is on. */
    public static boolean mayCraft(ItemStack result) {
        // An empty result passes first, so isChem is never asked about an empty stack; a vial
        // result with the switch off gives false, false, false and is refused.
        return result.isEmpty() || !isChem(result.getItem()) || on();
    }

    /** Bodies that joined a level while the switch is off; they are ended on the server tick
     *  rather than in the join event. */
    private static final List<WeakReference<LivingEntity>> PENDING = new ArrayList<>();

    /**
     * Only a weak reference is queued, so a body that unloads before the next tick can still be
     * collected; its cleared reference is simply dropped when the queue is drained.
     */
    static void endSoon(LivingEntity e) {
        // Every access to PENDING, here, in the tick drain and on stopping, goes through this same
        // lock.
        synchronized (PENDING) {
            PENDING.add(new WeakReference<>(e));
        }
    }

    /** Ends everything the chemistry runs on {@code e}: its state, freezes, rubber bones,
     *  transformations, chemistry effects, mends and, for players, the hero serum.
     *  Server-side only. */
    public static void endAll(LivingEntity e) {
        if (e.level().isClientSide()) return;
        // The value also decides, further down, whether a player's trackers are told the frozen
        // state is gone.
        final boolean stiff = Chemistry.stiffAtAll(e); // read before forget wipes it
        Chemistry.forget(e);
        FlashFreeze.thawNow(e);
        RubberBones.stop(e);
        Transformations.stopAny(e);
        for (var shown : ChemEffects.ALL) {
            // Each chemistry effect is removed only if the body actually has it.
            if (e.hasEffect(ChemEffects.ref(shown))) e.removeEffect(ChemEffects.ref(shown));
        }
        PermaMend.forget(e);
        if (e instanceof ServerPlayer player) {
            HeroSerum.end(player, false);
            HeroEnding.clear(player);
            // Tell everyone watching that the frozen state is gone.
            if (stiff) {
                // These packets go out only for a player who was stiff, and only to that player's
                // trackers; non-player bodies get no packet from this method.
                VisceralNetwork.sendToTrackers(player, new ChemStatePacket(
                        player.getId(), false, Liquid.FLASH_FREEZE.ordinal(),
                        0, false));
                VisceralNetwork.sendToTrackers(player,
                        new LivingChemPacket(player.getId(), -1));
            }
        } else if (e instanceof Mob mob) {
            // Drop whatever path the mob was on.
            mob.getNavigation().stop();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The whole check runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        final boolean now = on();
        // Just switched off: one sweep ends everything already running in the loaded levels.
        if (!now && !Boolean.FALSE.equals(wasOn)) {
            LogOnce.guard("syringes turned off", () -> {
                for (var level : event.getServer().getAllLevels()) {
                    for (Entity entity : level.getAllEntities()) {
                        // Dead bodies are skipped; only living ones are ended.
                        if (entity instanceof LivingEntity living && living.isAlive()) endAll(living);
                    }
                }
            });
        }
        wasOn = now;

        // Collected under the lock, ended outside it.
        final List<LivingEntity> due;
        // The queue is drained on every tick, including while the switch is on, so entries from an
        // off period never pile up.
        synchronized (PENDING) {
            due = new ArrayList<>();
            for (var ref : PENDING) {
                LivingEntity e = ref.get();
                if (e != null) due.add(e);
            }
            PENDING.clear();
        }
        // If the switch came back on, the bodies just drained are discarded without being ended.
        if (now) return;
        for (LivingEntity e : due) {
            // A body removed before its turn has nothing left to end.
            if (e.isRemoved()) continue;
            LogOnce.guard("syringes off: a body coming in", () -> endAll(e));
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only while the switch is off; the body is ended on the next server tick.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)) return;
        if (!on()) {
            endSoon(living);
        }
    }

    /** The switch state seen on the previous server tick; null until the first tick of a
     *  server session. */
    private static Boolean wasOn;

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Returning to null makes the first tick of the next session treat an off switch as a
        // fresh edge and sweep again.
        wasOn = null;
        synchronized (PENDING) { PENDING.clear(); }
    }
}
