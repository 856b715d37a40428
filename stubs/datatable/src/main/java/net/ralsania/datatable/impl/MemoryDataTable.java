// Stand-in for the maker's data-table library (not served by any registry): an in-memory table built from
// column definitions and rows of strings.
package net.ralsania.datatable.impl;

import java.util.List;

import net.ralsania.datatable.IColumnMetaData;
import net.ralsania.datatable.IDataColumn;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableMetaData;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/** A table held in memory. Each row holds one string per column; null or "" is a missing value. */
public final class MemoryDataTable implements IDataTable, IDataTableMetaData {

    /** The definition of one column. */
    public record Column(String name, @Nullable String label, String dataType, int length,
            @Nullable String displayFormat) implements IColumnMetaData {

        /** A string column without label, length or format. */
        public Column(String name) {
            this(name, null, "string", 0, null);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public @Nullable String getLabel() {
            return label;
        }

        @Override
        public String getDataType() {
            return dataType;
        }

        @Override
        public int getLength() {
            return length;
        }

        @Override
        public @Nullable String getDisplayFormat() {
            return displayFormat;
        }
    }

    private record Value(@Nullable String text) implements IDataValue {
        @Override
        public boolean isMissingOrInvalid() {
            return text == null || text.isEmpty();
        }

        @Override
        public @Nullable String getValueAsString() {
            return text;
        }
    }

    private final String name;
    private final @Nullable String label;
    private final List<Column> columns;
    private final List<@Nullable String[]> rows;

    /** Each row holds one value per column, in the order of the columns. */
    public MemoryDataTable(String name, @Nullable String label, List<Column> columns, List<@Nullable String[]> rows) {
        this.name = name;
        this.label = label;
        this.columns = List.copyOf(columns);
        this.rows = List.copyOf(rows);
    }

    @Override
    public long getRowCount() {
        return rows.size();
    }

    @Override
    public IDataTableMetaData getMetaData() {
        return this;
    }

    @Override
    public IDataColumn getColumn(int index) {
        java.util.Objects.checkIndex(index, columns.size());
        return row -> new Value(rows.get(Math.toIntExact(row))[index]);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable String getLabel() {
        return label;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IColumnMetaData getColumnMetaData(int index) {
        return columns.get(index);
    }
}
