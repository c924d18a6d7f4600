/*
 * Stand-in for the host's net.minecraft.client.resources.model.ModelResourceLocation: only the members the mod calls.
 */
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override
    public String toString() { return id + "#" + variant; }
}
