package net.ralsania.cdisc.core.exec;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Looks up another dataset by name, e.g. {@code "DM"}; null when there is none.
 */
@FunctionalInterface
public interface DatasetResolver {
    @Nullable IDataTable resolve(String name);
}
