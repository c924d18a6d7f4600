/*
 * Stand-in for the host's net.minecraft.client.renderer.culling.Frustum: only the members the mod calls.
 */
package net.minecraft.client.renderer.culling;

public class Frustum {
}
