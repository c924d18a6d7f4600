/*
 * Stand-in for the host's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo: only the members the mod calls.
 */
package net.minecraftforge.fml.loading.moddiscovery;

public class ModFileInfo {
}
