/*
 * Stand-in for the host's net.minecraft.nbt.CompoundTag: tags by name, only the members the mod calls. A missing
 * key or one of another type reads as zero, false, "" or empty, as in the host.
 */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order, so getAllKeys and NbtIo.write follow the order of the puts. The
     * host keeps its tags in a HashMap, so its key order is hash order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public Tag get(String key) { return tags.get(key); }
    public void remove(String key) { tags.remove(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    public byte getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    private void value(String key, byte id, Object v) { tags.put(key, new ValueTag(id, v)); }
    private Number number(String key) { return tags.get(key) instanceof ValueTag v && v.id >= TAG_BYTE && v.id <= TAG_DOUBLE ? v.number() : 0; }
    private Object array(String key, byte id) { return tags.get(key) instanceof ValueTag v && v.id == id ? v.value : null; }

    public void putByte(String key, byte v) { value(key, TAG_BYTE, v); }
    public void putShort(String key, short v) { value(key, TAG_SHORT, v); }
    public void putInt(String key, int v) { value(key, TAG_INT, v); }
    public void putLong(String key, long v) { value(key, TAG_LONG, v); }
    public void putFloat(String key, float v) { value(key, TAG_FLOAT, v); }
    public void putDouble(String key, double v) { value(key, TAG_DOUBLE, v); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { value(key, TAG_STRING, v); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { value(key, TAG_INT_ARRAY, v); }
    public void putLongArray(String key, long[] v) { value(key, TAG_LONG_ARRAY, v); }
    public void putUUID(String key, UUID id) { tags.put(key, NbtUtils.createUUID(id)); }

    public byte getByte(String key) { return number(key).byteValue(); }
    public short getShort(String key) { return number(key).shortValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof ValueTag v && v.id == TAG_STRING ? (String) v.value : ""; }
    public byte[] getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag b ? b.getAsByteArray() : new byte[0]; }
    public int[] getIntArray(String key) { Object a = array(key, TAG_INT_ARRAY); return a == null ? new int[0] : (int[]) a; }
    public long[] getLongArray(String key) { Object a = array(key, TAG_LONG_ARRAY); return a == null ? new long[0] : (long[]) a; }
    public boolean hasUUID(String key) { return getIntArray(key).length == 4; }
    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet())
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), e.getValue().copy());
        return this;
    }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() { CompoundTag c = new CompoundTag(); tags.forEach((k, v) -> c.tags.put(k, v.copy())); return c; }
    /**
     * Gives Map.toString, such as {a=1}, where the host gives SNBT, such as {a:1}.
     */
    @Override public String getAsString() { return tags.toString(); }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
