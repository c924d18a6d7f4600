/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
