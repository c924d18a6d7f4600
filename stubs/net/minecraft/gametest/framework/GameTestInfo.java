/*
 * Stand-in for the host's net.minecraft.gametest.framework.GameTestInfo: only the members the mod calls.
 */
package net.minecraft.gametest.framework;

public class GameTestInfo {
}
