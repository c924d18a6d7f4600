/*
 * Stand-in for the host's net.minecraft.gametest.framework.GameTestHelper: what a game test works
 * through. Not rebuilt: only a mixin names it.
 */
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
