/*
 * Stand-in for the host's net.minecraft.world.phys.shapes.CollisionContext: only the members the mod calls.
 */
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
