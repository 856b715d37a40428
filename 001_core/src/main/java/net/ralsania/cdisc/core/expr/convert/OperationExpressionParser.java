package net.ralsania.cdisc.core.expr.convert;

import java.util.Locale;

import net.ralsania.cdisc.core.model.Operation;
import net.ralsania.cdisc.core.model.OperationType;

/**
 * Reads rule operations for the inliner.
 */
final class OperationExpressionParser {

    private OperationExpressionParser() {}

    /**
     * A copy of the operation with its operator trimmed and lower-cased.
     *
     * @throws IllegalArgumentException when the id is blank or the operator names no {@link OperationType}
     */
    static Operation normalize(Operation op) {
        if (op.getId() == null || op.getId().isBlank()) {
            throw new IllegalArgumentException("operation without id");
        }
        var operator = op.getOperator() == null ? "" : op.getOperator().trim().toLowerCase(Locale.ROOT);
        if (OperationType.fromJson(operator) == null) {
            throw new IllegalArgumentException("unknown operation " + op.getOperator() + " of " + op.getId());
        }
        return op.toBuilder().operator(operator).build();
    }
}
