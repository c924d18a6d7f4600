/*
 * Stand-in for the host's net.minecraft.network.codec.StreamCodec: writes a value to a buffer and reads it back.
 */
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
