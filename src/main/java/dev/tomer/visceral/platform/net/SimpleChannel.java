/*
 * Registers message types with a platform channel backend and sends messages through it. Each
 * registration goes through a MessageBuilder, whose add() records the id and encoder in the coders
 * map and then passes id, type, direction and the three callbacks to the backend. encodeMessage
 * looks in that map by the message's runtime class, so a type can be encoded only after its add()
 * has run. Sending and presence checks go straight to the backend.
 */
package dev.tomer.visceral.platform.net;

import dev.tomer.visceral.platform.ChannelBackend;
import dev.tomer.visceral.platform.Platform;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Message channel with a builder-style registration surface
 * ({@link #messageBuilder}, {@code encoder}/{@code decoder}/{@code
 * consumerNetworkThread}) plus {@link #sendTo}, {@link #sendToServer},
 * {@link #encodeMessage} and {@link #isRemotePresent}. Transport is delegated
 * to the {@link ChannelBackend} obtained from {@link Platform#services()}.
 */
public final class SimpleChannel {

    /**
     * The constructor fetches this once from the channel name and version, and all sending,
     * presence checks and registrations go through it.
     */
    private final ChannelBackend backend;
    /** Per-message-class discriminator and encoder, used by {@link #encodeMessage}. */
    private final Map<Class<?>, Object[]> coders = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.backend = Platform.services().channel(name, version);
    }

    /**
     * Return a builder keyed on the message type and discriminator. Call
     * {@link MessageBuilder#add()} to finalize the registration.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        // The null direction is passed to the backend unchanged when add() runs.
        return new MessageBuilder<>(type, id, null);
    }

    /**
     * Same as {@link #messageBuilder(Class, int)}, but the direction is also
     * provided.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public void sendToServer(Object message) {
        backend.sendToServer(message);
    }

    public void sendTo(ServerPlayer player, Object message) {
        backend.sendTo(player, message);
    }

    /**
     * Encode a message into the buffer, preceded by its discriminator byte.
     */
    public void encodeMessage(Object message, FriendlyByteBuf buf) {
        // The lookup uses the exact runtime class, so an instance of a subclass of a registered
        // type is not found and ends in the exception below.
        Object[] coder = coders.get(message.getClass());
        if (coder == null) {
            throw new IllegalArgumentException("Visceral: no packet registered for " + message.getClass().getName());
        }
        // Slot 0 holds the boxed id and slot 1 the encoder, in the layout written by
        // MessageBuilder.add.
        int id = (Integer) coder[0];
        @SuppressWarnings("unchecked")
        BiConsumer<Object, FriendlyByteBuf> encoder = (BiConsumer<Object, FriendlyByteBuf>) coder[1];
        // writeByte keeps only the low 8 bits, so ids must stay within one byte; for example, id
        // 256 is written exactly like id 0.
        buf.writeByte(id);
        encoder.accept(message, buf);
    }

    public boolean isRemotePresent(Connection connection) {
        return backend.isRemotePresent(connection);
    }

    /**
     * Fluent builder for a single message registration. Each setter returns
     * the builder for chaining.
     */
    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        @Nullable private final NetworkDirection direction;
        /**
         * The encoder, decoder and handler all start null and must each be set before add(), which
         * throws a NullPointerException for any that is still missing.
         */
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(Class<M> type, int id, @Nullable NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * The handler receives the decoded message and a supplier of that packet's
         * NetworkEvent.Context.
         */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        /** Finalize and register the message. */
        public void add() {
            // The map is keyed by class, so calling add() again for the same type replaces its
            // earlier id and encoder entry.
            coders.put(type, new Object[] { id, Objects.requireNonNull(encoder) });
            backend.register(
                    id, type, direction,
                    Objects.requireNonNull(encoder),
                    Objects.requireNonNull(decoder),
                    Objects.requireNonNull(handler));
        }
    }
}
