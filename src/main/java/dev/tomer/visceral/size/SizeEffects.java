/*
 * Registers three mob effects under the "visceral" namespace through a deferred register, each
 * built by shown from a Liquid's colour and filled-bottle item. register() must be called for the
 * entries to reach the game, and ALL gathers them for callers.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.registry.DeferredRegister;
import dev.tomer.visceral.platform.registry.RegistryObject;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ItemStack;

/**
 * The size mob effects: growth, shrink and permanence, each shown with the colour and filled bottle of its {@link Liquid}.
 */
public final class SizeEffects {
    private SizeEffects() {}

    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "visceral");

    public static final RegistryObject<MobEffect> GROWTH = EFFECTS.register("growth",
        () -> shown(MobEffectCategory.NEUTRAL, Liquid.GROWTH));
    public static final RegistryObject<MobEffect> SHRINK = EFFECTS.register("shrink",
        () -> shown(MobEffectCategory.NEUTRAL, Liquid.SHRINK));
    /**
     * The field PERMANENT is registered under the name "permanence", and unlike growth and shrink
     * it is marked beneficial.
     */
    public static final RegistryObject<MobEffect> PERMANENT = EFFECTS.register("permanence",
        () -> shown(MobEffectCategory.BENEFICIAL, Liquid.PERMANENCE));

    /** All size effects. */
    public static final List<RegistryObject<MobEffect>> ALL = List.of(GROWTH, SHRINK, PERMANENT);

    /** An effect tinted with the liquid's colour whose icon is the liquid's filled bottle. */
    static MobEffect shown(MobEffectCategory category, Liquid liquid) {
        // The bottle is passed as a supplier, so the item is not looked up while the effect itself
        // is built.
        return Platform.services().iconEffect(category, liquid.color,
            () -> new ItemStack(VisceralItems.FILLED.get(liquid).get()), true, null);
    }

    /** Registers the effects. */
    public static void register() { EFFECTS.register(); }
}
