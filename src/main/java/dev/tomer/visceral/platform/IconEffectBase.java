/*
 * Gives a mob effect three optional behaviours, fixed at construction or just after: whether milk
 * clears it, answered to MilkProof through the Proof interface; a per-tick consumer; and an
 * Attributes object applied alongside the vanilla attribute modifiers. The game drives these
 * hooks: it adds and removes attributes as the effect starts and ends, and asks each tick whether
 * to run the consumer.
 */
package dev.tomer.visceral.platform;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

/**
 * Base for effects that show an icon: {@link #milkCures} decides whether milk clears it, the
 * {@code tick} hook runs while it is active, and the attributes it grants come through
 * {@link #withAttributes}. Each loader registers it through {@link PlatformServices#iconEffect}.
 */
public abstract class IconEffectBase extends MobEffect implements MilkProof.Proof {

    private final boolean milkCures;
    /** Runs each tick while the effect is on. */
    @Nullable
    private final Consumer<LivingEntity> tick;
    /**
     * Set through withAttributes; add and remove both read this field when they are called, so
     * changing it while the effect is active would pair a remove with a different add.
     */
    @Nullable
    private Attributes attributes;

    /** What the effect grants while it is active, added and removed with the effect. */
    public interface Attributes {
        void add(AttributeMap map, int amplifier);

        void remove(AttributeMap map);
    }

    public IconEffectBase withAttributes(Attributes attributes) {
        this.attributes = attributes;
        return this;
    }

    protected IconEffectBase(MobEffectCategory category, int color, boolean milkCures,
            @Nullable Consumer<LivingEntity> tick) {
        super(category, color);
        this.milkCures = milkCures;
        this.tick = tick;
    }

    public boolean milkCures() {
        return milkCures;
    }

    /** Milk-proof exactly when milk does not cure it. */
    @Override
    public boolean milkProof() {
        return !milkCures;
    }

    @Override
    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        // Vanilla modifiers are applied first, then the extra ones, with the same amplifier.
        super.addAttributeModifiers(map, amplifier);
        if (attributes != null) {
            attributes.add(map, amplifier);
        }
    }

    @Override
    public void removeAttributeModifiers(AttributeMap map) {
        super.removeAttributeModifiers(map);
        if (attributes != null) {
            attributes.remove(map);
        }
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Ticks every tick whenever a consumer is present, whatever the duration or amplifier;
        // without a consumer the effect never ticks.
        return tick != null;
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (tick != null) {
            tick.accept(entity);
        }
        return true;
    }
}
