package net.ralsania.cdisc.core.exec;

/**
 * Marks a variable value that holds a result per variable, so a leaf reading it is variable-level.
 */
public interface VariableMetadataResult {
}
