/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    public static Builder builder() { return new Builder(); }
    public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }
    public double getBaseValue(Holder<Attribute> attribute) { return base(attribute); }
    /**
     * Gives the bare stored base value, ignoring modifiers, while the game's supplier gives its
     * attribute instance's computed value.
     */
    public double getValue(Holder<Attribute> attribute) { return base(attribute); }
    public AttributeInstance createInstance(Holder<Attribute> attribute) { AttributeInstance i = new AttributeInstance(attribute); i.setBaseValue(base(attribute)); return i; }

    private double base(Holder<Attribute> attribute) {
        Double v = baseValues.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return v;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) { values.put(attribute, attribute.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> attribute, double value) { values.put(attribute, value); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
