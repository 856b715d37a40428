package net.ralsania.cdisc.core.model;

import java.util.List;

import lombok.Value;

/** True where at least one of its conditions is true. */
@Value
public class CheckConditionAny implements CheckCondition {
    List<CheckCondition> conditions;
}
