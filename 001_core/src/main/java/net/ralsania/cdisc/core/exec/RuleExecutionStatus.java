package net.ralsania.cdisc.core.exec;

/**
 * Outcome of running one rule against its data.
 */
public enum RuleExecutionStatus {
    /** The rule was fully evaluated; check the violations list. */
    EXECUTED,
    /** The rule was skipped. */
    SKIPPED,
    /** A fatal error occurred during execution. */
    ERROR
}
