package net.ralsania.cdisc.core.model;

import java.util.Map;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public class RulePackage {
    /**
     * Each key under "rules" with its rule, in file order; null when the file has no "rules".
     */
    private @Nullable Map<String, Rule> rules;
}
