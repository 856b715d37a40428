package net.ralsania.cdisc.core.exec;

import java.util.List;

import net.ralsania.cdisc.core.model.Rule;

import org.jspecify.annotations.Nullable;

/**
 * Decides whether a rule's Scope covers a domain.
 */
public final class ScopeMatcher {

    private ScopeMatcher() {}

    /**
     * True when the rule has no Scope or no Domains; otherwise an Include list must hold the domain
     * or {@code ALL}, and an Exclude list must not hold the domain (case-insensitive).
     */
    public static boolean matchesDomain(Rule rule, String domain) {
        var scope = rule.getScope();
        var domains = scope == null ? null : scope.getDomains();
        if (domains == null) {
            return true;
        }
        var include = domains.getInclude();
        if (include != null && !holds(include, domain) && !holds(include, "ALL")) {
            return false;
        }
        return domains.getExclude() == null || !holds(domains.getExclude(), domain);
    }

    private static boolean holds(List<String> names, @Nullable String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }
}
