/*
 * Stand-in for the host's net.minecraft.world.level.pathfinder.NodeEvaluator: only the members the mod calls.
 */
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
}
