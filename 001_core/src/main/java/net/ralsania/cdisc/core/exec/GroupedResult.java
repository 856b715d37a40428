package net.ralsania.cdisc.core.exec;

/**
 * Marks a variable value that holds a result per row group, so a leaf reading it is row-level.
 */
public interface GroupedResult {
}
