/*
 * Stand-in for the host's net.minecraft.client.model.geom.ModelPart: only the members the mod calls.
 */
package net.minecraft.client.model.geom;

public class ModelPart {
}
