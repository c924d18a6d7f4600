/*
 * Keeps a player in the iron and carnivore forms at once, through a boolean mark in persistent
 * data plus two infinite effects. set applies or clears the mark and the effects together, and
 * keep and onRemove hold the effects in place while the mark stands. onClone and onRespawn carry
 * the mark and the carnivore data across player copies. The server decides from the mark and the
 * effects, while the client reads only the synced form view.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.blood.FallingBlood;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.MobEffectEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.size.BodySize;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The iron carnivore: a player marked to hold the iron and the carnivore forms
 * together. The mark lives in the player's persistent data, and both forms are
 * held as infinite effects that cannot be removed while the mark stands.
 */
public final class IronCarnivore {

    private IronCarnivore() {
    }

    /** Whether this entity holds both forms: from the synced form view on the
     * client, from the mark and both effects on the server. */
    public static boolean is(@Nullable Entity e) {
        // Non-living entities are never counted as holding both forms.
        if (!(e instanceof LivingEntity living)) {
            return false;
        }
        if (e.level().isClientSide()) {
            MaterialForms.View v = MaterialForms.clientView(e.getId());
            return v != null && v.form() == MaterialForm.IRON && v.carnivore();
        }
        // A marked player who is missing either effect reads as not holding both forms. That is
        // what lets keep, and a repeat set(p, true), put the forms back.
        return marked(living) && living.getActiveEffectsMap() != null
                && living.hasEffect(effect(MaterialForm.IRON)) && living.hasEffect(effect(MaterialForm.CARNIVORE));
    }

    private static boolean marked(Entity e) {
        // Only server players can carry the mark, so every mark check is false on the client.
        return e instanceof ServerPlayer && e.getPersistentData().getBoolean(KEY);
    }

    /** A form's effect, through the registry's handle. */
    private static Holder<MobEffect> effect(MaterialForm f) {
        return Effects.ref(ChemEffects.FORMS.get(f).get());
    }

    /**
     * This key is the persistent-data key for the mark, and onClone copies it.
     */
    public static final String KEY = "visceral_iron_carnivore";

    /**
     * Gives or takes both forms. Taking clears the mark and strips both
     * effects; giving ends every other form first. Out: whether the state
     * changed.
     */
    public static boolean set(ServerPlayer p, boolean on) {
        // Because is() also checks the effects, a request to turn the forms off for a marked
        // player missing an effect returns false here and leaves the mark set.
        if (on == is(p)) {
            return false;
        }
        if (!on) {
            // The mark must go first. While it stands, onRemove cancels the removal of both form
            // effects, so the two removeEffect calls would do nothing.
            p.getPersistentData().remove(KEY);
            MaterialForms.ended(p, MaterialForm.IRON);
            MaterialForms.ended(p, MaterialForm.CARNIVORE);
            p.removeEffect(effect(MaterialForm.IRON));
            p.removeEffect(effect(MaterialForm.CARNIVORE));
            MaterialForms.sync(p, (byte) 0, null, null, -1, 0);
            return true;
        }
        // Only the on path refuses a dead player. Turning the forms off works at any time.
        if (!p.isAlive()) {
            return false;
        }
        SerumClash.formIn(p, MaterialForm.IRON);
        // end every other form the player holds
        for (MaterialForm other : MaterialForm.values()) {
            if (other != MaterialForm.IRON && other != MaterialForm.CARNIVORE && p.hasEffect(effect(other))) {
                MaterialForms.ended(p, other);
                p.removeEffect(effect(other));
            }
        }
        // The effects are added before the mark is set. After that, onRemove and keep protect
        // them.
        put(p);
        p.getPersistentData().putBoolean(KEY, true);
        Combat.stopBleeding(p);
        FallingBlood.stop(p);
        MaterialForms.known(p, MaterialForm.IRON);
        MaterialForms.sync(p, (byte) 0, null, null, -1, 0);
        CarnivoreBite.told(p);
        return true;
    }

    /** Gives both effects with infinite duration, unless an infinite one is
     * already there. */
    private static void put(ServerPlayer p) {
        for (MaterialForm f : new MaterialForm[]{MaterialForm.IRON, MaterialForm.CARNIVORE}) {
            MobEffectInstance has = p.getEffect(effect(f));
            // An existing infinite effect is left alone, and anything else is replaced with
            // duration −1 (infinite), amplifier 0, and no ambient or particles, but with the icon
            // shown.
            if (has == null || !has.isInfiniteDuration()) {
                p.addEffect(new MobEffectInstance(effect(f), -1, 0, false, false, true));
            }
        }
    }

    /** Puts both effects back on a living marked player that has lost either. */
    static void keep(LivingEntity e) {
        if (marked(e) && e.isAlive() && !is(e)) {
            put((ServerPlayer) e);
        }
    }

    /** Cancels removing either form's effect from a living marked player. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRemove(MobEffectEvent.Remove event) {
        LivingEntity e = event.getEntity();
        if (!e.level().isClientSide() && marked(e) && e.isAlive()) {
            // Only the two form effects are protected. Other effects on a marked player are
            // removed as usual.
            if (event.getEffect() == ChemEffects.FORMS.get(MaterialForm.IRON).get()
                    || event.getEffect() == ChemEffects.FORMS.get(MaterialForm.CARNIVORE).get())
                event.setCanceled(true);
            return;
        }
    }

    /** Carries the carnivore's peak across any clone, and the mark with its
     * growth state across a clone that is not a death. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        net.minecraft.nbt.CompoundTag was = event.getOriginal().getPersistentData();
        net.minecraft.nbt.CompoundTag now = event.getEntity().getPersistentData();
        // The carnivore peak is copied on every clone, including after a death.
        if (was.contains("visceral_carnivore_most")) {
            now.putDouble("visceral_carnivore_most", was.getDouble("visceral_carnivore_most"));
        }
        // After a death the mark and growth data are not copied, so a dying player comes back
        // without the forms.
        if (event.isWasDeath() || !was.getBoolean(KEY)) {
            return;
        }
        now.putBoolean(KEY, true);
        for (String key : new String[]{"visceral_carnivore_growth", "visceral_carnivore_big",
                "visceral_carnivore_reserve", "visceral_carnivore_sated"}) {
            if (was.contains(key)) {
                // Each tag is copied, so the old and new player do not share a tag object.
                now.put(key, was.get(key).copy());
            }
        }
    }

    /** Puts both forms back on a marked player coming back from the End, and
     * watches a grown body's size again. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // This acts only on a return from the End, the one clone that keeps the mark, because
        // onClone has already carried it over.
        if (!event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer p) || !marked(p)) {
            return;
        }
        put(p);
        MaterialForms.known(p, MaterialForm.IRON);
        if (CarnivoreGrowth.big(p)) {
            BodySize.watch(p);
        }
    }
}
