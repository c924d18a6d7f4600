/*
 * Stand-in for the host's net.minecraftforge.client.extensions.common.IClientItemExtensions: only the members the mod calls.
 */
package net.minecraftforge.client.extensions.common;

public class IClientItemExtensions {
}
