/*
 * Predicts the local player's melee hits before the server confirms them. onAttack, fed by the
 * attack event, and traced show a hit at once through RagdollManager.onOwnHit and record it in an
 * OwnHitBook with the time and whether gore was shown. When the server's report arrives, heard and
 * heardPlain look it up in that book so the hit is not shown twice. on() gates all of it: a remote
 * server with the mod, and ragdolls enabled. shows filters the targets, showsGore limits gore to
 * bare non-players, and damage rebuilds the vanilla melee formula from client data.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.combat.armour.Barding;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitResolver;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.OwnHitBook;
import dev.tomer.visceral.platform.Enchants;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * The local player's own melee, shown before the server confirms it. Gore is predicted only on
 * targets with bare flesh; the shown hits are booked so the server's later report is recognized.
 */
final class OwnHits {
    private static final OwnHitBook BOOK = new OwnHitBook();

    private OwnHits() {}

    /** Prediction runs on a remote server with the mod, with ragdolls enabled. */
    static boolean on() {
        return ClientNet.remote() && ClientNet.serverHasMod() && VisceralConfig.CLIENT.ragdollsEnabled.get();
    }

    /** The local player attacked a living target: show the hit at once. */
    static void onAttack(final AttackEntityEvent event) {
        LocalPlayer me = Minecraft.getInstance().player;
        // Only the local player's own attack on a living target is predicted.
        if (me == null || event.getEntity() != me || !(event.getTarget() instanceof LivingEntity target)) return;
        if (!on() || !shows(me, target)) return;
        double now = RenderState.now();
        // The book decides from the target's id, hurtTime and the current time whether a new hit
        // may be shown; a refusal drops the attack.
        if (!BOOK.mayShow(target.getId(), target.hurtTime, now)) return;
        HitInfo hit = HitResolver.resolveOwn(target, me.damageSources().playerAttack(me), damage(me, target));
        // The hit is resolved with the predicted damage, and anything that resolves to a kind
        // other than MELEE is not shown.
        if (hit.kind() != HitKind.MELEE) return;
        boolean gore = showsGore(target);
        BOOK.shown(target.getId(), now, gore);
        RagdollManager.get().onOwnHit(target, hit, gore, true);
    }

    /** A traced own hit: show and book it. */
    static void traced(final LivingEntity target, final HitInfo hit) {
        LocalPlayer me = Minecraft.getInstance().player;
        // A traced hit is already resolved, so neither mayShow nor the MELEE check is applied
        // here.
        if (me == null || !on() || !shows(me, target)) return;
        boolean gore = showsGore(target);
        BOOK.shown(target.getId(), RenderState.now(), gore);
        RagdollManager.get().onOwnHit(target, hit, gore, false);
    }

    /** Whether a hit by this attacker on the target is the local player's, cut at once. */
    static boolean cutsAtOnce(final LivingEntity target, final int attacker) {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && attacker == me.getId() && on() && showsGore(target);
    }

    /** Whether the hit an entity reports was already shown here, and with which opinion on gore. */
    @Nullable
    static Boolean heard(@Nullable final LivingEntity target, final HitInfo hit) {
        LocalPlayer me = Minecraft.getInstance().player;
        // A null result means this client did not show the hit; otherwise it is the gore choice
        // recorded when it was shown.
        if (target == null || me == null || !mine(me, hit)) return null;
        OwnHitBook.Shown shown = BOOK.heard(target.getId(), RenderState.now());
        return shown == null ? null : shown.gore();
    }

    /** Whether a plain hurt from the local player's own attack was already shown. */
    static boolean heardPlain(final LivingEntity target, final DamageSource source) {
        LocalPlayer me = Minecraft.getInstance().player;
        // The direct entity must also be the player, so harm delivered through another entity is
        // never matched.
        return me != null && source.getEntity() == me && source.getDirectEntity() == me
                && BOOK.heard(target.getId(), RenderState.now()) != null;
    }

    /** Forget every shown hit. */
    static void clear() {
        BOOK.clear();
    }

    /** Whether a report is the hit {@link #onAttack} (or {@link #traced}) put on screen. */
    private static boolean mine(final LocalPlayer me, final HitInfo hit) {
        if (hit.kind() != HitKind.MELEE) return false;
        // With a cut, the attacker id recorded on it decides.
        if (hit.cut() != null) return hit.cut().attacker() == me.getId();
        // No cut: the hit is ours if its ray started within three blocks of our eyes.
        return hit.rayOrigin() != null && hit.rayOrigin().distanceToSqr(me.getEyePosition()) < 9.0;
    }

    private static boolean shows(final LocalPlayer me, final LivingEntity target) {
        // No prediction for dead, blocking or spectating targets, existing corpses, lying targets
        // or sand-form mobs.
        if (!target.isAlive() || target.isBlocking() || target.isSpectator()) return false;
        if (RagdollManager.get().corpseOf(target) != null || HitShapes.lying(target) || MaterialForms.of(target) == MaterialForm.SAND)
            return false;
        // A player is shown only when it can be harmed.
        return !(target instanceof Player p) || (!p.getAbilities().invulnerable && me.canHarmPlayer(p));
    }

    /** Whether a hit shows gore: never on players, otherwise only on bare flesh. */
    static boolean showsGore(final LivingEntity target) {
        return !(target instanceof Player) && bareFlesh(target);
    }

    /** Bare flesh: no armour item worn and no barding. */
    static boolean bareFlesh(final LivingEntity target) {
        for (ItemStack worn : target.getArmorSlots())
            if (worn.getItem() instanceof ArmorItem) return false;
        return !Barding.worn(target);
    }

    /** The vanilla melee damage formula, fed with the player's own client's data. */
    static float damage(final LocalPlayer me, final LivingEntity target) {
        // Without an attack damage attribute the base damage is 1.
        float base = me.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? (float) me.getAttributeValue(Attributes.ATTACK_DAMAGE) : 1.0F;
        float bonus = Enchants.damageBonus(me.getMainHandItem(), target);
        float charge = me.getAttackStrengthScale(0.5F);
        // Charge scales the base quadratically: base 7 at full charge stays 7, while at half
        // charge it becomes 7 × (0.2 + 0.25 × 0.8) = 2.8. The enchantment bonus scales linearly
        // with charge.
        base *= 0.2F + charge * charge * 0.8F;
        bonus *= charge;
        // A critical needs more than 90% charge, a fall under way and none of the listed states:
        // ground, climbable, water, blindness, riding or sprinting.
        boolean critical =
                charge > 0.9F && me.fallDistance > 0.0F && !me.onGround() && !me.onClimbable() && !me.isInWater()
                        && !me.hasEffect(MobEffects.BLINDNESS) && !me.isPassenger() && !me.isSprinting();
        // A critical multiplies only the base: 7 becomes 10.5 before the bonus is added.
        return critical ? base * 1.5F + bonus : base + bonus;
    }
}
