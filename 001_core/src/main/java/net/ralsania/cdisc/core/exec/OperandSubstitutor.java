package net.ralsania.cdisc.core.exec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Placeholder operands: a {@code ${NAME}} in an operand name stands for the value of column NAME
 * in the row being evaluated.
 */
final class OperandSubstitutor {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    private OperandSubstitutor() {}

    /** True when the text holds a {@code ${NAME}} placeholder. */
    static boolean hasPlaceholder(@Nullable String text) {
        return text != null && PLACEHOLDER.matcher(text).find();
    }

    /** Replaces each {@code ${NAME}} by the row's value of column NAME ("" when missing or absent). */
    static String substitute(String text, IDataTable table, long row) {
        return PLACEHOLDER.matcher(text).replaceAll(m -> {
            int idx = table.getMetaData().getColumnIndex(m.group(1));
            var value = idx < 0 ? null : table.getColumn(idx).getDataValue(row);
            return Matcher.quoteReplacement(
                    value == null || value.isMissingOrInvalid() ? "" : value.getValueAsString());
        });
    }
}
