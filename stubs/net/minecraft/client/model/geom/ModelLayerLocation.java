/*
 * Stand-in for the host's net.minecraft.client.model.geom.ModelLayerLocation: only the members the mod calls.
 */
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation getModel, String getLayer) {
    @Override
    public String toString() { return getModel + "#" + getLayer; }
}
