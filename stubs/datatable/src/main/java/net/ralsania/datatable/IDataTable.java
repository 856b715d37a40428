// Stand-in for the maker's data-table library (not served by any registry): only the members this project calls.
package net.ralsania.datatable;

/** A table of rows and typed columns. */
public interface IDataTable {

    long getRowCount();

    IDataTableMetaData getMetaData();

    IDataColumn getColumn(int index);
}
