/*
 * Stand-in for the host's net.minecraftforge.network.ChannelBuilder: only the members the mod calls.
 */
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;

/**
 * Collects a channel's name, protocol version and client and server version tests, then passes all
 * four to a new SimpleChannel.
 */
public class ChannelBuilder {
    private final ResourceLocation name;
    private int version;
    private Channel.VersionTest clientAccepts;
    private Channel.VersionTest serverAccepts;

    private ChannelBuilder(ResourceLocation name) { this.name = name; }

    public static ChannelBuilder named(ResourceLocation name) { return new ChannelBuilder(name); }

    public ChannelBuilder networkProtocolVersion(int value) {
        version = value;
        return this;
    }

    public ChannelBuilder clientAcceptedVersions(Channel.VersionTest test) {
        clientAccepts = test;
        return this;
    }

    public ChannelBuilder serverAcceptedVersions(Channel.VersionTest test) {
        serverAccepts = test;
        return this;
    }

    public SimpleChannel simpleChannel() { return new SimpleChannel(name, version, clientAccepts, serverAccepts); }
}
