/*
 * Holds one citation as four optional strings, each bound to the capitalised JSON key on its
 * field; a key missing from the JSON leaves its field null.
 */
package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class Citation {
    @JsonProperty("Document")
    private @Nullable String document;
    @JsonProperty("Section")
    private @Nullable String section;
    @JsonProperty("Item")
    private @Nullable String item;
    @JsonProperty("Cited_Guidance")
    private @Nullable String citedGuidance;
}
