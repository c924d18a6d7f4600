/*
 * Stand-in for the host's net.minecraftforge.fml.ModList: only the members the mod calls.
 */
package net.minecraftforge.fml;

public class ModList {
}
