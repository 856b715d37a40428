// Stand-in for the maker's data-table library (not served by any registry): only the members this project calls.
package net.ralsania.datatable.impl.databuffer;

/** A growable buffer of whole numbers. */
public interface IDataBufferNumeric {

    int size();

    long getValueAsLong(int index);

    /** Reserves room for the given number of values. */
    void setExpectedSize(int size);

    void addValue(long value);

    void setLongValue(int index, long value);
}
