/*
 * Enumerates the rule types a rule's JSON can name, each paired with its exact JSON text and a
 * flag for whether it inspects data values. Jackson writes a constant as that text and reads text
 * back through the lookup map, so matching is exact and case-sensitive.
 */
package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public enum RuleType {

    DATASET_METADATA_CHECK("Dataset Metadata Check", false),

    DEFINE_ITEM_METADATA_CHECK_AGAINST_LIBRARY_METADATA("Define Item Metadata Check against Library Metadata", false),

    DOMAIN_PRESENCE_CHECK("Domain Presence Check", false),

    RECORD_DATA("Record Data", true),

    VALUE_CHECK_WITH_DATASET_METADATA("Value Check with Dataset Metadata", true),

    VALUE_CHECK_WITH_VARIABLE_METADATA("Value Check with Variable Metadata", true),

    VARIABLE_METADATA_CHECK("Variable Metadata Check", false),

    VARIABLE_METADATA_CHECK_AGAINST_LIBRARY_METADATA("Variable Metadata Check against Library Metadata", false),

    VARIABLE_METADATA_CHECK_AGAINST_DEFINE("Variable Metadata Check against Define XML", false),

    VALUE_CHECK_AGAINST_LIBRARY_METADATA("Value Check against Library Metadata", true),

    VALUE_CHECK_AGAINST_DEFINE_XML_VLM("Value Check against Define XML VLM", true),

    VALUE_CHECK_AGAINST_DEFINE_XML_VARIABLE("Value Check against Define XML Variable", true);

    /**
     * Keyed by JSON text; toMap throws during class initialization if two constants share the same
     * text.
     */
    private static final Map<String, RuleType> LOOKUP = Stream.of(RuleType.values()).collect(Collectors.toMap(RuleType::getJsonValue, Function.identity()));

    @JsonValue
    private final String jsonValue;
    /**
     * True for Record Data and every Value Check type, false for the metadata and presence checks.
     */
    private final boolean valueBased;

    RuleType(final String jsonValue, final boolean valueBased) {
        this.jsonValue = jsonValue;
        this.valueBased = valueBased;
    }

    @JsonCreator
    public static @Nullable RuleType fromJson(final @Nullable String value) {
        return LOOKUP.get(value);
    }

}
