/*
 * Stand-in for the host's net.minecraft.client.model.geom.ModelLayerLocation: only the members the mod calls.
 */
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
