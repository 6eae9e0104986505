// Stand-in for Minecraft's NonNullList: a fixed-size list with a default element.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;

public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) { this.items = items; }

    /** withSize */
    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        Object[] a = new Object[size];
        // A null fill is accepted here, unlike Minecraft, which rejects it.
        Arrays.fill(a, fill);
        return new NonNullList<>(a);
    }

    @Override @SuppressWarnings("unchecked") public E get(int i) { return (E) items[i]; }
    @Override @SuppressWarnings("unchecked") public E set(int i, E e) { E old = (E) items[i]; items[i] = java.util.Objects.requireNonNull(e); return old; }
    @Override public int size() { return items.length; }
}
