/*
 * Stand-in for the host's net.minecraft.client.resources.model.ModelResourceLocation: only the members the mod calls.
 */
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
