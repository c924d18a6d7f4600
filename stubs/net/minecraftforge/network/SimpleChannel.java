/*
 * Stand-in for the host's net.minecraftforge.network.SimpleChannel: only the members the mod calls.
 * It keeps each message class's id, encoder, decoder and handler; a sent message is encoded with its
 * id into a buffer, read back by that id, decoded, and handed to its handler on the receiving side,
 * which is this same game in the stand-in; a message to the server is from its client's player.
 */
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, CustomPayloadEvent.Context> handler) {}

    private final ResourceLocation name;
    private final int version;
    private final Channel.VersionTest clientAccepts;
    private final Channel.VersionTest serverAccepts;
    private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();

    SimpleChannel(ResourceLocation name, int version, Channel.VersionTest clientAccepts, Channel.VersionTest serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    /** Whether a side's remote, in the given state, may join this channel. */
    public boolean accepts(boolean onClient, Channel.VersionStatus status, int remoteVersion) {
        return (onClient ? clientAccepts : serverAccepts).accepts(status, remoteVersion);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return new MessageBuilder<>(type, id, null); }
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(type, id, direction); }

    /** The other side runs this same channel in the stand-in. */
    public boolean isRemotePresent(Connection connection) { return true; }

    @SuppressWarnings("unchecked")
    public void send(Object message, PacketDistributor.PacketTarget target) {
        Message<Object> out = (Message<Object>) byClass.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("No message " + message.getClass().getName() + " on " + name);
        if (out.direction() != null && out.direction() != target.direction()) {
            throw new IllegalArgumentException(message.getClass().getName() + " goes " + out.direction() + " only");
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(out.id());
        out.encoder().accept(message, buf);
        Message<Object> in = (Message<Object>) byId.get(buf.readVarInt());
        Object received = in.decoder().apply(buf);
        boolean toServer = target.direction() == NetworkDirection.PLAY_TO_SERVER;
        in.handler().accept(received, new CustomPayloadEvent.Context(toServer, toServer ? sender() : null));
    }

    /** A message to the server comes from this game's own client player: the server's player of the same profile, if it joined. */
    private static ServerPlayer sender() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        LocalPlayer player = Minecraft.getInstance().player;
        return server == null || player == null ? null : server.getPlayerList().getPlayer(player.getUUID());
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> handler;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) {
            encoder = value;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) {
            decoder = value;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, CustomPayloadEvent.Context> value) {
            handler = value;
            return this;
        }

        public void add() {
            Message<M> message = new Message<>(id, direction, encoder, decoder, handler);
            if (byId.putIfAbsent(id, message) != null) throw new IllegalStateException("Message id " + id + " is taken on " + name);
            byClass.put(type, message);
        }
    }
}
