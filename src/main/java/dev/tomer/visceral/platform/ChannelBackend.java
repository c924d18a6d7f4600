/*
 * Declares the messaging calls that are the same on every loader. register binds a message class
 * to a numeric id with its encoder, decoder and handler, and the direction may be null. After
 * that, instances of the class can be sent to the server or to one player.
 */
package dev.tomer.visceral.platform;

import dev.tomer.visceral.platform.net.NetworkDirection;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** The seam where Visceral's network messages touch a loader's channel API. */
public interface ChannelBackend {
  <M> void register(int id, Class<M> messageClass, @Nullable NetworkDirection direction,
                    java.util.function.BiConsumer<M, FriendlyByteBuf> encode,
                    Function<FriendlyByteBuf, M> decode,
                    java.util.function.BiConsumer<M, Supplier<NetworkEvent.Context>> handle);

  void sendToServer(Object message);

  void sendTo(ServerPlayer player, Object message);

  boolean isRemotePresent(Connection connection);
}
