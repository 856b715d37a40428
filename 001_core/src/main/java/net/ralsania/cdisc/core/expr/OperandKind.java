package net.ralsania.cdisc.core.expr;

/** What a name in an expression refers to. */
public enum OperandKind {
    /** A column of the dataset, e.g. {@code AETERM} or {@code --SEQ}. */
    COLUMN,
    /** The result of one of the rule's Operations, written with its {@code $}, e.g. {@code $max_date}. */
    OPERATION_REF
}
