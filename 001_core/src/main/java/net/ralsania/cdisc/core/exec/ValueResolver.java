package net.ralsania.cdisc.core.exec;

import net.ralsania.cdisc.core.model.CheckConditionLeaf;

import org.jspecify.annotations.Nullable;

/**
 * Resolves an operand name to its value at one row of the context's table.
 */
final class ValueResolver {

    private ValueResolver() {}

    /** True for a {@code $name} that refers to a context variable rather than a placeholder. */
    static boolean isVariableReference(CheckConditionLeaf leaf) {
        var name = leaf.getName();
        return name != null && name.startsWith("$") && !OperandSubstitutor.hasPlaceholder(name);
    }

    /** {@code --NAME} becomes the context's domain prefix followed by NAME; other names stay. */
    static String columnName(EvaluationContext ctx, String name) {
        return name.startsWith("--") && ctx.getDomainPrefix() != null
                ? ctx.getDomainPrefix() + name.substring(2)
                : name;
    }

    /**
     * The value of {@code name} at {@code row}: a {@code $} variable from the context; a placeholder
     * name substituted and then resolved as a column; a column of the table (null when missing);
     * otherwise the first value a joined dataset gives.
     */
    static @Nullable Object resolve(EvaluationContext ctx, String name, long row) {
        var table = ctx.getTable();
        if (name.startsWith("$") && !OperandSubstitutor.hasPlaceholder(name)) {
            return ctx.resolveVariable(name);
        }
        var column = columnName(ctx, OperandSubstitutor.substitute(name, table, row));
        int idx = table.getMetaData().getColumnIndex(column);
        if (idx >= 0) {
            var value = table.getColumn(idx).getDataValue(row);
            return value.isMissingOrInvalid() ? null : value.getValueAsString();
        }
        for (var join : ctx.getJoinedDatasets().values()) {
            var value = join.lookup(table, row, column);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
