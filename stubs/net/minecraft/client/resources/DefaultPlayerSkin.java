/*
 * Stand-in for the host's net.minecraft.client.resources.DefaultPlayerSkin: only the members the mod calls.
 */
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
