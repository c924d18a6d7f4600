/*
 * Adapts the platform ChannelBackend to a Forge SimpleChannel. The constructor fixes the version
 * handshake, and register() turns each platform message description into a Forge message builder.
 * The send methods route messages through PacketDistributor targets. Received messages reach the
 * platform handler through the Context record. It wraps Forge's CustomPayloadEvent.Context, so
 * handlers only ever see the platform NetworkEvent.Context.
 */
package dev.tomer.visceral.forge;

import dev.tomer.visceral.platform.ChannelBackend;
import dev.tomer.visceral.platform.net.NetworkDirection;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

/**
 * Channel backend on top of a Forge {@link SimpleChannel}. The protocol string's hash is
 * the channel version; clients also accept a missing or vanilla remote.
 */
final class ForgeChannel implements ChannelBackend {

    private final SimpleChannel channel;

    ForgeChannel(ResourceLocation name, String protocol) {
        // Both sides derive the same int from the same protocol string. Different strings can,
        // rarely, share a hash code and so pass as the same version.
        int version = protocol.hashCode();
        // The client accepts an exact version match, a server without this channel, or a vanilla
        // server. The server accepts only an exact match.
        this.channel = ChannelBuilder.named(name)
                .networkProtocolVersion(version)
                .clientAcceptedVersions(Channel.VersionTest.exact(version)
                        .or(Channel.VersionTest.ACCEPT_MISSING)
                        .or(Channel.VersionTest.ACCEPT_VANILLA))
                .serverAcceptedVersions(Channel.VersionTest.exact(version))
                .simpleChannel();
    }

    @Override
    public <M> void register(int id, Class<M> messageClass,
                             @Nullable NetworkDirection direction,
                             BiConsumer<M, FriendlyByteBuf> encoder,
                             Function<FriendlyByteBuf, M> decoder,
                             BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // With no direction, the message is registered without one, and the given encoder and
        // decoder are passed straight through.
        if (direction == null) {
            channel.messageBuilder(messageClass, id)
                    .encoder(encoder)
                    .decoder(decoder)
                    .consumerNetworkThread((m, c) -> {
                        // A new wrapper is made for each received message. The supplier then
                        // returns that same instance on every call.
                        Context context = new Context(c);
                        handler.accept(m, () -> context);
                    })
                    .add();
        } else {
            // Any direction other than PLAY_TO_CLIENT is mapped to Forge's PLAY_TO_SERVER.
            channel.messageBuilder(messageClass, id,
                            direction == NetworkDirection.PLAY_TO_CLIENT
                                    ? net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT
                                    : net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER)
                    .encoder((m, buf) -> encoder.accept(m, buf))
                    .decoder(buf -> decoder.apply(buf))
                    .consumerNetworkThread((m, c) -> {
                        Context context = new Context(c);
                        handler.accept(m, () -> context);
                    })
                    .add();
        }
    }

    @Override
    public void sendToServer(Object message) {
        channel.send(message, PacketDistributor.SERVER.noArg());
    }

    @Override
    public void sendTo(ServerPlayer player, Object message) {
        channel.send(message, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public boolean isRemotePresent(Connection connection) {
        // Because clients accept a missing remote channel, callers can check this before sending.
        return channel.isRemotePresent(connection);
    }

    /**
     * Each method forwards directly to the wrapped Forge context.
     */
    private record Context(CustomPayloadEvent.Context forge) implements NetworkEvent.Context {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            return forge.enqueueWork(runnable);
        }

        @Override
        public @Nullable ServerPlayer getSender() {
            return forge.getSender();
        }

        @Override
        public void setPacketHandled(boolean handled) {
            forge.setPacketHandled(handled);
        }

        @Override
        public NetworkDirection getDirection() {
            // A packet handled on the server side was sent by the client, so it reports
            // PLAY_TO_SERVER.
            return forge.isServerSide() ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT;
        }
    }
}
