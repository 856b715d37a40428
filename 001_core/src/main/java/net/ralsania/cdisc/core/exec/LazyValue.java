package net.ralsania.cdisc.core.exec;

/**
 * A variable value computed only when first read.
 */
@FunctionalInterface
public interface LazyValue<T> {
    T get();
}
