package net.ralsania.cdisc.core.model;

/**
 * A node of a rule's Check or Precondition tree: {@code all}, {@code any}, {@code not}, a leaf
 * that applies one operator, or a constant left by folding.
 */
public sealed interface CheckCondition
        permits CheckConditionAll, CheckConditionAny, CheckConditionNot, CheckConditionLeaf, CheckConditionConstant {
}
