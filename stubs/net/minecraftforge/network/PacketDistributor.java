/*
 * Stand-in for the host's net.minecraftforge.network.PacketDistributor: only the members the mod
 * calls. A target names the way a message goes and, for a player target, the player.
 */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) { this.direction = direction; }

    public PacketTarget noArg() { return new PacketTarget(direction, null); }
    public PacketTarget with(T target) { return new PacketTarget(direction, target); }

    public record PacketTarget(NetworkDirection direction, Object target) {}
}
