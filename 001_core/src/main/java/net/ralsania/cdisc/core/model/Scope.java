/*
 * Describes where a rule applies: optional class, domain and variable scopes plus a free-text use
 * case, each null when the JSON omits it.
 */
package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class Scope {
    @JsonProperty("Classes")
    private @Nullable ClassScope classes;
    @JsonProperty("Domains")
    private @Nullable DomainScope domains;
    @JsonProperty("Variables")
    private @Nullable VariableScope variables;
    @JsonProperty("Use_Case")
    private @Nullable String useCase;
}
