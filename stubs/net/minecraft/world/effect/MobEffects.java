/*
 * Stand-in for the host's net.minecraft.world.effect.MobEffects: only the members the mod calls.
 */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffects {
    /**
     * All are plain MobEffects: none ticks, changes attributes or acts at once, unlike the game's
     * poison, wither, regeneration, hunger, speed, slowness, strength, weakness, haste, mining
     * fatigue and instant_health.
     */
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 2039587));
    public static final Holder<MobEffect> CONFUSION = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 5578058));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 16762624));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 9520880));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 2696993));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 4866583));
    public static final Holder<MobEffect> DIG_SPEED = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 14270531));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 16750848));
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(MobEffectCategory.BENEFICIAL, 16262179));
    public static final Holder<MobEffect> HUNGER = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 5797459));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 9154528));
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 3402751));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 12779366));
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 8889187));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 13458603));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 4738376));
    public static final Holder<MobEffect> WITHER = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 7561558));

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(Registry.register(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect));
    }
}
