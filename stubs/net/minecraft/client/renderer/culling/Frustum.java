/*
 * Stand-in for the host's net.minecraft.client.renderer.culling.Frustum: only the members the mod calls.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view volume in the host; the stand-in has no camera projection, so everything is in view. */
public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
