/*
 * Stand-in for the host's net.minecraft.client.Screenshot: only the members the mod calls.
 */
package net.minecraft.client;

public class Screenshot {
}
