package net.ralsania.cdisc.core.expr.eval;

import java.util.Map;

/**
 * The expression functions whose arguments are values. Any other call (such as {@code exists}, an
 * operator or an operation) takes names as its arguments.
 */
public final class FunctionRegistry {

    /** Function name → number of positional arguments. */
    private static final Map<String, Integer> ARITY = Map.of(
            "empty", 1,
            "non_empty", 1,
            "is_missing", 1,
            "available", 1,
            "library_available", 0,
            "dictionary_available", 1,
            "var_label", 2,
            "var_type", 2,
            "var_length", 2,
            "var_format", 2);

    private FunctionRegistry() {}

    public static boolean isRegistered(String name, int arity) {
        return ARITY.getOrDefault(name, -1) == arity;
    }
}
