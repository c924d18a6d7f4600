/*
 * Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSystemChatPacket: a chat
 * line, or with {@code overlay} an action-bar line, from the server.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
}
