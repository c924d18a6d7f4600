/*
 * Stand-in for the host's net.minecraftforge.common.capabilities.ForgeCapabilities: only the members the mod calls.
 */
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
