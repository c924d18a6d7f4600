/*
 * Stand-in for the host's net.minecraft.client.resources.model.BakedModel: only the members the mod calls.
 */
package net.minecraft.client.resources.model;

public class BakedModel {
}
