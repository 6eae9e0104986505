// Stand-in for Minecraft's Holder: a registry value with its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** value */ T m_203334_();
    default T value() { return m_203334_(); }
    /** is(key) */ boolean m_203565_(ResourceKey<T> key);
    /** unwrapKey */ default java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.empty(); }

    /** A holder taken from a registry as it is built. */
    final class Reference<T> implements Holder<T> {
        private final T value;
        public Reference(T value) { this.value = value; }
        public T get() { return value; }
        @Override public T m_203334_() { return value; }
        @Override public boolean m_203565_(ResourceKey<T> key) { return false; }
    }

    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Holder<>() {
            @Override public T m_203334_() { return value; }
            @Override public boolean m_203565_(ResourceKey<T> k) { return key.equals(k); }
            @Override public java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.of(key); }
        };
    }
}
