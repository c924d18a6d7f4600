/*
 * Stand-in for the host's net.minecraftforge.network.Channel: only the members the mod calls. A
 * version test answers whether a remote side's channel, present with a version, missing or a
 * vanilla game's, may connect.
 */
package net.minecraftforge.network;

public class Channel {
    public enum VersionStatus { PRESENT, MISSING, VANILLA }

    @FunctionalInterface
    public interface VersionTest {
        VersionTest ACCEPT_MISSING = (status, version) -> status == VersionStatus.MISSING;
        VersionTest ACCEPT_VANILLA = (status, version) -> status == VersionStatus.VANILLA;

        boolean accepts(VersionStatus status, int version);

        static VersionTest exact(int expected) { return (status, version) -> status == VersionStatus.PRESENT && version == expected; }

        default VersionTest or(VersionTest other) { return (status, version) -> accepts(status, version) || other.accepts(status, version); }
    }
}
