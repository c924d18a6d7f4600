/*
 * Settles a clash between the hero serum and a material form: whichever serum comes in ends the
 * one already running. outcome is the pure decision. heroIn and formIn read the body's state, feed
 * it to outcome, and end the loser through MaterialForms.cancel or HeroSerum.end. They then report
 * the swap through tell and return whether the ended serum's permanence carries over, by
 * SerumRules.keptAfter.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.platform.Effects;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ending one body when the other starts.
 *
 * <p>A hero serum and a material form cannot run together: whichever comes in
 * ends the one already running, and the body is told which serum cancelled which.
 */
public final class SerumClash {
    private SerumClash() {
    }

    /** Who leaves. */
    public enum Outcome {NONE, ENDS_FORM, ENDS_HERO}

    /**
     * Decides who ends: the incoming serum wins over the one already running.
     */
    public static Outcome outcome(boolean heroIn, boolean heroActive, boolean formActive) {
        // Only the running serum of the other kind matters. For example, (true, any, true) gives
        // ENDS_FORM and (false, true, any) gives ENDS_HERO. An incoming serum of the same kind as
        // the running one gives NONE.
        if (heroIn)
            return formActive ? Outcome.ENDS_FORM : Outcome.NONE;
        return heroActive ? Outcome.ENDS_HERO : Outcome.NONE;
    }

    /**
     * A hero serum is coming in; a material form may already be running.
     *
     * <p>Ends that form and returns whether it had been permanent.
     */
    static boolean heroIn(LivingEntity target, @Nullable ServerPlayer by) {
        // form is null when no form is running, so outcome gives NONE and the method returns false
        // without cancelling anything.
        MaterialForm form = MaterialForms.effectForm(target);
        if (outcome(true, false, form != null) != Outcome.ENDS_FORM)
            return false;
        // The effect instance is read before cancel ends it, since its infinite-duration flag is
        // what decides permanence.
        var was = target.getEffect(Effects.ref(ChemEffects.FORMS.get(form).get()));
        // Body.of never returns null, so kept is simply whether the form's effect had infinite
        // duration.
        boolean kept = SerumRules.keptAfter(was != null && was.isInfiniteDuration(), SerumRules.Body.of(form));
        MaterialForms.cancel(target, form);
        tell(target, by, Component.translatable("item.visceral.syringe_" + Liquid.HERO.id),
                Component.translatable("item.visceral.syringe_" + form.liquid.id));
        return kept;
    }

    /**
     * A material form is coming in; ends the hero serum if it is running and
     * returns whether it had been permanent.
     */
    static boolean formIn(LivingEntity target, MaterialForm form) {
        // Only a server player is checked for the hero serum, so any other living body returns
        // false here.
        boolean hero = target instanceof ServerPlayer p && HeroSerum.powered(p);
        if (outcome(false, hero, false) != Outcome.ENDS_HERO)
            return false;
        ServerPlayer p = (ServerPlayer) target;
        // whether the hero serum was permanent; the marker comes off either way.
        boolean kept = SerumRules.keptAfter(p.getPersistentData().getBoolean("visceral_permanent_hero"),
                SerumRules.Body.HERO);
        // The marker is read into kept above before it is removed, so its value survives the
        // removal.
        p.getPersistentData().remove("visceral_permanent_hero");
        HeroSerum.end(p, false);
        // No injector is passed here, so tell sends only the body's own line.
        tell(target, null, Component.translatable("item.visceral.syringe_" + form.liquid.id),
                Component.translatable("item.visceral.syringe_" + Liquid.HERO.id));
        return kept;
    }

    /**
     * A player target gets the cancelled line. A different injector gets a separate line naming
     * the target. When the injector is the target, only the first line goes out.
     */
    static void tell(LivingEntity target, @Nullable ServerPlayer by, Component winner, Component loser) {
        Component line = Component.translatable("visceral.serum.cancelled", winner, loser);
        if (target instanceof ServerPlayer p)
            p.displayClientMessage(line, false);
        if (by != null && by != target)
            by.displayClientMessage(
                    Component.translatable("visceral.serum.cancelled_other", target.getDisplayName(), winner, loser),
                    false);
    }
}
