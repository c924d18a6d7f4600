/*
 * Stand-in for the host's net.minecraft.nbt.ByteArrayTag: only the members the mod calls.
 */
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Gives the Arrays.toString form, such as [1, 2], where the host gives the SNBT form, such as
     * [B;1B,2B].
     */
    @Override public String getAsString() { return Arrays.toString(data); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag b && Arrays.equals(b.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
