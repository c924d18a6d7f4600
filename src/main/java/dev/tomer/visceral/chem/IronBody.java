/*
 * Puts an iron body's health under the share of the body it has lost, not under the blows it
 * takes. lostShare reads severed, cut and hard-body losses, weighs them by region, and healthFor
 * maps the result to hit points against the configured threshold. onDamage rewrites each physical
 * blow so that it moves health to exactly that figure, or kills at the threshold. clamp enforces
 * the same ceiling outside of blows. The attack and effect handlers cancel the damage types and
 * effects iron ignores, and all of them act only on the server.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.MobEffectEvent;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * The iron body: its health follows the share of the body it has lost, only
 * physical blows count against it, and drowning, starving, freezing, withering,
 * bleeding, poison and hunger pass it by.
 */
public final class IronBody {

    /** How much of the body each region weighs, in {@link BodyRegion} ordinal
     * order. */
    public static final double[] WEIGHTS = {0.08, 0.50, 0.05, 0.05, 0.16, 0.16};

    private IronBody() {
    }

    /** The loss share of the last iron body a blow killed. */
    public static double lastDeathShare;

    /** Fraction of the body lost: every region's weight times the fraction of
     * it that is gone. Out: the whole, <= 1. */
    public static double lostShare(double[] lost) {
        double total = 0.0D;
        for (int i = 0; i < WEIGHTS.length && i < lost.length; i++) {
            // Each loss is clamped to 0–1 and indices past either array are ignored. For example,
            // fully losing the 0.50 region gives 0.5, which meets the default threshold.
            total += WEIGHTS[i] * Math.max(0.0D, Math.min(1.0D, lost[i]));
        }
        return Math.min(1.0D, total);
    }

    /** The ruling on a loss against the threshold. In: the share and
     * {@link #lossToDie()}. Out: {@code true} at and past the threshold. */
    public static boolean dies(double share, double threshold) {
        // The 1e-9 slack lets a share that should equal the threshold, but falls just short
        // through rounding, still count as dead.
        return share >= threshold - 1.0E-9;
    }

    /** Hit points left for a loss share on a body of this maximum: linear to
     * zero at the threshold, and zero at and past it. Out: points. */
    public static float healthFor(float maxHealth, double share, double threshold) {
        if (dies(share, threshold)) {
            return 0.0f;
        }
        // The threshold is floored at 1e-6 so the division cannot fail. For example, max 20, share
        // 0.25 and threshold 0.5 give 20 × (1 − 0.5) = 10.
        return (float) (maxHealth * Math.max(0.0D, Math.min(1.0D, 1.0D - share / Math.max(1.0e-6D, threshold))));
    }

    /** How strongly a blow of this kind tells on iron. Out: the factor; 0 for
     * kinds that do not tell at all. */
    public static float kindFactor(@Nullable DamageKind kind) {
        if (kind == null) {
            return 0.0f;
        }
        return switch (kind) {
            case CUT -> 0.75f;
            case CHOP, PIERCE -> 1.0f;
            case BLUNT -> 1.4f;
            case BLAST -> 1.5f;
            // Any other kind, and null, gives 0, so physical treats it as not counting.
            default -> 0.0f;
        };
    }

    /** Whether a blow of this kind counts against iron at all. */
    public static boolean physical(@Nullable DamageKind kind) {
        return kindFactor(kind) > 0.0f;
    }

    /** The loss fraction at which the body dies, live from config; half before
     * the config is loaded. Out: the fraction. */
    public static double lossToDie() {
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.ironLossToDie);
        } catch (IllegalStateException notLoaded) {
            return 0.5D;
        }
    }

    /** Whether this entity has the iron form. */
    public static boolean is(@Nullable LivingEntity e) {
        return e != null && MaterialForms.of(e) == MaterialForm.IRON;
    }

    /** The measured share: severed and cut limbs, a lost head on a headless
     * mob, and every region's hard-body loss ({@link HardBody#goneShare}).
     * Out: the share of the body that is gone. */
    public static double lostShare(LivingEntity e) {
        HardBody body = HardForm.body(e);
        double[] shares = new double[BodyRegion.values().length];
        int amputated = Combat.lostLimbs(e);
        int broken = Combat.limbState(e)[1];
        for (BodyRegion r : BodyRegion.values()) {
            // A body with no hard-body record contributes no hard loss.
            double s = body == null ? 0.0D : body.goneShare(r);
            if (r.isLimb()) {
                // a severed limb is wholly gone; otherwise its cut level counts
                if ((amputated & r.bit()) != 0) {
                    s = 1.0D;
                } else {
                    // The limb takes the larger of its hard loss and its cut loss, so the two are
                    // not added together.
                    s = Math.max(s, 1.0D - LimbCut.remaining(LimbCut.level(broken, r.limbIndex())));
                }
            } else if (r == BodyRegion.HEAD && RestlessUndead.isHeadless(e)) {
                s = 1.0D;
            }
            shares[r.ordinal()] = s;
        }
        return lostShare(shares);
    }

    /** The most health the iron body may have for its current share, from live
     * config. Out: points. */
    public static float health(LivingEntity e) {
        return healthFor(e.getMaxHealth(), lostShare(e), lossToDie());
    }

    /** Settles a physical blow on an iron body against its losses (LOW
     * priority). */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity t = event.getEntity();
        if (t.level().isClientSide() || !is(t)) {
            return;
        }
        // settle the blow as one guarded step
        LogOnce.guard("an iron body's blow", () -> settle(t, event));
    }

    private static void settle(LivingEntity t, LivingDamageEvent event) {
        // The event's own amount is never read. Each outcome below replaces it, so damage depends
        // only on the measured losses.
        DamageKind kind = FormRules.kind(MaterialForms.blow(t, event.getSource()));
        if (!physical(kind)) {
            return; // non-physical blows are left as they are
        }
        double lostShare = lostShare(t);
        // The share and threshold are read fresh for every blow, so a change to the config takes
        // effect on the next hit.
        if (dies(lostShare, lossToDie()) && !SerumRules.lossKills(true, Chemistry.immortal(t))) {
            // past the threshold, but the loss may not kill: leave one heart
            event.setAmount(Math.max(0.0f, t.getHealth() - 1.0f));
        } else if (dies(lostShare, lossToDie())) {
            // The share is recorded before the amount is raised, so it is already set when the
            // kill lands.
            lastDeathShare = lostShare;
            // past the threshold: the blow takes more than the body has left
            event.setAmount(t.getHealth() + 1.0f);
            if (t instanceof ServerPlayer p) {
                dev.tomer.visceral.hit.Dying.finalBlow(p);
            }
        } else {
            // The amount is whatever brings health down to the allowed figure, or zero if health
            // is already at or below it. For example, health 20 with an allowed 10 gives 10.
            event.setAmount(Math.max(0.0f, t.getHealth() - healthFor(t.getMaxHealth(), lostShare, lossToDie())));
        }
    }

    /** Whether the blow is the kind iron cannot feel. In: the source. Out: true
     * for drown, starve, freeze, wither and bleeding. */
    static boolean nothingToIron(DamageSource source) {
        return source.is(DamageTypes.DROWN) || source.is(DamageTypes.STARVE) || source.is(DamageTypes.FREEZE)
                || source.is(DamageTypes.WITHER) || source.is(Combat.BLEEDING);
    }

    /** Cancels, for an iron body, the blows iron cannot feel. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity t = event.getEntity();
        // The cheap damage-type test runs before the form lookup.
        if (!t.level().isClientSide() && nothingToIron(event.getSource()) && is(t)) {
            event.setCanceled(true);
        }
    }

    /** Denies poison, wither and hunger to an iron body. */
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect = event.getEffectInstance().getEffect();
        if (effect == MobEffects.POISON || effect == MobEffects.WITHER || effect == MobEffects.HUNGER) {
            if (!event.getEntity().level().isClientSide() && is(event.getEntity())) {
                event.setResult(Event.Result.DENY);
            }
        }
    }

    /** Keeps a living iron body's health at or below what its losses allow.
     * Past the threshold it is held at one heart when the loss may not kill,
     * and killed outright otherwise. */
    static void clamp(LivingEntity e) {
        if (!e.isAlive()) {
            return;
        }
        // clamp never raises health. It only lowers health that is above the allowed figure by
        // more than 0.001, which keeps rounding from causing repeated tiny resets.
        float h = health(e);
        if (h <= 0.0f && !SerumRules.lossKills(true, Chemistry.immortal(e))) {
            if (e.getHealth() > 1.0f) {
                e.setHealth(1.0f);
            }
        } else if (h <= 0.0f) {
            // Clearing the invulnerability timer stops the post-hurt immunity window from
            // swallowing the killing hurt.
            e.invulnerableTime = 0;
            e.hurt(e.damageSources().genericKill(), Float.MAX_VALUE);
        } else if (e.getHealth() > h + 0.001f) {
            e.setHealth(h);
        }
    }

    /** Takes the head off a mob that still has one. */
    static void headOff(LivingEntity e) {
        if (e instanceof Mob mob && !RestlessUndead.isHeadless(mob)) {
            RestlessUndead.loseHead(mob, true);
        }
    }
}
