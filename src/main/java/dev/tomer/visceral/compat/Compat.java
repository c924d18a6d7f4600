/*
 * Sets up the integrations shared by both sides. Two lowest-priority listeners are always added,
 * feeding hurt and damage events to TaczHits and JCraftHits, and every other integration is hooked
 * only when ModList reports its mod. The TaCZ and MrCrayfish gun hooks register reflectively
 * through Reflect.listen, and each ends by giving ServerHitEvents a head or body hint for the
 * living entity that was hit. TaCZ also records the round with its base damage and can withdraw a
 * headshot.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.compat.create.CreateCompat;
import dev.tomer.visceral.hit.EfStuns;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.ServerHitEvents;
import dev.tomer.visceral.platform.ModList;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Where the cross-mod integrations are set up; each is only hooked when its mod is present.
 */
public final class Compat {

    private Compat() {}

    /**
     * Registers the common integrations.
     */
    public static void init() {
        // Both listeners are added whatever mods are present, and at LOWEST priority they run
        // after listeners of higher priority.
        VisceralEvents.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, e ->
                TaczHits.hurtLanded(e.getEntity(), e.getSource().getDirectEntity()));
        VisceralEvents.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class, e ->
                JCraftHits.damageEvent(e.getEntity(), e.getSource()));
        ModList mods = ModList.get();
        if (mods.isLoaded("tacz")) {
            initTacz();
        }
        if (mods.isLoaded("cgm")) {
            initCrayfishGuns();
        }
        if (mods.isLoaded("epicfight")) {
            EfStuns.init();
        }
        // Naptime and LSO are set up unconditionally, leaving any presence check to them.
        NaptimeCompat.init();
        LsoCompat.init();
        if (mods.isLoaded("jcraft")) {
            // JCraft has no setup of its own here; its work is done by the damage listener added
            // above.
            Visceral.LOGGER.info("Visceral: JCraft stand blows integration enabled");
        }
        if (mods.isLoaded("fracturepoint")) {
            FracturePointCompat.init();
        }
        if (mods.isLoaded("create")) {
            CreateCompat.init();
        }
    }

    /**
     * Hooks TaCZ's hurt-by-gun event reflectively: notes the round and hints the hit part (head or
     * body) for the server's hit handling.
     */
    private static void initTacz() {
        String name = "com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre";
        Class<?> cls = Reflect.find(name);
        if (cls == null) return;
        // All getters and the setter are looked up once and reused by the listener on every event.
        Method hurtEntity = Reflect.method(cls, "getHurtEntity");
        Method headshot = Reflect.method(cls, "isHeadShot");
        Method setHeadshot = Reflect.method(cls, "setHeadshot", boolean.class);
        Method bullet = Reflect.method(cls, "getBullet");
        Method baseAmount = Reflect.method(cls, "getBaseAmount");
        boolean ok = Reflect.listen(name, event -> {
            Object target = Reflect.call(hurtEntity, event);
            // Only living targets on the server are handled; client firings and non-living targets
            // get no hint.
            if (!(target instanceof LivingEntity living) || living.level().isClientSide()) return;
            Object bulletValue = Reflect.call(bullet, event);
            if (bulletValue instanceof Entity round) {
                Object baseValue = Reflect.call(baseAmount, event);
                // The round is noted only when the base amount arrives as a boxed Float, so any
                // other number type skips it.
                if (baseValue instanceof Float base) {
                    TaczHits.noteRound(living, round, base);
                }
            }
            boolean head = Boolean.TRUE.equals(Reflect.call(headshot, event));
            // a headshot that no longer stands is turned off, on the event too where it has a setter
            if (head && !TaczHits.headshotStands(living)) {
                head = false;
                if (setHeadshot != null) {
                    // The setter takes a boolean, so the boxed false is unboxed by reflection.
                    Reflect.call(setHeadshot, event, Boolean.valueOf(false));
                }
            }
            // Every server hit on a living target gets a hint: HEAD only when the headshot still
            // stands, otherwise BODY.
            ServerHitEvents.hint(living, head ? PartHint.HEAD : PartHint.BODY);
        });
        if (ok) {
            Visceral.LOGGER.info("Visceral: TaCZ headshot integration enabled");
        }
    }

    /**
     * Hooks MrCrayfish's Gun Mod projectile-hit event reflectively and hints the hit part.
     */
    private static void initCrayfishGuns() {
        String name = "com.mrcrayfish.guns.event.GunProjectileHitEvent";
        Class<?> cls = Reflect.find(name);
        if (cls == null) return;
        Method rayTrace = Reflect.method(cls, "getRayTrace");
        boolean ok = Reflect.listen(name, event -> {
            Object result = Reflect.call(rayTrace, event);
            // Only entity hits count; block hits and null results return without a hint.
            if (!(result instanceof EntityHitResult hit)) return;
            Entity hitEntity = hit.getEntity();
            if (!(hitEntity instanceof LivingEntity living) || living.level().isClientSide()) return;
            // isHeadshot() is looked up on the result's runtime class
            Method headshot = Reflect.method(result.getClass(), "isHeadshot");
            if (headshot != null) {
                ServerHitEvents.hint(living, Boolean.TRUE.equals(Reflect.call(headshot, result))
                        ? PartHint.HEAD : PartHint.BODY);
            }
        });
        if (ok) {
            Visceral.LOGGER.info("Visceral: MrCrayfish's Gun Mod headshot integration enabled");
        }
    }
}
