/*
 * Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl: the server's
 * end of a player's connection while in game.
 */
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements PacketListener {
    public ServerPlayer player;
    private int aboveGroundTickCount;
    private int aboveGroundVehicleTickCount;
    private int awaitingTeleport;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    /** Moves the player; a rotation named in {@code relative} is added to the current one. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        player.teleportTo(x, y, z);
        player.setYRot(relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() + yRot : yRot);
        player.setXRot(relative.contains(RelativeMovement.X_ROT) ? player.getXRot() + xRot : xRot);
        awaitingTeleport++;
    }
}
