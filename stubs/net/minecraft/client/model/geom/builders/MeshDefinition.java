/*
 * Stand-in for the host's net.minecraft.client.model.geom.builders.MeshDefinition: only the members the mod calls.
 */
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
