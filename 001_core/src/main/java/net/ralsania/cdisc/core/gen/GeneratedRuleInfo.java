/*
 * Summary of one generated rule; every component except category may be null.
 */
package net.ralsania.cdisc.core.gen;

import org.jspecify.annotations.Nullable;

public record GeneratedRuleInfo(@Nullable String ruleId, RuleCategory category, @Nullable String variable, @Nullable String description, @Nullable String librarySource) {}
