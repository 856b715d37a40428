/*
 * Holds a rule's Id and Version strings; either stays null when its key is absent.
 */
package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class RuleIdentifier {
    @JsonProperty("Id")
    private @Nullable String id;
    @JsonProperty("Version")
    private @Nullable String version;
}
