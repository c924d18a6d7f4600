/*
 * Stand-in for the host's net.minecraft.world.effect.MobEffect: only the members the mod calls.
 */
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public String getDescriptionId() {
        // An unregistered effect gets effect.unregistered here; the game's gives
        // effect.unregistered_sadface.
        if (descriptionId == null) { ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this); descriptionId = key == null ? "effect.unregistered" : key.toLanguageKey("effect"); }
        return descriptionId;
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> adder) {
        modifiers.forEach((a, m) -> adder.accept(a, new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation())));
    }
    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        createModifiers(amplifier, (a, m) -> { AttributeInstance i = map.getInstance(a); if (i != null) { i.removeModifier(m.id()); i.addPermanentModifier(m); } });
    }
    public void removeAttributeModifiers(AttributeMap map) {
        modifiers.forEach((a, m) -> { AttributeInstance i = map.getInstance(a); if (i != null) i.removeModifier(m.id()); });
    }
    public boolean isInstantenous() { return false; }
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) { }
}
