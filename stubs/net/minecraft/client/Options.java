/*
 * Stand-in for the host's net.minecraft.client.Options: only the members the mod calls.
 */
package net.minecraft.client;

public class Options {
}
