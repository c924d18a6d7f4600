/*
 * Decides which active effects an entity can have made endless and re-adds them with duration -1.
 * For a player with an active hero serum, it hands the serum to HeroSerum.keepForGood and sets a
 * persistent-data flag. That flag links the event handlers: milk removes it and ends a powered
 * serum, login resumes a flagged serum that is not powered, and a clone not caused by death copies
 * it. Anyone who had something kept gets an endless Permanence effect.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.MilkProof;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEntityUseItemEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

/**
 * The Permanence potion: timed, milk-curable effects on the drinker become endless, and an active hero serum is kept for good.
 */
public final class Permanence {
    private Permanence() {}

    /** Persistent-data flag on a player whose hero serum is kept for good. */
    public static final String HERO_TAG = "visceral_permanent_hero";

    /** Whether Permanence would keep anything on this entity. */
    public static boolean anything(LivingEntity e) {
        if (!lasting(e).isEmpty()) return true;
        // An active serum not yet kept for good also counts.
        return e instanceof ServerPlayer p && HeroSerum.active(p) && !p.getPersistentData().getBoolean(HERO_TAG);
    }

    /** The active effects worth keeping. */
    static List<MobEffectInstance> lasting(LivingEntity e) {
        List<MobEffectInstance> out = new ArrayList<>();
        // Guards the effects map before reading the effects through it.
        if (e.getActiveEffectsMap() == null) return out;
        for (MobEffectInstance i : e.getActiveEffects()) {
            if (keeps(i)) out.add(i);
        }
        return out;
    }

    /** Whether one effect is worth keeping: timed, not instant, not Permanence itself, and curable by milk. */
    static boolean keeps(MobEffectInstance i) {
        // Endless effects and the Permanence marker are left out, so after one apply the effects
        // it made endless are not counted again.
        return !i.isInfiniteDuration() && !Effects.of(i).isInstantenous() && !Effects.is(i, SizeEffects.PERMANENT.get())
            && MilkProof.curedByMilk(i);
    }

    /**
     * Makes each kept effect endless, keeps an active hero serum for good, and marks the entity with an endless Permanence effect
     * if anything was kept. Tells a player the result. Returns the number kept.
     */
    public static int apply(LivingEntity e) {
        int kept = 0;
        for (MobEffectInstance i : lasting(e)) {
            // Same effect, amplifier and flags, with no end.
            e.addEffect(new MobEffectInstance(i.getEffect(), -1, i.getAmplifier(), i.isAmbient(), i.isVisible(), i.showIcon()));
            kept++;
        }
        if (e instanceof ServerPlayer p && HeroSerum.active(p) && !p.getPersistentData().getBoolean(HERO_TAG)) {
            HeroSerum.keepForGood(p);
            p.getPersistentData().putBoolean(HERO_TAG, true);
            // The serum counts as one kept item toward the returned count and the message.
            kept++;
        }
        if (kept > 0) {
            // The marker shows its icon but is not ambient and shows no particles.
            e.addEffect(new MobEffectInstance(Effects.ref(SizeEffects.PERMANENT.get()), -1, 0, false, false, true));
        }
        if (e instanceof ServerPlayer p) {
            // The count is passed as the translation argument for either message.
            p.displayClientMessage(Component.translatable(kept > 0 ? "visceral.permanence.kept" : "visceral.permanence.nothing", kept), true);
        }
        return kept;
    }

    /** Keeps a powered player's hero serum for good and marks them with an endless Permanence effect. */
    public static void keepHero(ServerPlayer p) {
        // Checks powered rather than active, and sends no message and keeps no other effects.
        if (!HeroSerum.powered(p)) return;
        HeroSerum.keepForGood(p);
        p.getPersistentData().putBoolean(HERO_TAG, true);
        p.addEffect(new MobEffectInstance(Effects.ref(SizeEffects.PERMANENT.get()), -1, 0, false, false, true));
    }

    /** Drinking milk clears the kept-hero flag and ends a powered hero serum. */
    @SubscribeEvent
    public static void onDrink(LivingEntityUseItemEvent.Finish event) {
        if (!event.getItem().is(Items.MILK_BUCKET) || !(event.getEntity() instanceof ServerPlayer p)) return;
        // The flag is dropped on any milk, even when the serum is not powered.
        p.getPersistentData().remove(HERO_TAG);
        if (HeroSerum.powered(p)) {
            HeroSerum.end(p, false);
            p.displayClientMessage(Component.translatable("visceral.serum.milk_hero"), true);
        }
    }

    /** A player logging in with a kept serum that is not running gets it back. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a serum that is not already powered is resumed, so it is not started twice.
        if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().getBoolean(HERO_TAG) && !HeroSerum.powered(p)) {
            HeroSerum.resumeForGood(p);
        }
    }

    /** Carry the flag over when a player is cloned other than by death. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // After a death the flag is not copied to the new player.
        if (!event.isWasDeath() && event.getOriginal().getPersistentData().getBoolean(HERO_TAG)) {
            event.getEntity().getPersistentData().putBoolean(HERO_TAG, true);
        }
    }
}
