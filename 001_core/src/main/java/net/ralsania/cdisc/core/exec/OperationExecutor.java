package net.ralsania.cdisc.core.exec;

import net.ralsania.datatable.IDataTable;

/**
 * Helpers for rule operations. Operations themselves are not executed here.
 */
public final class OperationExecutor {

    private OperationExecutor() {}

    /**
     * The domain prefix of a table: the DOMAIN column's value in the first row when there is one,
     * else the first two characters of the table's name.
     */
    public static String domainPrefix(IDataTable table) {
        int idx = table.getMetaData().getColumnIndex("DOMAIN");
        if (idx >= 0 && table.getRowCount() > 0) {
            var value = table.getColumn(idx).getDataValue(0);
            if (!value.isMissingOrInvalid()) {
                return value.getValueAsString();
            }
        }
        var name = table.getMetaData().getName();
        return name.length() <= 2 ? name : name.substring(0, 2);
    }
}
