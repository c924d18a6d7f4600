/*
 * Stand-in for the host's net.minecraft.core.NonNullList: a list that holds no nulls, only the members the mod calls.
 */
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E fallback;

    private NonNullList(List<E> list, E fallback) { this.list = list; this.fallback = fallback; }
    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }
    public static <E> NonNullList<E> withSize(int size, E fallback) {
        Object[] a = new Object[size];
        Arrays.fill(a, Objects.requireNonNull(fallback));
        @SuppressWarnings("unchecked") List<E> l = (List<E>) Arrays.asList(a);
        return new NonNullList<>(l, fallback);
    }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
    @Override public void add(int i, E e) { list.add(i, Objects.requireNonNull(e)); }
    @Override public E remove(int i) { return list.remove(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { if (fallback == null) list.clear(); else for (int i = 0; i < size(); i++) set(i, fallback); }
}
