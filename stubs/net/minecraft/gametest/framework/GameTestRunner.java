/*
 * Stand-in for the host's net.minecraft.gametest.framework.GameTestRunner: runs game tests in
 * batches. Not rebuilt: only a mixin names it.
 */
package net.minecraft.gametest.framework;

public class GameTestRunner {
}
