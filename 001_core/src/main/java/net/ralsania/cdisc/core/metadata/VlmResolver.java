package net.ralsania.cdisc.core.metadata;

/**
 * Version-aware value-level-metadata resolver that a caller hands in through the evaluation
 * context. Nothing here calls its members.
 */
public interface VlmResolver {
}
