/*
 * Stand-in for the host's net.minecraft.client.resources.model.ModelBakery: only the members the mod calls.
 */
package net.minecraft.client.resources.model;

public class ModelBakery {
}
