package net.ralsania.cdisc.core.model;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/** The operators an Operation may name; the JSON name is the constant's name in lower case. */
public enum OperationType {
    DISTINCT,
    DATASET_NAMES,
    STUDY_DOMAINS,
    GET_COLUMN_ORDER_FROM_DATASET,
    DUPLICATE_LABEL_VARIABLES,
    SPLIT_SIBLING_LENGTH_MISMATCH,
    CROSS_DATASET_VARIABLE_METADATA,
    VARIABLE_EXISTS,
    SPLIT_BY,
    /** Library lookups. */
    EXPECTED_VARIABLES,
    REQUIRED_VARIABLES,
    GET_CODELIST_ATTRIBUTES,
    /** Define-XML lookup. */
    DEFINE_VARIABLE_METADATA,
    /** Dictionary checks. */
    VALID_MEDDRA_CODE_REFERENCES,
    VALID_WHODRUG_REFERENCES;

    private static final Map<String, OperationType> LOOKUP = Stream.of(values())
            .collect(Collectors.toMap(OperationType::getJsonValue, Function.identity()));

    /** The name used in rule files, e.g. {@code distinct}. */
    public String getJsonValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The type of that name, or null when the name is unknown. */
    public static @Nullable OperationType fromJson(final @Nullable String value) {
        return value == null ? null : LOOKUP.get(value);
    }
}
