package net.ralsania.cdisc.core.model;

import java.util.List;

import lombok.Value;

/** True where every one of its conditions is true. */
@Value
public class CheckConditionAll implements CheckCondition {
    List<CheckCondition> conditions;
}
