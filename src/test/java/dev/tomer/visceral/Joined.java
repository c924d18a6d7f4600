package dev.tomer.visceral;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** A player joined to the started mod's server over a stand-in connection, and the chat lines it was sent. */
public final class Joined {
    private Joined() {}

    public static ServerPlayer player(String name) {
        ServerLevel level = Started.level();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), name));
        level.getServer().getPlayerList().placeNewPlayer(new Connection(), player);
        return player;
    }

    /** Makes this game's client that of the player (null: no client player), so what it sends the server comes from him. */
    public static void asClient(ServerPlayer player) {
        Minecraft.getInstance().player = player == null ? null : new LocalPlayer(
                new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)),
                player.getGameProfile(), new ClientPacketListener(new Connection()));
    }

    /** The chat lines (a translated line by its key) sent to the player since the last call. */
    public static List<String> lines(ServerPlayer player) {
        EmbeddedChannel channel = (EmbeddedChannel) player.connection.getConnection().channel();
        List<String> out = new ArrayList<>();
        for (Object sent; (sent = channel.readOutbound()) != null; ) {
            if (sent instanceof ClientboundSystemChatPacket chat) out.add(chat.content().getContents() instanceof TranslatableContents t ? t.getKey() : chat.content().getString());
        }
        return out;
    }
}
