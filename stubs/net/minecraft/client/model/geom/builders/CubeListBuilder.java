/*
 * Stand-in for the host's net.minecraft.client.model.geom.builders.CubeListBuilder: only the members the mod calls.
 */
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
