package net.ralsania.cdisc.core.model;

import lombok.Value;

/** True where its condition is false. */
@Value
public class CheckConditionNot implements CheckCondition {
    CheckCondition condition;
}
