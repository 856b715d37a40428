package net.ralsania.cdisc.core.metadata;

/**
 * Dictionary lookups that a caller hands in through the evaluation context. Nothing here calls its
 * members.
 */
public interface RuntimeDictionaryProvider {
}
