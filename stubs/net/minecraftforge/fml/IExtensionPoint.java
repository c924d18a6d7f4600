/*
 * Stand-in for the host's net.minecraftforge.fml.IExtensionPoint: only the members the mod calls.
 */
package net.minecraftforge.fml;

public class IExtensionPoint {
}
