/*
 * Declares the mod's mob effects in a deferred register: a fixed set tied to liquids, then one
 * effect per MaterialForm. The register is given suppliers, so the effect objects are built when
 * the register calls them, not during class initialisation. register() hands the entries to the
 * register, and ALL collects them together with the size effects. show applies one of them with
 * only its icon visible.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.registry.DeferredRegister;
import dev.tomer.visceral.platform.registry.RegistryObject;
import dev.tomer.visceral.size.SizeEffects;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** The effects the liquids apply: one registered entry per effect. */
public final class ChemEffects {
    /**
     * Every entry lands in the "visceral" namespace under the id given at registration.
     */
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "visceral");

    /**
     * Each liquid effect takes its category, its liquid's colour and that liquid's filled vial as
     * icon. JOINT_LOCK uses Liquid.RIGOR for both.
     */
    public static final RegistryObject<MobEffect> PAINKILLER = EFFECTS.register("painkiller", () -> shown(MobEffectCategory.BENEFICIAL, Liquid.PAINKILLER));
    public static final RegistryObject<MobEffect> IMMORTALITY = EFFECTS.register("immortality", () -> shown(MobEffectCategory.BENEFICIAL, Liquid.IMMORTALITY));
    public static final RegistryObject<MobEffect> JOINT_LOCK = EFFECTS.register("joint_lock", () -> shown(MobEffectCategory.HARMFUL, Liquid.RIGOR));
    public static final RegistryObject<MobEffect> BERSERK = EFFECTS.register("berserk", () -> shown(MobEffectCategory.BENEFICIAL, Liquid.BERSERK));
    public static final RegistryObject<MobEffect> FLASH_FREEZE = EFFECTS.register("flash_freeze", () -> shown(MobEffectCategory.HARMFUL, Liquid.FLASH_FREEZE));
    public static final RegistryObject<MobEffect> RUBBER_BONES = EFFECTS.register("rubber_bones", () -> shown(MobEffectCategory.BENEFICIAL, Liquid.RUBBER_BONES));
    /**
     * Built directly with two extra arguments, true and PermaMend::step, which the other liquid
     * effects do not pass.
     */
    public static final RegistryObject<MobEffect> REGEN_SERUM = EFFECTS.register("regen_serum", () -> Platform.services().iconEffect(MobEffectCategory.BENEFICIAL, Liquid.REGEN.color, () -> new ItemStack(VisceralItems.FILLED.get(Liquid.REGEN).get()), true, PermaMend::step));
    /** One registered effect per material form. */
    public static final Map<MaterialForm, RegistryObject<MobEffect>> FORMS = new EnumMap<>(MaterialForm.class);
    // Every effect registered here, plus the size effects, each exactly once.
    static final List<RegistryObject<MobEffect>> ALL;

    static {
        // Registers one entry per MaterialForm under that form's id. Each lambda captures its own
        // loop value, so every supplier builds its own form.
        for (MaterialForm f : MaterialForm.values()) {
            FORMS.put(f, EFFECTS.register(f.id, () -> MaterialForms.formEffect(f)));
        }
        // Order: the seven liquid effects, then the forms in enum order (EnumMap keeps it), then
        // the size effects. copyOf makes the list unmodifiable.
        List<RegistryObject<MobEffect>> all = new ArrayList<>(List.of(PAINKILLER, IMMORTALITY, JOINT_LOCK, BERSERK, FLASH_FREEZE, RUBBER_BONES, REGEN_SERUM));
        all.addAll(FORMS.values());
        all.addAll(SizeEffects.ALL);
        ALL = List.copyOf(all);
    }


    private ChemEffects() {}

    public static void register() {
        EFFECTS.register();
    }

    public static Holder<MobEffect> ref(RegistryObject<MobEffect> effect) {
        return effect.holder();
    }

    /** Applies the effect with its icon shown and no particles. */
    static void show(LivingEntity target, RegistryObject<MobEffect> effect, int ticks) {
        // Amplifier 0 (level I), not ambient, no particles, icon shown.
        target.addEffect(new MobEffectInstance(ref(effect), ticks, 0, false, false, true));
    }

    /** An effect whose icon is the liquid's filled vial. */
    private static MobEffect shown(MobEffectCategory category, Liquid liquid) {
        // The icon is a supplier, so the vial item is only looked up when the icon is asked for.
        return Platform.services().iconEffect(category, liquid.color, () -> new ItemStack(VisceralItems.FILLED.get(liquid).get()));
    }
}
