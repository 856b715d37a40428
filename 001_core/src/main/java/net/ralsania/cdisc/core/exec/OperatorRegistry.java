package net.ralsania.cdisc.core.exec;

import java.util.AbstractMap;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckOperator;

import org.jspecify.annotations.Nullable;

/**
 * The row-level implementation of each {@link CheckOperator}. The comparison operators evaluate
 * each row through {@link CheckConditionOptimizer#evaluateLeafAgainstMetadata} with a view of that
 * row's operand values; the existence operators hold for all rows or none.
 */
public final class OperatorRegistry {

    private static final Map<CheckOperator, OperatorFunction> FUNCTIONS = new EnumMap<>(CheckOperator.class);

    static {
        for (CheckOperator op : CheckOperator.values()) {
            FUNCTIONS.put(op, OperatorRegistry::evaluateRows);
        }
        FUNCTIONS.put(CheckOperator.EXISTS, (ctx, leaf) -> allRows(ctx, columnExists(ctx, leaf)));
        FUNCTIONS.put(CheckOperator.VAR_EXISTS, (ctx, leaf) -> allRows(ctx, columnExists(ctx, leaf)));
        FUNCTIONS.put(CheckOperator.NOT_EXISTS, (ctx, leaf) -> allRows(ctx, !columnExists(ctx, leaf)));
        FUNCTIONS.put(CheckOperator.VAR_NOT_EXISTS, (ctx, leaf) -> allRows(ctx, !columnExists(ctx, leaf)));
        FUNCTIONS.put(CheckOperator.DS_EXISTS, (ctx, leaf) -> allRows(ctx, datasetExists(ctx, leaf)));
        FUNCTIONS.put(CheckOperator.DS_NOT_EXISTS, (ctx, leaf) -> allRows(ctx, !datasetExists(ctx, leaf)));
    }

    private OperatorRegistry() {}

    /** The function for an operator, or null when it has none. */
    public static @Nullable OperatorFunction get(CheckOperator operator) {
        return FUNCTIONS.get(operator);
    }

    /**
     * For a dotted name {@code DS.COL}: whether dataset DS, resolved through the context, has column
     * COL; null when the name has no dot or DS does not resolve.
     */
    public static @Nullable Boolean dottedExists(EvaluationContext ctx, @Nullable String name) {
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        var dataset = ctx.getDatasetResolver().resolve(name.substring(0, dot));
        return dataset == null ? null : dataset.getMetaData().getColumnIndex(name.substring(dot + 1)) >= 0;
    }

    private static BitSet evaluateRows(EvaluationContext ctx, CheckConditionLeaf leaf) {
        var view = new RowView(ctx);
        var result = new BitSet(ctx.rowCount());
        for (int row = 0; row < ctx.rowCount(); row++) {
            view.row = row;
            if (CheckConditionOptimizer.evaluateLeafAgainstMetadata(leaf, view)) {
                result.set(row);
            }
        }
        return result;
    }

    private static boolean columnExists(EvaluationContext ctx, CheckConditionLeaf leaf) {
        if (leaf.getName() == null) {
            return false;
        }
        var name = ValueResolver.columnName(ctx, leaf.getName());
        return ctx.getTable().getMetaData().getColumnIndex(name) >= 0
                || Boolean.TRUE.equals(dottedExists(ctx, name));
    }

    private static boolean datasetExists(EvaluationContext ctx, CheckConditionLeaf leaf) {
        return leaf.getName() != null && ctx.getDatasetResolver().resolve(leaf.getName()) != null;
    }

    private static BitSet allRows(EvaluationContext ctx, boolean value) {
        var result = new BitSet(ctx.rowCount());
        if (value) {
            result.set(0, ctx.rowCount());
        }
        return result;
    }

    /**
     * One row's operands: a name's value is {@link ValueResolver}'s value at the row, and the view
     * contains the context's variables and the table's columns ({@code --} names included).
     */
    private static final class RowView extends AbstractMap<String, Object> {
        private final EvaluationContext ctx;
        private long row;

        RowView(EvaluationContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public @Nullable Object get(Object key) {
            return key instanceof String name ? ValueResolver.resolve(ctx, name, row) : null;
        }

        @Override
        public boolean containsKey(Object key) {
            return key instanceof String name && (ctx.getVariables().containsKey(name)
                    || ctx.getTable().getMetaData().getColumnIndex(ValueResolver.columnName(ctx, name)) >= 0);
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            throw new UnsupportedOperationException("a row view is read by name only");
        }
    }
}
