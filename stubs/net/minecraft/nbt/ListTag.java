/*
 * Stand-in for the host's net.minecraft.nbt.ListTag: an ordered list of tags, only the members the mod calls.
 */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    /**
     * Takes a tag of any type. The host refuses a tag whose type differs from the list's elements,
     * throwing UnsupportedOperationException.
     */
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public String getString(int i) { return i >= 0 && i < size() && get(i) instanceof ValueTag v && v.id == TAG_STRING ? (String) v.value : ""; }
    public int getInt(int i) { return i >= 0 && i < size() && get(i) instanceof ValueTag v && v.id == TAG_INT ? v.number().intValue() : 0; }
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof ValueTag v && v.id == TAG_FLOAT ? v.number().floatValue() : 0F; }
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof ValueTag v && v.id == TAG_DOUBLE ? v.number().doubleValue() : 0D; }
    public byte getElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }
    @Override public byte getId() { return TAG_LIST; }
    @Override public ListTag copy() { ListTag c = new ListTag(); for (Tag t : list) c.add(t.copy()); return c; }
    @Override public String getAsString() { return list.toString(); }
}
