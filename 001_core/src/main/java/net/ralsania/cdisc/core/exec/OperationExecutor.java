package net.ralsania.cdisc.core.exec;

import java.util.Set;

import net.ralsania.cdisc.core.model.OperationType;
import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for rule operations. Operations themselves are not executed here.
 */
public final class OperationExecutor {

    private static final Set<OperationType> LIBRARY_DEPENDENT = Set.of(
            OperationType.EXPECTED_VARIABLES, OperationType.REQUIRED_VARIABLES, OperationType.GET_CODELIST_ATTRIBUTES);

    private static final Set<OperationType> DICTIONARY_DEPENDENT = Set.of(
            OperationType.VALID_MEDDRA_CODE_REFERENCES, OperationType.VALID_WHODRUG_REFERENCES);

    private OperationExecutor() {}

    /** True for an operation that reads the standard's library metadata. */
    public static boolean isLibraryDependent(@Nullable OperationType type) {
        return type != null && LIBRARY_DEPENDENT.contains(type);
    }

    /** True for an operation that reads Define-XML metadata. */
    public static boolean isDefineDependent(@Nullable OperationType type) {
        return type == OperationType.DEFINE_VARIABLE_METADATA;
    }

    /** True for an operation that checks against an external dictionary. */
    public static boolean isDictionaryDependent(@Nullable OperationType type) {
        return type != null && DICTIONARY_DEPENDENT.contains(type);
    }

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
