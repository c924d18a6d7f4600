/*
 * Keeps a LivingEntity's effects, attribute modifiers and stored size consistent, through two
 * event handlers. On a server join, sweep removes form modifiers whose effect is gone, size
 * strays, non-finite health and a permanence effect with nothing left to keep, and counts each
 * removal into STRAY. For conversions, turning snapshots the old body's effects into a weak map
 * beforehand. onConverted then calls carry, which copies the form and size effects and the stored
 * size onto the replacement, reading each effect live or from the snapshot through had. carry then
 * reruns the join handlers and syncs. Both handlers run inside LogOnce.guard.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.MilkProof;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingConversionEvent;
import dev.tomer.visceral.platform.registry.RegistryObject;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Cleaning up a body's serums.
 *
 * <p>Two jobs. <b>Sweeping</b>: making sure a body joining a level holds nothing
 * left over from a serum it no longer has. <b>Carrying</b>: bringing the serums
 * across when a body converts into another body.
 */
public final class SerumUpkeep {

    private SerumUpkeep() {}

    /**
     * Sweeps a living body as it joins a server level.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client levels and non-living entities are skipped, so only server-side bodies are swept.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)) return;
        LogOnce.guard("a body's serums as it comes in", () -> sweep(living));
    }

    /**
     * @return how many strays came off.
     */
    public static int sweep(LivingEntity e) {
        int gone = 0;
        // A body with no effects map has nothing to sweep and reports zero.
        if (e.getActiveEffectsMap() == null) return 0;
        // strip the modifiers of every form serum that is no longer running
        for (MaterialForm f : MaterialForm.values()) {
            RegistryObject<MobEffect> effect = ChemEffects.FORMS.get(f);
            // Forms with no registered effect are skipped.
            if (effect == null || !effect.isPresent()) continue;
            // A form that is still running keeps its modifiers.
            if (e.hasEffect(Effects.ref(effect.get()))) continue;
            for (MaterialForms.Mod m : MaterialForms.mods(f)) {
                AttributeInstance inst = AttributeMods.instance(e, m.attribute());
                // Only modifiers actually present are removed and counted, so gone counts real
                // removals.
                if (inst != null && AttributeMods.get(inst, m.id()) != null) {
                    AttributeMods.remove(inst, m.id());
                    gone++;
                }
            }
        }
        gone += BodySize.clearStray(e);
        // a non-finite health goes back to max health, or 1 if that is not finite either
        if (!Float.isFinite(e.getHealth())) {
            e.setHealth(Float.isFinite(e.getMaxHealth()) ? e.getMaxHealth() : 1);
            gone++;
        }
        // permanence with nothing left to keep comes off
        if (e.hasEffect(Effects.ref(SizeEffects.PERMANENT.get())) && !keepsAnything(e)) {
            // Permanence is removed only when keepsAnything finds nothing it would keep.
            e.removeEffect(Effects.ref(SizeEffects.PERMANENT.get()));
            gone++;
        }
        // STRAY is a running total over every sweep of every body.
        STRAY += gone;
        return gone;
    }

    /** Strays removed by all sweeps so far. */
    public static int STRAY;

    // ----- carrying ---------------------------------------------------------

    /**
     * Whether the body holds anything permanence keeps: a permanent hero serum, or
     * an infinite effect other than permanence itself that milk would cure.
     */
    static boolean keepsAnything(LivingEntity e) {
        // The persistent hero marker counts on its own, even with no effect present.
        if (e.getPersistentData().getBoolean("visceral_permanent_hero")) return true;
        for (var i : e.getActiveEffects()) {
            if (Effects.is(i, SizeEffects.PERMANENT.get())) continue;
            // Only effects that are both infinite and cured by milk count; finite effects and
            // milk-proof effects are ignored.
            if (i.isInfiniteDuration() && milkCures(i)) return true;
        }
        return false;
    }

    private static boolean milkCures(MobEffectInstance i) {
        return MilkProof.curedByMilk(i);
    }

    /**
     * What a body held just before it converted, weakly keyed by entity.
     */
    private static final Map<LivingEntity, List<MobEffectInstance>> TURNING =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Note what a body is carrying before it stops being one.
     */
    public static void turning(LivingEntity from) {
        // Client sides, bodies with no effects map and bodies with no effects take no snapshot. An
        // earlier snapshot for the same entity then stays in the map.
        if (from.level().isClientSide() || from.getActiveEffectsMap() == null || from.getActiveEffects().isEmpty())
            return;
        List<MobEffectInstance> had = new ArrayList<>();
        // Each instance is copied, so later changes to the live effects do not alter the snapshot.
        for (MobEffectInstance i : from.getActiveEffects()) had.add(new MobEffectInstance(i));
        // Weak keys let the entry go once the old body is no longer referenced. A second call for
        // the same body overwrites the first snapshot.
        TURNING.put(from, had);
    }

    /**
     * The body's instance of an effect, live or noted before it converted; null
     * when it had none.
     */
    public static @Nullable MobEffectInstance had(LivingEntity from, MobEffect effect) {
        // A live effect wins over the snapshot. The snapshot is only searched once the body no
        // longer holds the effect.
        MobEffectInstance now = from.getActiveEffectsMap() == null ? null : from.getEffect(Effects.ref(effect));
        if (now != null) return now;
        List<MobEffectInstance> was = TURNING.get(from);
        if (was != null) for (MobEffectInstance i : was) if (Effects.is(i, effect)) return i;
        return null;
    }

    @SubscribeEvent
    public static void onConverted(LivingConversionEvent.Post event) {
        LivingEntity from = event.getEntity();
        LivingEntity to = event.getOutcome();
        // No outcome, or a client level, means nothing is carried.
        if (to == null || from.level().isClientSide())
            return;
        LogOnce.guard("a body's serums as it turns", () -> carry(from, to));
    }

    /** Carries the form and size serums, and the stored size, from one body onto its replacement. */
    public static void carry(LivingEntity from, LivingEntity to) {
        // Carrying onto the same body, or to or from a body with no effects map, does nothing.
        if (from == to || from.getActiveEffectsMap() == null || to.getActiveEffectsMap() == null) return;
        // every form serum that is not retired, and the size serums
        List<MobEffect> carried = new ArrayList<>();
        for (MaterialForm f : MaterialForm.values()) {
            RegistryObject<MobEffect> effect = ChemEffects.FORMS.get(f);
            // Forms whose liquid is retired are left behind.
            if (effect != null && effect.isPresent() && !f.liquid.retired()) carried.add(effect.get());
        }
        carried.add(SizeEffects.GROWTH.get());
        carried.add(SizeEffects.SHRINK.get());
        carried.add(SizeEffects.PERMANENT.get());
        boolean any = false;
        for (MobEffect effect : carried) {
            MobEffectInstance had = had(from, effect);
            // An effect the replacement already has wins over the old one. The copy keeps the two
            // bodies from sharing one instance.
            if (had != null && !to.hasEffect(Effects.ref(effect))) {
                to.addEffect(new MobEffectInstance(had));
                any = true;
            }
        }
        // The stored size is copied only when the replacement has none of its own.
        if (from.getPersistentData().contains("visceral_size") && !to.getPersistentData().contains("visceral_size")) {
            to.getPersistentData().putFloat("visceral_size", from.getPersistentData().getFloat("visceral_size"));
            any = true;
        }
        if (any && to.level() instanceof ServerLevel level) {
            // run the join handlers so the carried serums take hold on the replacement
            EntityJoinLevelEvent joined = new EntityJoinLevelEvent(to, level);
            // The join handlers run in a fixed order: forms first, then size, then the sync below.
            // sweep is not run here.
            MaterialForms.onJoin(joined);
            BodySize.onJoin(joined);
            MaterialForms.sync(to, (byte) 0, null, null, -1, 0);
            // Counts only conversions that actually copied something across.
            CARRIED++;
        }
    }

    /** How many conversions carried something across. */
    public static int CARRIED;
}
