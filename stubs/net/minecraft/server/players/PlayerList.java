/*
 * Stand-in for the host's net.minecraft.server.players.PlayerList: only the members the mod calls.
 */
package net.minecraft.server.players;

public class PlayerList {
}
