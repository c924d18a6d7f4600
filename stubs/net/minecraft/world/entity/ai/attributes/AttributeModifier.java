/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeModifier: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }

    public boolean is(ResourceLocation id) { return this.id.equals(id); }
}
