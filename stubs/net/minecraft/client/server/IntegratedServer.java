/*
 * Stand-in for the host's net.minecraft.client.server.IntegratedServer: only the members the mod calls.
 */
package net.minecraft.client.server;

public class IntegratedServer {
}
