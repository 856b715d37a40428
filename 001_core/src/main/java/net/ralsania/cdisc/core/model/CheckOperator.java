package net.ralsania.cdisc.core.model;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/** The operators a condition leaf may name; the JSON name is the constant's name in lower case. */
public enum CheckOperator {
    EQUAL_TO,
    EQUAL_TO_CASE_INSENSITIVE,
    NOT_EQUAL_TO,
    NOT_EQUAL_TO_CASE_INSENSITIVE,
    NON_EMPTY,
    EMPTY,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    LONGER_THAN,
    SHORTER_THAN,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL_TO,
    LESS_THAN,
    LESS_THAN_OR_EQUAL_TO,
    CONTAINS,
    DOES_NOT_CONTAIN,
    IS_CONTAINED_BY,
    IS_CONTAINED_BY_CASE_INSENSITIVE,
    IS_NOT_CONTAINED_BY,
    STARTS_WITH,
    ENDS_WITH,
    PREFIX_EQUAL_TO,
    PREFIX_NOT_EQUAL_TO,
    PREFIX_MATCHES_REGEX,
    NOT_PREFIX_MATCHES_REGEX,
    PREFIX_IS_NOT_CONTAINED_BY,
    SUFFIX_MATCHES_REGEX,
    NOT_SUFFIX_MATCHES_REGEX,
    SUFFIX_IS_NOT_CONTAINED_BY,
    EXISTS,
    NOT_EXISTS,
    DS_EXISTS,
    DS_NOT_EXISTS,
    VAR_EXISTS,
    VAR_NOT_EXISTS;

    private static final Map<String, CheckOperator> LOOKUP = Stream.of(values())
            .collect(Collectors.toMap(CheckOperator::getJsonValue, Function.identity()));

    /** The name used in rule files, e.g. {@code equal_to}. */
    public String getJsonValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The operator of that name, or null when the name is unknown. */
    public static @Nullable CheckOperator fromJson(final @Nullable String value) {
        return value == null ? null : LOOKUP.get(value);
    }
}
