/*
 * Stand-in for the host's net.minecraft.SharedConstants: only the members the mod calls. The stand-in plays the data version of the host's 1.21 release.
 */
package net.minecraft;

public class SharedConstants {
    private static final Version CURRENT = new Version(new DataVersion(3953));

    public static Version getCurrentVersion() { return CURRENT; }

    public record Version(DataVersion getDataVersion) {}
    public record DataVersion(int getVersion) {}
}
