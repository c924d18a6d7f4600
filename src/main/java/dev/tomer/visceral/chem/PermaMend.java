/*
 * Runs the regen serum. start gives an entity an endless REGEN_SERUM effect, and step, driven once
 * per tick, heals, stops bleeding, times limb regrowth and patches the body up once it reaches
 * full health. Per-entity progress is kept in MENDS. A death with the serum active drops that
 * state and queues the entity, and the effect is removed at the end of the server tick instead of
 * inside the death event. Server stop clears both stores.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class PermaMend {

    private PermaMend() {
    }

    // Heal HEAL health every STEP_TICKS ticks.
    public static final int STEP_TICKS = 10;
    /**
     * This is 0.06 health per tick, or 1.2 per second at 20 ticks a second.
     */
    public static final float HEAL = 0.6f;
    // Ticks a limb must stay lost or cut before it regrows.
    public static final int REGROW_TICKS = 90;

    /** Per-entity mend state. */
    private static final class Mend {
        /** Game time since a limb has been lost or cut, -1 when none. */
        long missingSince = -1;
        /** Set while healing toward full health. */
        boolean healing;
    }

    /** Weak-keyed mend state per entity. */
    private static final Map<Entity, Mend> MENDS =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Applies the endless regen serum effect and resets the mend state. */
    static void start(LivingEntity target) {
        // Clearing first stops an old regrow clock or healing flag from carrying over. The -1
        // duration makes the effect endless, and it is not ambient, with particles and icon shown.
        MENDS.remove(target);
        target.addEffect(new MobEffectInstance(ChemEffects.ref(ChemEffects.REGEN_SERUM),
                -1, 0, false, true, true));
    }

    public static boolean active(LivingEntity e) {
        return e.hasEffect(ChemEffects.ref(ChemEffects.REGEN_SERUM));
    }

    /**
     * One tick of the serum on a server-side living entity: revives a dying
     * player the wreck holds on, then every STEP_TICKS heals, stops bleeding,
     * regrows limbs that stayed missing for REGROW_TICKS, and patches the
     * body up once it is back at full health.
     */
    public static void step(LivingEntity e) {
        if (e.level().isClientSide() || !e.isAlive()) {
            return;
        }
        // When the switch is off, endSoon is called and nothing else in the step runs.
        if (!SyringeSwitch.on()) {
            SyringeSwitch.endSoon(e);
            return;
        }
        long now = e.level().getGameTime();
        // The revive check runs every tick, before the step gate, and asks PermaWreck with a
        // generic damage source.
        if (e instanceof ServerPlayer p && Dying.isDying(p)
           && PermaWreck.holdsOn(p, p.damageSources().generic())) {
           Dying.revive(p, null);
        }
        // The wreck ticks every tick; its result decides the regrow clock below.
        boolean wrecked = PermaWreck.tick(e);
        // Healing runs only on multiples of STEP_TICKS, and a player still dying after the revive
        // attempt is skipped.
        if (now % STEP_TICKS != 0 || Dying.isDying(e)) {
            return;
        }
        Mend m = MENDS.computeIfAbsent(e, k -> new Mend());
        if (e.getHealth() < e.getMaxHealth()) {
            // The flag records that health was missing, so whole runs once when health reaches
            // full and not on every step of an unhurt body.
            e.heal(HEAL);
            m.healing = true;
        }
        Combat.stopBleeding(e);
        // Lost or cut limbs start the regrow clock; a wrecked or whole body resets it.
        if (!wrecked && (Combat.lostLimbs(e) != 0 || Combat.cutsPacked(e) != LimbCut.PACKED_WHOLE)) {
            // The first step with a limb missing starts the clock; a wrecked or whole body goes to
            // the else branch, which restarts the full wait.
            if (m.missingSince < 0) {
                m.missingSince = now;
            } else if (now - m.missingSince >= REGROW_TICKS) {
                m.missingSince = -1;
                regrow(e);
            }
        }
        else {
            m.missingSince = -1;
        }
        // Healed back to full health.
        if (m.healing && e.getHealth() >= e.getMaxHealth()) {
            m.healing = false;
            whole(e);
        }
    }

    /** Regrows limbs, clears wounds and lifts a mob's crippling. */
    private static void regrow(LivingEntity e) {
        // Crippling is lifted here even while limbs are still lost; whole below requires none.
        Combat.regrow(e);
        Wounded.reset(e);
        if (e instanceof Mob mob && Crippled.isCrippled(mob)) {
            Crippled.release(mob);
            Knockdowns.startGroggy(mob);
        }
    }

    /**
     * Patches the body up and clears wounds; a crippled mob is released only
     * when it has no lost limbs.
     */
    private static void whole(LivingEntity e) {
        Combat.patchUp(e);
        Wounded.reset(e);
        // A crippled mob with lost limbs stays crippled until regrow runs.
        if (e instanceof Mob mob && Crippled.isCrippled(mob) && Combat.lostLimbs(mob) == 0) {
            Crippled.release(mob);
            Knockdowns.startGroggy(mob);
        }
    }

    /** Drops the mend state and ends the wreck. */
    static void forget(LivingEntity e) {
        MENDS.remove(e);
        PermaWreck.end(e);
    }

    /** Entities that died with the serum active; the effect is removed at the
     *  end of the server tick. */
    private static final List<WeakReference<LivingEntity>> DIED = new ArrayList<>();

    /**
     * Lowest priority lets this listener run after the others and see a cancellation; a cancelled
     * death keeps its state and effect.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide() || !active(e) || event.isCanceled()) {
            return;
        }
        MENDS.remove(e);
        // DIED is a plain ArrayList, so every access is guarded by its own lock.
        synchronized (DIED) {
            DIED.add(new WeakReference<>(e));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Live entities are copied out under the lock and the effects are removed after it is
        // released; collected references are simply dropped.
        List<LivingEntity> dead = new ArrayList<>();
        synchronized (DIED) {
            if (DIED.isEmpty()) {
                return;
            }
            for (WeakReference<LivingEntity> ref : DIED) {
                LivingEntity e = ref.get();
                if (e != null) {
                    dead.add(e);
                }
            }
            DIED.clear();
        }
        for (LivingEntity e : dead) {
            e.removeEffect(ChemEffects.ref(ChemEffects.REGEN_SERUM));
        }
    }

    /** Clears all state when the server stops. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Both stores are emptied so no entity carries over into the next server run.
        MENDS.clear();
        synchronized (DIED) {
            DIED.clear();
        }
    }
}
