package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * One entry of a rule's Operations: a value computed before the Check runs, referenced there by
 * its id.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Operation {
    @JsonProperty("id")
    private @Nullable String id;
    @JsonProperty("operator")
    private @Nullable String operator;
    @JsonProperty("name")
    private @Nullable String name;
    @JsonProperty("domain")
    private @Nullable String domain;
    @JsonProperty("group")
    private @Nullable List<String> group;
    @JsonProperty("filter")
    private @Nullable Map<String, Object> filter;
    @JsonProperty("external_dictionary_type")
    private @Nullable String externalDictionaryType;
    /** The separator of a {@code split_by} operation. */
    @JsonProperty("delimiter")
    private @Nullable String delimiter;
}
