/*
 * Stand-in for the host's net.minecraft.network.chat.ComponentSerialization: texts on the wire, as their JSON.
 */
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = new StreamCodec<>() {
        @Override public Component decode(RegistryFriendlyByteBuf buf) { return Component.Serializer.fromJson(buf.readUtf(), buf.registryAccess()); }
        // Sends the text as a JSON string, unlike Minecraft, which encodes it as NBT.
        @Override public void encode(RegistryFriendlyByteBuf buf, Component text) { buf.writeUtf(Component.Serializer.toJson(text, buf.registryAccess())); }
    };
}
