/*
 * Stand-in for the host's net.minecraftforge.api.distmarker.Dist: only the members the mod calls.
 */
package net.minecraftforge.api.distmarker;

public class Dist {
}
