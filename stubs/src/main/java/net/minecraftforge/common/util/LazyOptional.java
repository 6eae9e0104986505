// Stand-in for Forge's LazyOptional: only what this mod calls.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T value;
    private boolean valid = true;

    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return supplier == null ? empty() : new LazyOptional<>(supplier); }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    private T get() {
        if (!valid || supplier == null) return null;
        // A supplier that returns null just reads as absent and is asked again on the next call,
        // while Forge's throws instead.
        if (value == null) value = supplier.get();
        return value;
    }

    public boolean isPresent() { return get() != null; }

    public void ifPresent(Consumer<? super T> consumer) { T v = get(); if (v != null) consumer.accept(v); }

    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        T v = get();
        if (v == null) return empty();
        U mapped = mapper.apply(v);
        return mapped == null ? empty() : of(() -> mapped);
    }

    public Optional<T> resolve() { return Optional.ofNullable(get()); }

    public T orElse(T other) { T v = get(); return v != null ? v : other; }
}
