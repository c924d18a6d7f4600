/*
 * Stand-in for the host's net.minecraft.world.food.FoodProperties: only the members the mod calls.
 */
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, List<PossibleEffect> effects) {
    public record PossibleEffect(MobEffectInstance effect, float probability) { }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private float eatSeconds = 1.6F;
        private final List<PossibleEffect> effects = new ArrayList<>();

        public Builder nutrition(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder saturationModifier(float modifier) { saturationModifier = modifier; return this; }
        public Builder fast() { eatSeconds = 0.8F; return this; }
        public Builder effect(MobEffectInstance effect, float probability) { effects.add(new PossibleEffect(effect, probability)); return this; }
        /**
         * canAlwaysEat is always false here, as this builder lacks the host's alwaysEdible step.
         */
        public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, false, eatSeconds, List.copyOf(effects)); }
    }
}
