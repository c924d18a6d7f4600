/*
 * Stand-in for the host's net.minecraftforge.fml.loading.FMLEnvironment: only the members the mod calls.
 */
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
