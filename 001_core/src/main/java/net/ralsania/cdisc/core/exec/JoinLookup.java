package net.ralsania.cdisc.core.exec;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * A dataset joined to the primary table: gives a column's value for a row of the primary table.
 */
public interface JoinLookup {

    /** The name of the joined dataset. */
    String getDatasetName();

    /** The joined value of {@code column} for {@code row} of {@code primary}; null when none. */
    @Nullable String lookup(IDataTable primary, long row, String column);
}
