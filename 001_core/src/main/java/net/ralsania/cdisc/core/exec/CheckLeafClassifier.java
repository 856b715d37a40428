package net.ralsania.cdisc.core.exec;

import java.util.Map;
import java.util.Set;

import net.ralsania.cdisc.core.model.CheckCondition;
import net.ralsania.cdisc.core.model.CheckConditionAll;
import net.ralsania.cdisc.core.model.CheckConditionAny;
import net.ralsania.cdisc.core.model.CheckConditionConstant;
import net.ralsania.cdisc.core.model.CheckConditionLeaf;
import net.ralsania.cdisc.core.model.CheckConditionNot;

/**
 * Classifies a Rule's check tree into one of three tiers —
 * {@link LeafLevel#DATASET}, {@link LeafLevel#VARIABLE}, or {@link LeafLevel#ROW}.
 *
 * <p>The classifier is conservative: anything that isn't recognised as VARIABLE or DATASET level
 * is treated as ROW level. Placeholder operands and {@code variable_value} always stay at ROW
 * level.
 */
final class CheckLeafClassifier {

    /**
     * Order matters: classification compares levels with compareTo and keeps the highest, so
     * DATASET < VARIABLE < ROW must stay in this order.
     */
    enum LeafLevel { DATASET, VARIABLE, ROW }

    /** Named variable-level operands. */
    static final Set<String> VARIABLE_LEVEL_NAMES = Set.of(
        "variable_name",
        "variable_data_type",
        "variable_label",
        "variable_length",
        "variable_format"
    );

    /** Named dataset-level operands. */
    static final Set<String> DATASET_LEVEL_NAMES = Set.of(
        "dataset_name",
        "dataset_label",
        "record_count"
    );

    /**
     * Checked after the placeholder test but before any name test, so an existence operator on a
     * variable-level name such as variable_name still classifies as DATASET.
     */
    private static final Set<String> DATASET_LEVEL_OPERATORS = Set.of(
        "exists",
        "not_exists",
        "ds_exists",
        "ds_not_exists",
        "var_exists",
        "var_not_exists"
    );

    private CheckLeafClassifier() {}

    /** Classify a whole Rule's {@code check} tree at the highest tier any leaf reaches. */
    static LeafLevel classifyTree(CheckCondition check, Map<String, Object> variables) {
        return classifyTreeRecursive(check, variables);
    }

    /** Classify one leaf in isolation. */
    static LeafLevel classifyLeaf(CheckConditionLeaf leaf, Map<String, Object> variables) {
        String name = leaf.getName();
        String op = leaf.getOperator();

        // Any placeholder operand depends on row context, so the leaf is ROW-level.
        if (OperandSubstitutor.hasPlaceholder(name)) {
            return LeafLevel.ROW;
        }

        // Existence operators always report at dataset level.
        if (op != null && DATASET_LEVEL_OPERATORS.contains(op)) {
            return LeafLevel.DATASET;
        }

        // Named dataset-level operands.
        if (name != null) {
            // Prefixed names such as library_dataset_* or define_dataset_* count as dataset-level
            // along with the fixed names.
            if (DATASET_LEVEL_NAMES.contains(name) || name.startsWith("library_dataset_")
                    || name.startsWith("define_dataset_")) {
                return LeafLevel.DATASET;
            }
        }

        // Named variable-level operands.
        if (name != null && (VARIABLE_LEVEL_NAMES.contains(name) || name.startsWith("library_variable_")
                || name.startsWith("define_variable_"))) {
            return LeafLevel.VARIABLE;
        }

        // Reference to a user-defined $VARIABLE: look at the (possibly lazy) value in the variables map.
        // GroupedResult is row-level, VariableMetadataResult is variable-level, anything else dataset-level.
        if (name != null && name.startsWith("$")) {
            // An unknown $name gets null here and falls through to DATASET. Forcing a LazyValue
            // means classification may evaluate that variable.
            Object val = variables.get(name);
            if (val instanceof LazyValue<?> lv) {
                val = lv.get();
            }
            if (val instanceof GroupedResult) return LeafLevel.ROW;
            if (val instanceof VariableMetadataResult) return LeafLevel.VARIABLE;
            return LeafLevel.DATASET;
        }

        // variable_value needs a concrete row.
        if ("variable_value".equals(name)) {
            return LeafLevel.ROW;
        }

        return LeafLevel.ROW;
    }

    private static LeafLevel classifyTreeRecursive(CheckCondition check, Map<String, Object> variables) {
        return switch (check) {
            case CheckConditionLeaf leaf -> classifyLeaf(leaf, variables);
            case CheckConditionAll all -> {
                // Starting at the lowest tier means an empty All or Any classifies as DATASET.
                // Stopping at ROW is safe because nothing ranks higher.
                LeafLevel max = LeafLevel.DATASET;
                for (CheckCondition c : all.getConditions()) {
                    LeafLevel l = classifyTreeRecursive(c, variables);
                    if (l.compareTo(max) > 0) max = l;
                    if (max == LeafLevel.ROW) break;
                }
                yield max;
            }
            case CheckConditionAny any -> {
                LeafLevel max = LeafLevel.DATASET;
                for (CheckCondition c : any.getConditions()) {
                    LeafLevel l = classifyTreeRecursive(c, variables);
                    if (l.compareTo(max) > 0) max = l;
                    if (max == LeafLevel.ROW) break;
                }
                yield max;
            }
            // Negation does not change which rows or variables the child looks at, so it keeps the
            // child's level.
            case CheckConditionNot not -> classifyTreeRecursive(not.getCondition(), variables);
            // A constant evaluates the same way for every row of the dataset — never row-level.
            case CheckConditionConstant ignored -> LeafLevel.DATASET;
        };
    }
}
