/*
 * Defines the drowsy mob effect, in which each amplifier picks a movement speed multiplier and an
 * attack damage addition from two tables. A per-tick check stops sprinting from amplifier 2 and
 * item use from amplifier 4. The constructor registers the amplifier-0 values, and createModifiers
 * rebuilds both modifiers for the current amplifier under the same two fixed ids.
 */
package dev.tomer.visceral.sleep;

import dev.tomer.visceral.platform.AttributeMods;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The drowsy effect: slows and weakens more at each level, stops sprinting
 * from level 3 and item use at level 5.
 */
public final class DrowsyEffect extends MobEffect {

    private static final String SPEED_ID = "3f7c1b52-8a3e-4d6c-9b0e-5d2a7c41e801";
    private static final String DAMAGE_ID = "3f7c1b52-8a3e-4d6c-9b0e-5d2a7c41e802";

    public DrowsyEffect() {
        super(MobEffectCategory.HARMFUL, 0x6A5ACD);
        addAttributeModifier(Attributes.MOVEMENT_SPEED,
                AttributeMods.id(UUID.fromString(SPEED_ID)), SLOW[0],
                AttributeMods.MULTIPLY_TOTAL);
        addAttributeModifier(Attributes.ATTACK_DAMAGE,
                AttributeMods.id(UUID.fromString(DAMAGE_ID)), WEAK[0],
                AttributeMods.ADDITION);
    }

    // Per-amplifier movement speed multipliers and attack damage additions.
    private static final double[] SLOW = {-0.15, -0.25, -0.4, -0.5, -1.0};
    /**
     * Indexed by the clamped amplifier: a MULTIPLY_TOTAL of -0.4 at amplifier 2 leaves 60% speed,
     * -1.0 at amplifier 4 stops movement, and the first two levels take no damage away.
     */
    private static final double[] WEAK = {0.0, 0.0, -2.0, -3.0, -4.0};

    private static int clamp(int amplifier) {
        // Amplifiers outside 0 to 4 reuse the nearest table entry, so 7 reads index 4.
        return Math.max(0, Math.min(4, amplifier));
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return true; // the sprint and item-use checks run every tick
    }

    @Override
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> adder) {
        int i = clamp(amplifier);
        adder.accept(Attributes.MOVEMENT_SPEED, new AttributeModifier(
                AttributeMods.id(UUID.fromString(SPEED_ID)), SLOW[i], AttributeMods.MULTIPLY_TOTAL));
        adder.accept(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                AttributeMods.id(UUID.fromString(DAMAGE_ID)), WEAK[i], AttributeMods.ADDITION));
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Amplifier 2 is drowsy level 3, the first level that stops sprinting; amplifier 4 is full
        // sleep, which also ends item use.
        if (amplifier >= 2 && entity.isSprinting()) {
            entity.setSprinting(false);
        }
        if (amplifier >= 4 && entity.isUsingItem()) {
            entity.stopUsingItem();
        }
        // Returning true keeps the effect running.
        return true;
    }
}
