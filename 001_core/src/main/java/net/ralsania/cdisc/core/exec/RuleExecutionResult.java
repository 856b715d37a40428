package net.ralsania.cdisc.core.exec;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The outcome of running one rule against one table.
 */
@Value
public class RuleExecutionResult {
    @Nullable String ruleId;
    RuleExecutionStatus status;
    /** The rule's message, or the error's message for status ERROR. */
    @Nullable String message;
    long totalRows;
    /** Every finding, also those beyond the per-rule error cap. */
    long violationCount;
    /** The findings up to the per-rule error cap. */
    List<Violation> violations;

    public boolean hasViolations() {
        return violationCount > 0;
    }
}
