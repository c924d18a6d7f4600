/*
 * Stand-in for the host's net.minecraft.core.particles.ParticleTypes: the kinds of particle the mod names.
 */
package net.minecraft.core.particles;

/**
 * Each type here is only constructed and never registered; the host registers every one in
 * BuiltInRegistries.PARTICLE_TYPE under its name.
 */
public class ParticleTypes {
    public static final SimpleParticleType ASH = new SimpleParticleType("ash");
    public static final SimpleParticleType BUBBLE = new SimpleParticleType("bubble");
    public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType("bubble_pop");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final SimpleParticleType GLOW = new SimpleParticleType("glow");
    public static final SimpleParticleType GLOW_SQUID_INK = new SimpleParticleType("glow_squid_ink");
    public static final SimpleParticleType HEART = new SimpleParticleType("heart");
    public static final SimpleParticleType INSTANT_EFFECT = new SimpleParticleType("instant_effect");
    public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType("item_slime");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava");
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
    public static final SimpleParticleType SCULK_SOUL = new SimpleParticleType("sculk_soul");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake");
    public static final SimpleParticleType SOUL = new SimpleParticleType("soul");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType("squid_ink");
    public static final SimpleParticleType SWEEP_ATTACK = new SimpleParticleType("sweep_attack");
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>("falling_dust");
    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = new ParticleType<>("entity_effect");
}
