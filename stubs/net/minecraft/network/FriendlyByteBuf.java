/*
 * Stand-in for the host's net.minecraft.network.FriendlyByteBuf: writes and reads packet fields over a netty ByteBuf.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a ByteBuf where the host class extends ByteBuf, so only the methods written here exist,
 * and each one forwards to source.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    protected final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeMedium(int value) { source.writeMedium(value); return this; }
    public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeFloat(float value) { source.writeFloat(value); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(double value) { source.writeDouble(value); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }
    public FriendlyByteBuf readBytes(byte[] into) { source.readBytes(into); return this; }

    /** Seven bits a byte, low bits first; the top bit says another byte follows. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // Past five bytes this throws DecoderException, and readVarLong does the same past
            // ten. The host throws a plain RuntimeException with the same message.
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        byte[] bytes = new byte[arrayLength(maxLength)];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray(int maxLength) {
        int[] values = new int[arrayLength(maxLength)];
        for (int i = 0; i < values.length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) source.writeLong(v);
        return this;
    }

    /** Reads into {@code into} when it has the right length, else into a new array. */
    public long[] readLongArray(long[] into, int maxLength) {
        int length = arrayLength(maxLength);
        long[] values = into != null && into.length == length ? into : new long[length];
        for (int i = 0; i < length; i++) values[i] = source.readLong();
        return values;
    }

    private int arrayLength(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new DecoderException("Array with size " + length + " is bigger than allowed " + maxLength);
        return length;
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes < 0 || bytes > maxLength * 3) throw new DecoderException("The received encoded string is longer than allowed (" + bytes + " > " + maxLength * 3 + ")");
        String text = source.toString(source.readerIndex(), bytes, StandardCharsets.UTF_8);
        source.skipBytes(bytes);
        if (text.length() > maxLength) throw new DecoderException("The received string is longer than allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { source.writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    /** A flag, then the tag in NBT's binary form; null goes as the flag alone. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        source.writeBoolean(tag != null);
        try {
            if (tag != null) NbtIo.write(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    /**
     * No size quota is applied here. The host's readNbt() caps a tag at 2097152 bytes.
     */
    public CompoundTag readNbt() {
        try {
            return source.readBoolean() ? NbtIo.read(new ByteBufInputStream(source)) : null;
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }
}
