/*
 * Stand-in for the host's net.minecraftforge.forgespi.language.IModInfo: only the members the mod calls.
 */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();
    String getVersion();
}
