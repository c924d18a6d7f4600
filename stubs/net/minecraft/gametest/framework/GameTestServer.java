/*
 * Stand-in for the host's net.minecraft.gametest.framework.GameTestServer: the server that runs
 * game tests. Not rebuilt: only a mixin names it.
 */
package net.minecraft.gametest.framework;

public class GameTestServer {
}
