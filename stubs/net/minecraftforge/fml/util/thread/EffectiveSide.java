/*
 * Stand-in for the host's net.minecraftforge.fml.util.thread.EffectiveSide: only the members the mod calls.
 */
package net.minecraftforge.fml.util.thread;

public class EffectiveSide {
}
