/*
 * Stand-in for the host's net.minecraft.client.multiplayer.PlayerInfo: only the members the mod calls.
 */
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
