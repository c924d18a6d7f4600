/*
 * Adds per-FoodData state set through CarnivoreHunger.Stomach: the eating player, a drain factor
 * and the stack being eaten. While an eater is set, both eat overloads hand the food to
 * CarnivoreHunger.eats and skip vanilla when it reports the food handled. The stack comes from a
 * HEAD/RETURN pair around the three-argument eat, and exhaustion is multiplied by the drain only
 * while an eater is set.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.CarnivoreHunger;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes a Carnivore's food through {@link CarnivoreHunger} and scales its exhaustion by a drain factor.
 * The eater and drain are set through {@link CarnivoreHunger.Stomach}.
 */
@Mixin(FoodData.class)
public abstract class CarnivoreFoodMixin implements CarnivoreHunger.Stomach {

    /**
     * 1 means exhaustion is unchanged.
     */
    @Unique
    private float visceral$drain = 1.0F;

    @Unique
    @Nullable

    private Player visceral$eater;

    /**
     * Null outside the three-argument eat, and passed to CarnivoreHunger.eats as it stands, null
     * included.
     */
    @Unique
    @Nullable
    private ItemStack visceral$eating;

    @Override
    public void visceral$carnivore(@Nullable Player eater, float drain) {
        // A null eater turns every hook below back into plain vanilla behaviour.
        visceral$eater = eater;
        // A non-finite or negative drain falls back to 1
        visceral$drain = Float.isFinite(drain) && drain >= 0.0F ? drain : 1.0F;
    }

    @Override

    @Nullable
    public Player visceral$eater() {
        return visceral$eater;
    }

    @Override
    public float visceral$drain() {
        return visceral$drain;
    }

    @Override
    public void visceral$eating(@Nullable ItemStack stack) {
        visceral$eating = stack;
    }

    /**
     * {@code eat(FoodProperties)}: converts the food's saturation back to a saturation modifier and lets
     * {@link CarnivoreHunger#eats} decide; cancels vanilla if it handled the food.
     */
    @Inject(method = "eat(Lnet/minecraft/world/food/FoodProperties;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$carnivoreEatsFood(FoodProperties food, CallbackInfo ci) {
        Player eater = visceral$eater;
        if (eater == null) {
            return;
        }
        int nutrition = food.nutrition();
        // Inverts saturation = nutrition × modifier × 2. Example: nutrition 4 and saturation 4.8
        // give 4.8 / 8 = 0.6; zero or negative nutrition gives 0 to avoid dividing by zero.
        float modifier = nutrition > 0 ? food.saturation() / (nutrition * 2.0F) : 0.0F;
        try {
            // If eats throws, the exception is logged once and vanilla's eat runs as normal.
            if (CarnivoreHunger.eats(eater, nutrition, modifier, visceral$eating)) {
                ci.cancel();
            }
        } catch (RuntimeException e) {
            LogOnce.warn("a Carnivore's food", e);
        }
    }

    /** Scales positive exhaustion by the Carnivore's drain factor. */
    @ModifyVariable(method = "addExhaustion", at = @At("HEAD"), argsOnly = true, require = 0)
    private float visceral$carnivoreDrain(float exhaustion) {
        // Zero and negative exhaustion pass unchanged. Example: drain 0.5 turns 0.1 into 0.05, and
        // drain 0 stops the hunger drain.
        return visceral$eater != null && exhaustion > 0.0F ? exhaustion * visceral$drain : exhaustion;
    }

    // Remembers the stack being eaten for the duration of eat(Item, ItemStack, LivingEntity).

    @Inject(method = "eat(Lnet/minecraft/world/item/Item;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"), require = 0, remap = false)
    private void visceral$eating(Item item, ItemStack stack, @Nullable LivingEntity entity, CallbackInfo ci) {
        visceral$eating = stack;
    }

    @Inject(method = "eat(Lnet/minecraft/world/item/Item;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("RETURN"), require = 0, remap = false)
    private void visceral$ate(Item item, ItemStack stack, @Nullable LivingEntity entity, CallbackInfo ci) {
        // Cleared at RETURN so later eat(int, float) calls made outside this method don't see a
        // stale stack.
        visceral$eating = null;
    }

    /** {@code eat(int, float)}: lets {@link CarnivoreHunger#eats} decide; cancels vanilla if it handled the food. */
    @Inject(method = "eat(IF)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void visceral$carnivoreEats(int nutrition, float saturationModifier, CallbackInfo ci) {
        Player eater = visceral$eater;
        if (eater == null) {
            return;
        }
        try {
            // Receives the modifier directly, unlike the FoodProperties overload, which has to
            // derive it first.
            if (CarnivoreHunger.eats(eater, nutrition, saturationModifier, visceral$eating)) {
                ci.cancel();
            }
        } catch (RuntimeException e) {
            LogOnce.warn("a Carnivore's food", e);
        }
    }
}
