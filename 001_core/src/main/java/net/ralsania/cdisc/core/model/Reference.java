/*
 * Holds a rule's reference block as Jackson maps it: origin, version, rule identifier and
 * citations, each left null when its JSON key is absent.
 */
package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class Reference {
    @JsonProperty("Origin")
    private @Nullable String origin;
    @JsonProperty("Version")
    private @Nullable String version;
    @JsonProperty("Rule_Identifier")
    private @Nullable RuleIdentifier ruleIdentifier;
    @JsonProperty("Citations")
    private @Nullable List<Citation> citations;
}
