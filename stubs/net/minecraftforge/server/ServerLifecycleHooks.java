/*
 * Stand-in for the host's net.minecraftforge.server.ServerLifecycleHooks: only the members the mod calls.
 */
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
