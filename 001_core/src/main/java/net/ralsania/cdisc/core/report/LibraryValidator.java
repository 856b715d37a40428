package net.ralsania.cdisc.core.report;

import net.ralsania.cdisc.core.exec.RuleExecutionStatus;

import org.jspecify.annotations.Nullable;

/**
 * Library validation: reports each rule it considered to a progress listener.
 */
public final class LibraryValidator {

    private LibraryValidator() {}

    /** One rule considered during library validation, and how it ended. */
    public record RuntimeEntry(@Nullable String ruleId, RuleExecutionStatus status) {}
}
