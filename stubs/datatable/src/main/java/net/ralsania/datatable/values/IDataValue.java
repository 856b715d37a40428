// Stand-in for the maker's data-table library (not served by any registry): only the members this project calls.
package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/** One cell value. */
public interface IDataValue {

    /** True when the cell holds no valid value. */
    boolean isMissingOrInvalid();

    @Nullable String getValueAsString();
}
