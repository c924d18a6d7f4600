/*
 * Stand-in for the host's net.minecraft.world.level.gameevent.GameEvent: only the members the mod calls.
 */
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
