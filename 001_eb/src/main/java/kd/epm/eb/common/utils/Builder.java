package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds an object through its setters: {@code Builder.of(Foo::new).with(Foo::setA, a).build()}
 * makes a new instance and applies the setters in the order given.
 */
public class Builder<T> {

    private final Supplier<T> instantiator;
    /**
     * Setters are stored, not applied. Each build() makes a fresh instance and replays them in the
     * order with() was called, so a later with() on the same setter wins.
     */
    private final List<Consumer<T>> modifiers = new ArrayList<>(8);

    private Builder(Supplier<T> instantiator) {
        this.instantiator = instantiator;
    }

    public static <T> Builder<T> of(Supplier<T> instantiator) {
        return new Builder<>(instantiator);
    }

    public <P> Builder<T> with(BiConsumer<T, P> setter, P value) {
        // The value is captured when with() is called; a mutable value ends up shared by every
        // instance built.
        modifiers.add(instance -> setter.accept(instance, value));
        return this;
    }

    public T build() {
        T instance = instantiator.get();
        for (Consumer<T> modifier : modifiers) {
            modifier.accept(instance);
        }
        return instance;
    }
}
