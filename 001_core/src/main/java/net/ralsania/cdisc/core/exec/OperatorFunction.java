package net.ralsania.cdisc.core.exec;

import java.util.BitSet;

import net.ralsania.cdisc.core.model.CheckConditionLeaf;

/**
 * Functional interface for vectorized operator evaluation.
 *
 * <p>Each operator evaluates a condition leaf against the context and returns a
 * {@link BitSet} of matching row indices.</p>
 */
@FunctionalInterface
public interface OperatorFunction {

    /**
     * Set bits are row indices of the context's table, from 0 to rowCount() - 1.
     */
    BitSet evaluate(EvaluationContext context, CheckConditionLeaf leaf);
}
