/*
 * Stand-in for the host's net.minecraft.world.level.portal.DimensionTransition: where an entity goes when it changes level, only the members the mod calls.
 */
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos) {
}
