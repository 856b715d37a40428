// Stand-in for the maker's data-table library (not served by any registry): only the members this project calls.
package net.ralsania.datatable;

import net.ralsania.datatable.values.IDataValue;

/** The values of one column. */
public interface IDataColumn {

    IDataValue getDataValue(long row);
}
