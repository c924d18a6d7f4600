/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeInstance: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new HashSet<>();
    private double baseValue;

    /**
     * No change is reported here; the game's AttributeInstance also takes a callback that it calls
     * on each change, so its map can sync it.
     */
    public AttributeInstance(Holder<Attribute> attribute) { this.attribute = attribute; this.baseValue = attribute.value().getDefaultValue(); }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }
    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    @Nullable public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }
    public void addPermanentModifier(AttributeModifier modifier) { addTransientModifier(modifier); permanent.add(modifier.id()); }
    public boolean removeModifier(ResourceLocation id) { permanent.remove(id); return modifiers.remove(id) != null; }
    public void removeModifier(AttributeModifier modifier) { removeModifier(modifier.id()); }

    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }
}
