/*
 * Stand-in for the host's net.minecraft.gametest.framework.GameTestHelper: only the members the mod calls.
 */
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
