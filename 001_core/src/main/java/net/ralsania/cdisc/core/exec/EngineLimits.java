package net.ralsania.cdisc.core.exec;

import org.jspecify.annotations.Nullable;

/**
 * Engine-wide resource limits for check execution.
 *
 * <p>Currently exposes the per-rule error cap.
 *
 * <h3>Resolution order</h3>
 *
 * <ol>
 *   <li>System property {@value #PROP}</li>
 *   <li>Environment variable {@value #ENV}</li>
 *   <li>Default: {@value #DEFAULT_MAX_ERRORS_PER_RULE}</li>
 * </ol>
 *
 * <h3>Sentinel: {@code 0} means unlimited</h3>
 *
 * <p>If the resolved value is {@code 0} (or any non-positive integer), the limit is
 * effectively infinite ({@link Integer#MAX_VALUE}). Values that are blank or not integers
 * are ignored.
 */
public final class EngineLimits {

    /** Default per-rule error cap. */
    public static final int DEFAULT_MAX_ERRORS_PER_RULE = 1000;

    static final String PROP = "corej.maxErrorsPerRule";
    static final String ENV  = "MAX_ERRORS_PER_RULE";

    private EngineLimits() {}

    /**
     * Resolved per-rule error cap. {@link Integer#MAX_VALUE} when the resolved value is
     * ≤ 0 (sentinel for unlimited); otherwise the resolved strictly-positive cap.
     */
    public static int maxErrorsPerRule() {
        // Read on every call with no caching, so a changed property takes effect on the next call.
        // An unparsable property falls through to the environment, not to the default.
        Integer v = parse(System.getProperty(PROP));
        if (v == null) v = parse(System.getenv(ENV));
        int cap = v != null ? v : DEFAULT_MAX_ERRORS_PER_RULE;
        return cap <= 0 ? Integer.MAX_VALUE : cap;
    }

    /**
     * Resolve a per-rule error cap from an optional override.
     * Non-null {@code override} wins over {@link #maxErrorsPerRule()}.
     *
     * @param override override value, or null to consult property / env / default
     * @return int cap; {@link Integer#MAX_VALUE} when unlimited
     */
    public static int resolve(@Nullable Integer override) {
        // A non-null override bypasses the property and environment entirely. An override of 0 or
        // a negative value means unlimited, even if the environment sets a cap.
        if (override != null) return override <= 0 ? Integer.MAX_VALUE : override;
        return maxErrorsPerRule();
    }

    private static @Nullable Integer parse(@Nullable String s) {
        if (s == null || s.isBlank()) return null;
        try {
            // Surrounding spaces are trimmed, so " 50 " gives 50. Values outside the int range
            // throw NumberFormatException and are ignored.
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
