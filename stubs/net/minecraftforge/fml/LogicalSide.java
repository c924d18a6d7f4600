/*
 * Stand-in for the host's net.minecraftforge.fml.LogicalSide: the logical side of a thread.
 */
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }
    public boolean isServer() { return this == SERVER; }
}
