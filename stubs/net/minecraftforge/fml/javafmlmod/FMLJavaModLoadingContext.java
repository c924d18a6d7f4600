/*
 * Stand-in for the host's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: only the members the mod calls.
 */
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
