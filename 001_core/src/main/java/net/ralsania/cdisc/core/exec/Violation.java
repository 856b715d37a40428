package net.ralsania.cdisc.core.exec;

import java.util.Map;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One finding of a rule.
 */
@Value
public class Violation {
    /** 1-based row number; 0 for a finding about the dataset or a variable. */
    long rowNumber;
    /** Each of the rule's output variables, in order, with its value for this finding. */
    Map<String, @Nullable Object> values;
}
