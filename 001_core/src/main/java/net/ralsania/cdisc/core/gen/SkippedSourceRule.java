/*
 * Pairs an existing source rule that was skipped with the reason it was skipped.
 */
package net.ralsania.cdisc.core.gen;

import net.ralsania.cdisc.core.model.Rule;

public record SkippedSourceRule(Rule rule, String reason) {}
