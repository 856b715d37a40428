package net.ralsania.cdisc.core.exec;

/**
 * Centralized numeric-edge semantics for arithmetic: division and percentage
 * change by zero yield NaN, and resolved numerics are compared with the
 * epsilon-differs helper, where NaN on either side never differs.
 */
public final class ArithmeticSemantics {

    private ArithmeticSemantics() { }

    /** Absolute-difference epsilon for numeric equality comparisons. */
    public static final double EPSILON = 1e-10;

    /** {@code numerator / denominator}; NaN when {@code denominator} is 0. */
    public static double divide(double numerator, double denominator) {
        // -0.0 == 0.0 is true, so a negative zero also gives NaN. Tiny non-zero denominators still
        // give huge results.
        return denominator == 0.0 ? Double.NaN : numerator / denominator;
    }

    /** {@code minuend - subtrahend}; NaN/Inf appear naturally, never clamped. */
    public static double subtract(double minuend, double subtrahend) {
        return minuend - subtrahend;
    }

    /**
     * Percentage change of {@code value} relative to {@code reference}:
     * {@code (value - reference) / reference * 100}, NaN when {@code reference}
     * is 0.
     */
    public static double percentChange(double value, double reference) {
        // For example, value 150 and reference 120 give 30 / 120 * 100 = 25.
        return reference == 0.0 ? Double.NaN : (value - reference) / reference * 100.0;
    }

    /**
     * True when two resolved numerics materially differ beyond {@link #EPSILON}.
     * NaN on either side is treated as not differing.
     */
    public static boolean differs(double actual, double expected) {
        // NaN means "no comparable value" and is never reported as a difference.
        if (Double.isNaN(actual) || Double.isNaN(expected)) {
            return false;
        }
        // Equal infinities subtract to NaN, and NaN > EPSILON is false, so they do not differ.
        return Math.abs(actual - expected) > EPSILON;
    }
}
