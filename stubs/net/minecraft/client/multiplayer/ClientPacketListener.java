/*
 * Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener: only the members the mod calls.
 */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The client's end of the connection: sent packets go out on it. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    /** The feature flags the server turned on; the stand-in's server turns on none. */
    public Object enabledFeatures() { return Set.of(); }
    public void send(Packet<?> packet) { connection.send(packet); }
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) if (info.getProfile().getName().equals(name)) return info;
        return null;
    }
    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }
}
