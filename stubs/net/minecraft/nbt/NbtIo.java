/*
 * Stand-in for the host's net.minecraft.nbt.NbtIo: compounds in the named binary tag format, only the members the
 * mod and the stand-in's byte buffers call.
 */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NbtIo {
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        payload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) payload(id, in);
    }

    private static void payload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (String key : c.getAllKeys()) { Tag t = c.get(key); out.writeByte(t.getId()); out.writeUTF(key); payload(t, out); }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (Tag t : l) payload(t, out);
        } else if (tag instanceof ByteArrayTag b) {
            out.writeInt(b.getAsByteArray().length);
            out.write(b.getAsByteArray());
        } else {
            ValueTag v = (ValueTag) tag;
            switch (v.id) {
                case Tag.TAG_BYTE -> out.writeByte(v.number().byteValue());
                case Tag.TAG_SHORT -> out.writeShort(v.number().shortValue());
                case Tag.TAG_INT -> out.writeInt(v.number().intValue());
                case Tag.TAG_LONG -> out.writeLong(v.number().longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(v.number().floatValue());
                case Tag.TAG_DOUBLE -> out.writeDouble(v.number().doubleValue());
                case Tag.TAG_STRING -> out.writeUTF((String) v.value);
                case Tag.TAG_INT_ARRAY -> { int[] a = (int[]) v.value; out.writeInt(a.length); for (int i : a) out.writeInt(i); }
                default -> { long[] a = (long[]) v.value; out.writeInt(a.length); for (long l : a) out.writeLong(l); }
            }
        }
    }

    /**
     * Nesting depth has no limit here, so deep input recurses until the stack runs out. The host's
     * reader stops past 512 levels even when it reads with no size cap.
     */
    private static Tag payload(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) { String key = in.readUTF(); c.put(key, payload(t, in)); }
                return c;
            }
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                ListTag l = new ListTag();
                for (int i = in.readInt(); i > 0; i--) l.add(payload(type, in));
                return l;
            }
            case Tag.TAG_BYTE_ARRAY -> { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_BYTE -> { return new ValueTag(id, in.readByte()); }
            case Tag.TAG_SHORT -> { return new ValueTag(id, in.readShort()); }
            case Tag.TAG_INT -> { return new ValueTag(id, in.readInt()); }
            case Tag.TAG_LONG -> { return new ValueTag(id, in.readLong()); }
            case Tag.TAG_FLOAT -> { return new ValueTag(id, in.readFloat()); }
            case Tag.TAG_DOUBLE -> { return new ValueTag(id, in.readDouble()); }
            case Tag.TAG_STRING -> { return new ValueTag(id, in.readUTF()); }
            case Tag.TAG_INT_ARRAY -> { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new ValueTag(id, a); }
            case Tag.TAG_LONG_ARRAY -> { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new ValueTag(id, a); }
            default -> throw new IOException("Invalid tag id " + id);
        }
    }
}
