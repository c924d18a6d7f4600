/*
 * Evens out two kinds of blow that the game, or a mod, lets land soft. A mob's arrow that strikes
 * another mob is raised to what the same arrow from a player's full draw would cost (ShotDraw), and
 * a blow Recruits halves on a recruit, dealt by anyone but a player, is taken whole. Both settings
 * are read per blow. The hurt listener raises the amount; asStruck gives the amount a blow was
 * struck with for handlers that run before it (the armour's attack handler); forceScale gives the
 * factor that brings a shot's amount to a full draw's force, knowing whether the draw was already
 * raised into it this tick. RAISED holds that draw per target, stamped with its tick and source;
 * RECRUITS remembers per entity class whether it is a recruit.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.ShotDraw;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Mobs' shots and recruits' blows, taken as hard as a player's. */
public final class EvenBlows {
    private EvenBlows() {}

    /** The mod whose entities halve what anyone but a player deals them. */
    private static final String RECRUITS_MOD = "recruits";

    /** The draw a target's blow was raised by in its hurt event. */
    private record Raised(long tick, DamageSource source, double draw) {}

    private static final Map<LivingEntity, Raised> RAISED = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Per entity class: whether it is a recruit. */
    private static final Map<Class<?>, Boolean> RECRUITS = new ConcurrentHashMap<>();

    /** Raises a soft blow to its whole amount before the other hurt handlers see it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        DamageSource source = event.getSource();
        double draw = draw(target, source);
        double whole = draw * recruitShare(target, source);
        if (whole <= 1.0) return;
        // For example, a skeleton's half-drawn arrow worth 3 on a zombie, at a draw of 2, costs 6.
        event.setAmount((float) (event.getAmount() * whole));
        if (draw > 1.0) RAISED.put(target, new Raised(target.level().getGameTime(), source, draw));
    }

    /** The amount a blow was struck with, before a recruit's halving; a mob's arrow keeps its own draw. */
    public static float asStruck(LivingEntity target, DamageSource source, float amount) {
        return (float) (amount * recruitShare(target, source));
    }

    /**
     * What a shot's amount is multiplied by to give the force of a full draw: the draw scale, less
     * what the hurt event already raised into this very blow this tick.
     */
    public static float forceScale(LivingEntity target, DamageSource source) {
        Raised r = RAISED.get(target);
        double raised = r != null && r.source() == source && r.tick() == target.level().getGameTime() ? r.draw() : 1.0;
        return (float) (ShotDraw.scale(source) / raised);
    }

    /** The draw a mob's arrow at another mob is raised by; 1 for anything else or when the setting is off. */
    private static double draw(LivingEntity target, DamageSource source) {
        if (target instanceof Player || !VisceralConfig.COMMON.mobShotsFullDraw.get()) return 1.0;
        return ShotDraw.scale(source);
    }

    /** 2 for a blow on a recruit from anyone but a player, when the setting is on; else 1. */
    private static double recruitShare(LivingEntity target, DamageSource source) {
        if (source.getEntity() == null || source.getEntity() instanceof Player
                || !VisceralConfig.COMMON.recruitsFullBlows.get() || !isRecruit(target)) return 1.0;
        return 2.0;
    }

    /** Whether the entity comes from Recruits, remembered per class. */
    private static boolean isRecruit(LivingEntity e) {
        return RECRUITS.computeIfAbsent(e.getClass(), c -> {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
            return key != null && RECRUITS_MOD.equals(key.getNamespace());
        });
    }
}
