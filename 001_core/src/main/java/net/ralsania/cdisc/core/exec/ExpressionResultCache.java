package net.ralsania.cdisc.core.exec;

/**
 * Cache for intermediate expression results that a caller hands in through the evaluation context.
 * Nothing here calls its members.
 */
public interface ExpressionResultCache {
}
