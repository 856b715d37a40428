package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.TextNode;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * One operator applied to one operand: the rule file's condition object, e.g.
 * {@code {"name": "AESEV", "operator": "equal_to", "value": "SEVERE"}}.
 */
@Value
@Builder
@Jacksonized
public class CheckConditionLeaf implements CheckCondition {
    @JsonProperty("name")
    @Nullable String name;
    @JsonProperty("operator")
    @Nullable String operator;
    @JsonProperty("value")
    @Nullable JsonNode value;
    @JsonProperty("value_is_literal")
    @Nullable Boolean valueIsLiteral;
    @JsonProperty("value_is_reference")
    @Nullable Boolean valueIsReference;
    @JsonProperty("type_insensitive")
    @Nullable Boolean typeInsensitive;
    @JsonProperty("negative")
    @Nullable Boolean negative;
    @JsonProperty("regex")
    @Nullable String regex;
    @JsonProperty("within")
    @Nullable String within;
    @JsonProperty("ordering")
    @Nullable String ordering;
    @JsonProperty("prefix")
    @Nullable Integer prefix;
    @JsonProperty("suffix")
    @Nullable Integer suffix;

    /** Builds leaves, read from JSON or lowered from an expression. */
    public static class CheckConditionLeafBuilder {
        /** A number in a list value is kept as its text, as the list operators compare text. */
        @JsonProperty("value")
        public CheckConditionLeafBuilder value(@Nullable JsonNode value) {
            if (value != null && value.isArray()) {
                var items = JsonNodeFactory.instance.arrayNode();
                value.forEach(item -> items.add(item.isNumber() ? TextNode.valueOf(item.asText()) : item));
                value = items;
            }
            this.value = value;
            return this;
        }
    }

    /** The operator, or null when its name is unknown. */
    public @Nullable CheckOperator getCheckOperator() {
        return CheckOperator.fromJson(operator);
    }
}
