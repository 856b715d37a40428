package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

import net.ralsania.cdisc.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * One rule of a package. Keys match the JSON's capitalised names; Check and Precondition are
 * built into condition trees by the loader. A Check or Precondition written as
 * {@code {"expression": "..."}} leaves is also kept as its parsed {@link Expr}; the condition tree
 * is then what the expression lowers to, or null when it does not lower.
 */
@Data
public class Rule {

    @Data
    public static class Core {
        @JsonProperty("Id")
        private @Nullable String id;
    }

    @Data
    public static class Outcome {
        @JsonProperty("Message")
        private @Nullable String message;
        @JsonProperty("Output_Variables")
        private @Nullable List<String> outputVariables;
    }

    @JsonProperty("Core")
    private @Nullable Core core;
    @JsonProperty("Rule_Type")
    private @Nullable RuleType ruleType;
    @JsonProperty("Scope")
    private @Nullable Scope scope;
    @JsonProperty("Outcome")
    private @Nullable Outcome outcome;
    @JsonProperty("Operations")
    private @Nullable List<Operation> operations;
    @JsonIgnore
    private @Nullable CheckCondition check;
    @JsonIgnore
    private @Nullable CheckCondition precondition;
    @JsonIgnore
    private @Nullable Expr checkExpr;
    @JsonIgnore
    private @Nullable Expr preconditionExpr;
    /** Why the Check or Precondition could not be loaded; such a rule has no Check. */
    @JsonIgnore
    private @Nullable String loadError;
}
