// Stand-in for Forge's LazyOptional: a capability value that may be absent.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<?> EMPTY = new LazyOptional<>(null);
    /**
     * The supplier runs on every isPresent and resolve here; Forge's LazyOptional runs it once and
     * caches the value.
     */
    private final Supplier<T> supplier;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    public boolean isPresent() {
        return supplier != null && supplier.get() != null;
    }

    public Optional<T> resolve() {
        return supplier == null ? Optional.empty() : Optional.ofNullable(supplier.get());
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    public void ifPresent(java.util.function.Consumer<? super T> consumer) {
        resolve().ifPresent(consumer);
    }

    public T orElse(T other) {
        return resolve().orElse(other);
    }
}
