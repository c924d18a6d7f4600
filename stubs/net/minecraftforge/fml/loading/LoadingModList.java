/*
 * Stand-in for the host's net.minecraftforge.fml.loading.LoadingModList: only the members the mod calls.
 */
package net.minecraftforge.fml.loading;

public class LoadingModList {
}
