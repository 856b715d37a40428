// Stand-in for the maker's data-table library (not served by any registry): only the members this project calls.
package net.ralsania.datatable;

import org.jspecify.annotations.Nullable;

/** The metadata of one column. */
public interface IColumnMetaData {

    String getName();

    @Nullable String getLabel();

    /** The data type, e.g. {@code "string"} or {@code "integer"}. */
    String getDataType();

    /** The length, 0 when not known. */
    int getLength();

    @Nullable String getDisplayFormat();
}
