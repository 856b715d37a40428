package net.ralsania.cdisc.core.model;

/** A condition with the same value for every row. */
public record CheckConditionConstant(boolean value) implements CheckCondition {
    public static final CheckConditionConstant TRUE = new CheckConditionConstant(true);
    public static final CheckConditionConstant FALSE = new CheckConditionConstant(false);
}
