/*
 * Records a rule that was not generated, with its category, optional variable and reason.
 */
package net.ralsania.cdisc.core.gen;

import org.jspecify.annotations.Nullable;

public record SkippedRuleInfo(RuleCategory category, @Nullable String variable, String reason) {}
