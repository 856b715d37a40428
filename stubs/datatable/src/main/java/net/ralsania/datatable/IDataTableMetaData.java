// Stand-in for the maker's data-table library (not served by any registry): only the members this project calls.
package net.ralsania.datatable;

import org.jspecify.annotations.Nullable;

/** The name, label and column metadata of a table. */
public interface IDataTableMetaData {

    String getName();

    @Nullable String getLabel();

    int getColumnCount();

    /** The index of the named column, or -1 when the table has no such column. */
    int getColumnIndex(String name);

    IColumnMetaData getColumnMetaData(int index);
}
