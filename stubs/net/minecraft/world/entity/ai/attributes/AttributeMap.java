/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeMap: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, a -> supplier.hasAttribute(a) ? supplier.createInstance(a) : null);
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.get(attribute) != null || supplier.hasAttribute(attribute); }
    /**
     * Builds a missing instance through getInstance, where the game's map only reads an existing
     * one and otherwise asks the supplier.
     */
    public double getValue(Holder<Attribute> attribute) { AttributeInstance i = getInstance(attribute); return i != null ? i.getValue() : supplier.getValue(attribute); }
    public double getBaseValue(Holder<Attribute> attribute) { AttributeInstance i = getInstance(attribute); return i != null ? i.getBaseValue() : supplier.getBaseValue(attribute); }
}
