package net.ralsania.cdisc.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class WildcardFilter {
    @JsonProperty("min")
    private @Nullable Integer min;
    @JsonProperty("max")
    private @Nullable Integer max;

    /** True when the value lies within the optional inclusive bounds. */
    public boolean accepts(final int n) {
        // With both bounds null every value passes. With min 2 and max 4, only 2, 3 and 4 pass.
        if (min != null && n < min) {
            return false;
        }
        return max == null || n <= max;
    }
}
