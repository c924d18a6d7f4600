/*
 * Stand-in for the host's net.minecraft.client.model.EntityModel: only the members the mod calls.
 */
package net.minecraft.client.model;

public class EntityModel {
}
