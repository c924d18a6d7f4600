/*
 * Stand-in for the host's net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens.multiplayer;

public class JoinMultiplayerScreen {
}
