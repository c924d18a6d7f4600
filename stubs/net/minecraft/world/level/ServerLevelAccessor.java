/*
 * Stand-in for the host's net.minecraft.world.level.ServerLevelAccessor: a server-side level, only the members the mod calls.
 */
package net.minecraft.world.level;

public interface ServerLevelAccessor {
    boolean isClientSide();
}
