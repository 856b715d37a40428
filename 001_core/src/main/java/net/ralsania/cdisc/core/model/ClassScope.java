/*
 * Class filter as two nullable name lists, bound by Jackson to the capitalised JSON keys Include
 * and Exclude.
 */
package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class ClassScope {
    /**
     * Stays null when the key is absent from the JSON.
     */
    @JsonProperty("Include")
    private @Nullable List<String> include;
    @JsonProperty("Exclude")
    private @Nullable List<String> exclude;
}
