/*
 * Part of the host stand-in for net.minecraft.nbt: the number, string and int/long array tags, which the mod
 * reaches only through CompoundTag, ListTag and NbtUtils, held as one class keyed by the tag's id.
 */
package net.minecraft.nbt;

import java.util.Objects;

final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) { this.id = id; this.value = value; }
    @Override public byte getId() { return id; }
    @Override public Tag copy() { return new ValueTag(id, value instanceof int[] a ? a.clone() : value instanceof long[] a ? a.clone() : value); }
    @Override public String getAsString() { return value instanceof int[] a ? java.util.Arrays.toString(a) : value instanceof long[] a ? java.util.Arrays.toString(a) : String.valueOf(value); }
    Number number() { return value instanceof Number n ? n : 0; }
    @Override public boolean equals(Object o) { return o instanceof ValueTag v && v.id == id && Objects.deepEquals(v.value, value); }
    @Override public int hashCode() { return id * 31 + (value instanceof int[] a ? java.util.Arrays.hashCode(a) : value instanceof long[] a ? java.util.Arrays.hashCode(a) : Objects.hashCode(value)); }
    @Override public String toString() { return getAsString(); }
}
